// Stand-in for the platform's database: one in-memory store of rows by entity number, seeded by the scenario.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.mvc.form.FormDefinition;
import kd.bos.orm.query.QFilter;

public class MemoryStore {
    private static MemoryStore current = new MemoryStore();
    private final Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    /** Each write of the run: entity, action (save or delete) and the row. */
    private final List<Object[]> writes = new ArrayList<>();
    private long nextId = 100000L;
    /** A name to the table it reads and writes: a form bound to an entity (a task form) reads that entity's rows. */
    private final Map<String, String> aliases = new LinkedHashMap<>();

    public static MemoryStore current() {
        return current;
    }

    public static void reset(MemoryStore store) {
        current = store;
    }

    public List<DynamicObject> rows(String entity) {
        if (!aliases.containsKey(entity)) {
            aliases.put(entity, FormDefinition.load(entity).entityId());
        }
        return tables.computeIfAbsent(aliases.get(entity), k -> new ArrayList<>());
    }

    public long newId() {
        return nextId++;
    }

    /** Puts a scenario row in place without counting it as a write. */
    public void seed(String entity, DynamicObject row) {
        rows(entity).add(row);
        nextId = Math.max(nextId, Values.toLong(row.getPkValue()) + 1);
    }

    public DynamicObject find(String entity, long id) {
        for (DynamicObject row : rows(entity)) {
            if (Values.toLong(row.getPkValue()) == id) {
                return row;
            }
        }
        return null;
    }

    /** The rows that pass every filter, in store order. */
    public List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass &= filter == null || filter.test(row);
            }
            if (pass) {
                result.add(row);
            }
        }
        return result;
    }

    /** Inserts a row without id under a new id, or replaces the row with the same id; its entry rows without id get one. */
    public DynamicObject save(String entity, DynamicObject row) {
        giveIds(row);
        List<DynamicObject> table = rows(entity);
        DynamicObject old = find(entity, Values.toLong(row.getPkValue()));
        if (old == null) {
            table.add(row);
        } else {
            table.set(table.indexOf(old), row);
        }
        writes.add(new Object[]{entity, "save", row});
        return row;
    }

    private void giveIds(DynamicObject row) {
        if (Values.toLong(row.getPkValue()) == 0L) {
            row.set("id", newId());
        }
        for (Object value : row.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(this::giveIds);
            }
        }
    }

    /**
     * Writes a form's data entity, which holds only the form's fields, onto the stored row with its id (rows without
     * id get one, as in save): its values
     * replace those stored, entry rows are matched by id, the others added and the missing dropped. A row not
     * stored yet is saved as it is.
     */
    public DynamicObject saveOnto(String entity, DynamicObject row) {
        DynamicObject stored = find(entity, Values.toLong(row.getPkValue()));
        if (stored == null) {
            return save(entity, row);
        }
        giveIds(row);
        merge(row, stored);
        return save(entity, stored);
    }

    private static void merge(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> value : from.values().entrySet()) {
            if (!(value.getValue() instanceof DynamicObjectCollection)) {
                to.values().put(value.getKey(), value.getValue());
                continue;
            }
            Object stored = to.values().get(value.getKey());
            // a multi-basedata a scenario stored as bare ids has no rows to match
            List<DynamicObject> old = stored instanceof DynamicObjectCollection ? (DynamicObjectCollection) stored : new ArrayList<>();
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                DynamicObject target = old.stream().filter(one -> row.getPkValue() != null
                        && Values.toLong(one.getPkValue()) == Values.toLong(row.getPkValue())).findFirst().orElseGet(DynamicObject::new);
                merge(row, target);
                rows.add(target);
            }
            to.values().put(value.getKey(), rows);
        }
    }

    /** Removes the rows that pass every filter; each counts as a write. */
    public void delete(String entity, QFilter... filters) {
        for (DynamicObject row : query(entity, filters)) {
            rows(entity).remove(row);
            writes.add(new Object[]{entity, "delete", row});
        }
    }

    public List<Object[]> writes() {
        return writes;
    }
}
