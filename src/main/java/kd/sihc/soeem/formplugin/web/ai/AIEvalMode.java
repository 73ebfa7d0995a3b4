/*
 * Maps a combination of four evaluation-content flags to one of twelve fixed mode codes, "1" to
 * "12". getMode(Long, Long) loads the task, finds the content entry by id, derives the flags from
 * its fields, and looks the resulting key up in the static table. That lookup depends on the
 * value-based equals and hashCode of this class.
 */
package kd.sihc.soeem.formplugin.web.ai;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class AIEvalMode implements EvalAiModeConstants {
    /**
     * Filled once in the static block and only read afterwards. Lookups use a freshly built
     * instance compared by value, so callers never need the stored keys themselves.
     */
    private static final Map<AIEvalMode, String> CACHES = Maps.newHashMapWithExpectedSize(12);

    private static final HRBaseServiceHelper REPOSITORY_EVAL_TASK = HRBaseServiceHelper.create("bes_evaltask");

    /**
     * true 分数描述 </br>
     * false 等级描述
     */
    private final Boolean isScore;

    /**
     * true 有评估主体 </br>
     * false 无评估主体
     */
    private final Boolean haveEvalBody;

    /**
     * true 有分组 </br>
     * false 无分组
     */
    private final Boolean haveGroup;

    /**
     * true 需要合计 </br>
     * false 不需要合计 </br>
     * 分数描述时为 null
     */
    private final Boolean haveTotalEval;

    static {
        // Score modes always carry null as the total flag, which leaves four combinations, "1" to
        // "4". The grade modes below cover all eight combinations of the other three flags, "5" to
        // "12".
        CACHES.put(new AIEvalMode(Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, null), "1");

        CACHES.put(new AIEvalMode(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null), "2");
        CACHES.put(new AIEvalMode(Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, null), "3");
        CACHES.put(new AIEvalMode(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, null), "4");

        CACHES.put(new AIEvalMode(Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE), "5");
        CACHES.put(new AIEvalMode(Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE), "6");
        CACHES.put(new AIEvalMode(Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE), "7");
        CACHES.put(new AIEvalMode(Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE), "8");

        CACHES.put(new AIEvalMode(Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE), "9");
        CACHES.put(new AIEvalMode(Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE), "10");
        CACHES.put(new AIEvalMode(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE), "11");
        CACHES.put(new AIEvalMode(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE), "12");
    }

    public AIEvalMode(Boolean isScore, Boolean haveEvalBody, Boolean haveGroup, Boolean haveTotalEval) {
        this.isScore = isScore;
        this.haveEvalBody = haveEvalBody;
        this.haveGroup = haveGroup;
        this.haveTotalEval = haveTotalEval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AIEvalMode)) {
            return false;
        }
        AIEvalMode that = (AIEvalMode)o;
        // Objects.equals treats two null total flags as equal, which lets a score key built in
        // getMode match its table entry.
        return Objects.equals(isScore, that.isScore) && Objects.equals(haveEvalBody, that.haveEvalBody)
                && Objects.equals(haveGroup, that.haveGroup) && Objects.equals(haveTotalEval, that.haveTotalEval);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isScore, haveEvalBody, haveGroup, haveTotalEval);
    }

    public static String getMode(Long evalTaskId, Long evalContentId) {
        DynamicObject evalTaskDO = REPOSITORY_EVAL_TASK.queryOne(evalTaskId);
        // A missing task, or a content id absent from contententryentity, ends here with
        // NullPointerException rather than returning a null mode.
        Objects.requireNonNull(evalTaskDO);
        DynamicObject evalContentDO = evalTaskDO.getDynamicObjectCollection("contententryentity").stream()
                .filter(dy -> Objects.equals(evalContentId, dy.getLong("id"))).findFirst().orElse(null);
        Objects.requireNonNull(evalContentDO);

        boolean isScore = !HRStringUtils.equals(evalContentDO.getString("indicatorevaltype"), "10");
        // Example: indicatorevaltype "10", evalmainbody "10", every indicator row with group 0 and
        // needtotal "1" gives (false, true, false, true), which maps to "7".
        AIEvalMode mode = new AIEvalMode(isScore,
                HRStringUtils.equals(evalContentDO.getString("evalmainbody"), "10"),
                evalContentDO.getDynamicObjectCollection("indicatorsubentry").stream()
                        .anyMatch(dy -> dy.getInt("group") != 0),
                isScore ? null : HRStringUtils.equals(evalContentDO.getString("needtotal"), "1"));
        return getMode(mode);
    }

    /**
     * Returns null for a key not in the table, such as a score mode with a non-null total flag.
     */
    public static String getMode(AIEvalMode mode) {
        return CACHES.get(mode);
    }
}
