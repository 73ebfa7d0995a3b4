// Stand-in for the evaluation-service library's helper that maps numbers to names.
package kd.hrmp.bes.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class NumberNameConvertUtils {
    /** Each evaluated person by id: "name（number）", or the name alone when the person has no number. */
    public static Map<Long, String> getNumberNameMapEvalObj(DynamicObject[] evalObjs) {
        Map<Long, String> names = new LinkedHashMap<>();
        for (DynamicObject evalObj : evalObjs) {
            String number = evalObj.getString("pernumber");
            String name = evalObj.getString("pername");
            names.put(evalObj.getLong("id"), number == null || number.isEmpty() ? name : name + "（" + number + "）");
        }
        return names;
    }
}
