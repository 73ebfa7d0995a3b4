// Stand-in for the HR base layer's data service of one entity: queries, loads and writes against the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Every read here, whether query, queryOne, queryOriginalOne, loadSingle or loadDynamicObject,
 * runs the same select over the in-memory store and returns copies of the stored rows, so in this
 * stub the loading and querying variants give the same kind of row. update is the same call as
 * save, and isExists and count read the store without copying.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /**
     * Copies of the rows that pass the filters, sorted by "field [asc|desc], ..." when given. Field lists
     * are honoured loosely: every value comes along, and a dotted field ("org.name") is added as a value
     * under its dotted name, unless it leads into an entry, whose rows come along anyway.
     */
    private DynamicObject[] select(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : MemoryStore.current().query(entityName, filters)) {
            DynamicObject copy = copy(row);
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                String name = field.trim();
                if (name.contains(".") && !(row.get(name.substring(0, name.indexOf('.'))) instanceof DynamicObjectCollection)) {
                    copy.values().put(name, row.get(name));
                }
            }
            rows.add(copy);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return order;
    }

    /** A copy of a stored row: its own values and entry rows, the objects it references shared. */
    private static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        for (Map.Entry<String, Object> value : row.values().entrySet()) {
            Object one = value.getValue();
            if (one instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) one).getDynamicObjectType());
                for (DynamicObject entryRow : (DynamicObjectCollection) one) {
                    rows.add(copy(entryRow));
                }
                one = rows;
            }
            copy.values().put(value.getKey(), one);
        }
        return copy;
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter[]{new QFilter("id", "=", Values.toLong(pk))};
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return select(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return select(fields, filters, orderBy);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return select(null, filters, orderBy);
    }

    public DynamicObject queryOne(Object pk) {
        return first(select(null, byId(pk), null));
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return first(select(fields, byId(pk), null));
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return first(select(fields, new QFilter[]{filter}, null));
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return first(select(fields, filters, null));
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOne(fields, pk);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter filter) {
        return queryOne(fields, filter);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(select(null, new QFilter[]{filter}, null));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(select(null, filters, null));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return select(null, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return select(null, filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(Values.toLong(pk));
        }
        return select(null, new QFilter[]{new QFilter("id", "in", ids)}, null);
    }

    public boolean isExists(Object pk) {
        return !MemoryStore.current().query(entityName, byId(pk)).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return !MemoryStore.current().query(entityName, filter).isEmpty();
    }

    public boolean isExists(QFilter[] filters) {
        return !MemoryStore.current().query(entityName, filters).isEmpty();
    }

    public int count(QFilter[] filters) {
        return MemoryStore.current().query(entityName, filters).size();
    }

    /** A new object of the entity, not stored until it is saved. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName, false));
    }

    /** Inserts a row without id under a new id, or replaces the stored row with the same id. */
    public Object saveOne(DynamicObject row) {
        return MemoryStore.current().save(entityName, row).getPkValue();
    }

    public Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = saveOne(rows[i]);
        }
        return ids;
    }

    public Object[] save(DynamicObjectCollection rows) {
        return save(rows.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject row) {
        saveOne(row);
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void delete(Object pk) {
        MemoryStore.current().delete(entityName, byId(pk));
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            delete(pk);
        }
    }
}
