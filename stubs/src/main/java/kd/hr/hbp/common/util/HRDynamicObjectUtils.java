// Stand-in for the HR base layer's data entity helper.
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    /** Copies the source's values, but its id, into the target; entry rows are copied the same way. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> value : source.values().entrySet()) {
            if ("id".equals(value.getKey()) || !target.getDataEntityType().has(value.getKey())) {
                continue;
            }
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(value.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    copy(row, rows.addNew());
                }
            } else {
                target.set(value.getKey(), value.getValue());
            }
        }
    }
}
