// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
