// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
