// Stand-in for the platform's entity type: a name, typed fields and entry row types.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType implements Serializable, kd.bos.dataentity.metadata.IDataEntityType {
    private static final long serialVersionUID = 1L;
    private final String name;
    /** Field name to type: text, integer, long, decimal, date, boolean or basedata:<entity>. */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    /** Values a new object starts with besides those of its field types (a form's defaults of an entry). */
    private final Map<String, Object> starts = new LinkedHashMap<>();
    /** A strict type refuses properties it does not define; store rows are not strict. */
    private final boolean strict;

    public DynamicObjectType(String name, boolean strict) {
        this.name = name;
        this.strict = strict;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addField(String field, String type) {
        fields.put(field, type);
    }

    /** A property registered at run time becomes a field of the type. */
    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addField(property.getName(), property.getType());
    }

    public void addEntry(String entry, DynamicObjectType rowType) {
        entries.put(entry, rowType);
    }

    public String fieldType(String field) {
        return fields.get(field);
    }

    public DynamicObjectType entryType(String entry) {
        return entries.get(entry);
    }

    public Map<String, String> fields() {
        return fields;
    }

    public Map<String, DynamicObjectType> entries() {
        return entries;
    }

    public Map<String, Object> starts() {
        return starts;
    }

    /** The entry whose rows hold the field, or null when the field is on this type itself. */
    public String entryOf(String field) {
        if (fields.containsKey(field)) {
            return null;
        }
        for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
            if (e.getValue().fields.containsKey(field)) {
                return e.getKey();
            }
        }
        return null;
    }

    public boolean has(String property) {
        return !strict || "id".equals(property) || "seq".equals(property) || fields.containsKey(property)
                || entries.containsKey(property);
    }
}
