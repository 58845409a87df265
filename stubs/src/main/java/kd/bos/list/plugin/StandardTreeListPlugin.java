// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeModel;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

/** Base of tree list plug-ins: the tree list view and model, and the tree's events. */
public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    public TreeListView getTreeListView() {
        return (TreeListView) getView();
    }

    public TreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
