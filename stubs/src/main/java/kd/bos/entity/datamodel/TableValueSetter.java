// Stand-in for the platform's batch entry fill: one list of values per field, the n-th value for row n.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public TableValueSetter addField(String field, Object value) {
        values.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
        return this;
    }

    public Map<String, List<Object>> values() {
        return values;
    }

}
