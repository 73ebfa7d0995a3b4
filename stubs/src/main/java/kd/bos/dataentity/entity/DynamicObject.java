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
            }
        }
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
        }
        return value;
    }

    public void set(String name, Object value) {
        check(name);
        values.put(name, Values.convert(value, type.fieldType(name)));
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

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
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
