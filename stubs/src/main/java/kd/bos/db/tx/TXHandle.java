// Stand-in for a transaction: marking it for rollback does not undo the store's writes.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
