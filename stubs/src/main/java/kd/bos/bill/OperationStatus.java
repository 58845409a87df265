// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
