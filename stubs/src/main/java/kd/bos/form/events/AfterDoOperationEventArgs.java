// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.standin.OpResult;

public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operateKey;
    private final OpResult result;

    public AfterDoOperationEventArgs(Object source, String operateKey, OpResult result) {
        super(source);
        this.operateKey = operateKey;
        this.result = result;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OpResult getResult() {
        return result;
    }
}
