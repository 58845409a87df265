// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.tree.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/**
 * The tree of a tree list. With a group property (a reference field of the listed entity) the tree holds the
 * referenced records that pass the tree filter, in the order of query parameter "order"; it starts with the
 * filter enable = "1".
 */
public class TreeListModel implements TreeModel {
    public static final String ROOT_ID = "root";
    private TreeNode root;
    private final IDataEntityProperty groupProp;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(IDataEntityProperty groupProp) {
        this.groupProp = groupProp;
        if (groupProp != null) {
            treeFilter.add(new QFilter("enable", "=", "1"));
        }
        root = createRootNode();
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public TreeNode createRootNode() {
        TreeNode node = new TreeNode("", ROOT_ID, "全部", true);
        node.setIsOpened(true);
        return node;
    }

    @Override
    public IDataEntityProperty getGroupProp() {
        return groupProp;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
