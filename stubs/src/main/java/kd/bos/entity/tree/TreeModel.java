// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.tree;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/** The model of a tree list's tree: its root, the group property it is built from, and its filters. */
public interface TreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    TreeNode createRootNode();

    IDataEntityProperty getGroupProp();

    List<QFilter> getTreeFilter();
}
