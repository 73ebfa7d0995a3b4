// Stand-in for the platform's id generator: ids come from the in-memory store's counter.
package kd.bos.id;

import kd.bos.orm.MemoryStore;

public final class ID {
    private ID() {
    }

    public static long genLongId() {
        return MemoryStore.current().newId();
    }
}
