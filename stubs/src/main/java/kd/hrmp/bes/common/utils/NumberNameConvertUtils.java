// Stand-in for the evaluation-service library's helper that maps numbers to names.
package kd.hrmp.bes.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class NumberNameConvertUtils {
    /** Each named evaluator by id: "name（number）", or the name alone when the evaluator has no number. */
    public static Map<Long, String> getNumberNameMap(DynamicObject[] evaluators) {
        Map<Long, String> names = new LinkedHashMap<>();
        for (DynamicObject evaluator : evaluators) {
            String number = evaluator.getString("evaloroutnumber");
            String name = evaluator.getString("evaloroutname");
            names.put(evaluator.getLong("id"), number == null || number.isEmpty() ? name : name + "（" + number + "）");
        }
        return names;
    }

    /** Each anonymous evaluator's number by id. */
    public static Map<Long, String> getIdNumberMap(DynamicObject[] evaluators) {
        Map<Long, String> numbers = new LinkedHashMap<>();
        for (DynamicObject evaluator : evaluators) {
            numbers.put(evaluator.getLong("id"), evaluator.getString("evaluatornumber"));
        }
        return numbers;
    }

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
