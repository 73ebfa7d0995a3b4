// Stand-in for the platform's batch entry fill: one list of values per field, the n-th value for row n.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public void addField(String field, Object value) {
        values.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
    }

    public Map<String, List<Object>> values() {
        return values;
    }

    public int getCount() {
        int count = 0;
        for (List<Object> one : values.values()) {
            count = Math.max(count, one.size());
        }
        return count;
    }
}
