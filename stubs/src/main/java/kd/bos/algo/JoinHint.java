// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

public class JoinHint {
    boolean nullAsZero;

    /** When set, a null join key is taken as 0, so it matches 0 (and null) on the other side. */
    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }
}
