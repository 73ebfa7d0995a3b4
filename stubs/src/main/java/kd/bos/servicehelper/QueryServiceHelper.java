// Stand-in for the platform's query service: reads the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /** The selected fields (comma-separated) of the first row that passes the filters, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.current().query(entity, filters);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject one = new DynamicObject(null);
        for (String field : selectFields.split(",")) {
            one.set(field.trim(), rows.get(0).get(field.trim()));
        }
        return one;
    }
}
