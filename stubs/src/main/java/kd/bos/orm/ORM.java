// Stand-in for the platform's ORM: ids come from the in-memory store's counter.
package kd.bos.orm;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(Object entityType) {
        return MemoryStore.current().newId();
    }
}
