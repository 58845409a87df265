// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

/** The tree of a tree list: its focus, kept across requests, and its node-click listeners. */
public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public void focusNode(TreeNode node) {
        if (node != null) {
            treeState.setFocusNodeId(node.getId());
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /**
     * The body is empty in this stub, so nothing happens, unlike the platform's tree view, which
     * sends the node's changes to the client.
     */
    public void updateNode(TreeNode node) {
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        treeNodeClickListeners.clear();
    }
}
