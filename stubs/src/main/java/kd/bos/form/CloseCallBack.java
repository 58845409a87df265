// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form;

/** Which plug-in of the opening form hears closedCallBack when the opened form closes, and with which action id. */
public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
