// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill: new (ADDNEW) or a stored one by its primary key. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
