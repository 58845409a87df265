// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.db.tx;

/** A transaction scope; the stand-in writes through at once, so a rollback only marks the handle. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
