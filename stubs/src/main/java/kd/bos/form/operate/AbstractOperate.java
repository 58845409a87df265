// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** An operation run from a form: its key and option. */
public class AbstractOperate {
    private final String operateKey;
    private final OperateOption option;

    public AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
