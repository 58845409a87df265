// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.operate;

/** An operation run from a form: its key. */
public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
