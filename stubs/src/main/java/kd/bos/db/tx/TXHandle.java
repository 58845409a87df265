// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.db.tx;

/** A transaction scope; the stand-in writes through at once, so there is nothing a rollback could undo. */
public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
