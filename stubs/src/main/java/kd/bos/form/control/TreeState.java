// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.control;

/** The state of a tree control: the focused node. */
public class TreeState {
    private String focusNodeId;

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }
}
