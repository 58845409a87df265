// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.list;

import kd.bos.entity.tree.TreeModel;
import kd.bos.form.control.TreeView;

/** A list with a tree beside it. */
public interface TreeListView {
    TreeModel getTreeModel();

    TreeView getTreeView();

    /** Builds the tree again and clicks its root. */
    void refreshTreeView();
}
