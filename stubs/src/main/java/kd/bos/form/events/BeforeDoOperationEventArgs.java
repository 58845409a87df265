// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.events;

import java.util.EventObject;

/** Before an operation of a form runs; its source is the operation (a FormOperate). */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
