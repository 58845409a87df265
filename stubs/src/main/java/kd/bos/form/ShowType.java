// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
