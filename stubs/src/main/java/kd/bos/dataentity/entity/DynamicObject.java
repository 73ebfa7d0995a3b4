// Stand-in for the platform's data entity: named values with typed, lenient getters.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DataEntityState state;

    /** An object of no particular entity: it takes any property. */
    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType(null, false) : type;
        for (Map.Entry<String, String> field : this.type.fields().entrySet()) {
            if ("boolean".equals(field.getValue())) {
                values.put(field.getKey(), Boolean.FALSE);
            } else if ("text".equals(field.getValue())) {
                values.put(field.getKey(), "");
            } else if ("long".equals(field.getValue())) {
                values.put(field.getKey(), 0L);
            }
        }
        this.type.starts().forEach((name, value) -> values.put(name, Values.convert(value, this.type.fieldType(name))));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    private void check(String name) {
        if (!type.has(name)) {
            throw new IllegalArgumentException("property " + name + " is not defined on " + type.getName());
        }
    }

    /** A dotted name ("org.name") is read through the referenced objects on the way. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        check(name);
        Object value = values.get(name);
        if (value == null && type.entryType(name) != null) {
            value = new DynamicObjectCollection(type.entryType(name));
            values.put(name, value);
        } else if (value == null && String.valueOf(type.fieldType(name)).startsWith("mulbasedata:")) {
            value = Values.convert(new Object[0], type.fieldType(name));
            values.put(name, value);
        }
        return value;
    }

    /** A basedata field and its id field ("<name>_id"), when the type has both, are set together. */
    public void set(String name, Object value) {
        check(name);
        String fieldType = type.fieldType(name);
        Object converted = Values.convert(value, fieldType);
        values.put(name, converted);
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (fieldType != null && fieldType.startsWith("basedata:") && type.fields().containsKey(name + "_id")) {
            values.put(name + "_id", converted == null ? null : Values.toLong(converted));
        } else if (base != null && String.valueOf(type.fieldType(base)).startsWith("basedata:")) {
            values.put(base, Values.convert(value, type.fieldType(base)));
        }
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.fieldType(name) != null || type.entryType(name) != null;
    }

    /** The stored values, in the order they were first set. */
    public Map<String, Object> values() {
        return values;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState(type);
        }
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** A text field without a value reads as "". */
    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "text".equals(type.fieldType(name)) ? "" : null;
        }
        return value.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    /** A stored id is read as an object that holds only that id. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject ref = new DynamicObject(null);
        ref.set("id", Values.toLong(value));
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "" : type.getName()) + values;
    }
}
