// Stand-in for the evaluation-service library's outer evaluator tag: the ids, each followed by a comma.
package kd.hrmp.bes.common.utils;

import java.util.List;

public class OuterEvalFieldUtil {
    public static String handleOuterIdString(List<Long> outerIds) {
        StringBuilder tag = new StringBuilder();
        for (Long outerId : outerIds) {
            tag.append(outerId).append(",");
        }
        return tag.toString();
    }
}
