// Stand-in for the evaluation-service library's helper that maps numbers to names.
package kd.hrmp.bes.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class NumberNameConvertUtils {
    /** Each named evaluator by id: "name（number）", or the name alone when the evaluator has no number. */
    public static Map<Long, String> getNumberNameMap(DynamicObject[] evaluators) {
        return numberNames(evaluators, "evaloroutnumber", "evaloroutname");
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
        return numberNames(evalObjs, "pernumber", "pername");
    }

    private static Map<Long, String> numberNames(DynamicObject[] rows, String numberField, String nameField) {
        Map<Long, String> names = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String number = row.getString(numberField);
            String name = row.getString(nameField);
            names.put(row.getLong("id"), number == null || number.isEmpty() ? name : name + "（" + number + "）");
        }
        return names;
    }
}
