// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form;

/** Which plug-in hears confirmCallBack when the user answers a confirm, and with which callback id. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
