// Stand-in for the platform's transactions: the store has no transactions, so a transaction does nothing.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
