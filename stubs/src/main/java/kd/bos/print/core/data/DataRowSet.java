// Stand-in for a print data row: named fields, an entry field holding rows of its own.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Field getField(String name) {
        return fields.computeIfAbsent(name, k -> new Field(null));
    }

    public CollectionField getCollectionField(String name) {
        return (CollectionField) fields.get(name);
    }

    public void put(String name, Field field) {
        fields.put(name, field);
    }

    public Map<String, Field> fields() {
        return fields;
    }
}
