/*
 * What the GPT actions of an evaluation task share: the host hands the action its params as
 * strings, evalTaskId and evalContentId naming one content of a task, and selectEvalObjInfo the
 * evaluated objects the user picked (optional). checkAndInitParam checks the two ids and adds the
 * content's indicatorevaltype, which isScore reads.
 */
package kd.sihc.soeem.formplugin.web.ai;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public interface EvalTaskGptCommon {

    default Pair<Boolean, String> checkAndInitParam(Map<String, String> params) {
        for (String key : new String[]{"evalTaskId", "evalContentId"}) {
            if (!StringUtils.isNumeric(params.get(key))) {
                return Pair.of(Boolean.FALSE, key + " is not a valid id");
            }
        }
        DynamicObject evalTask = HRBaseServiceHelper.create("bes_evaltask").queryOne(getEvalTaskId(params));
        if (evalTask == null) {
            return Pair.of(Boolean.FALSE, "evalTask is null");
        }
        for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
            if (content.getLong("id") == getEvalContentId(params)) {
                params.put("indicatorevaltype", content.getString("indicatorevaltype"));
                return Pair.of(Boolean.TRUE, "");
            }
        }
        return Pair.of(Boolean.FALSE, "evalContent is null");
    }

    default String getModeVal(Map<String, String> params) {
        return AIEvalMode.getMode(getEvalTaskId(params), getEvalContentId(params));
    }

    default Long getEvalTaskId(Map<String, String> params) {
        return Long.valueOf(params.get("evalTaskId"));
    }

    default Long getEvalContentId(Map<String, String> params) {
        return Long.valueOf(params.get("evalContentId"));
    }

    /**
     * 指标评估类型为"10"时按等级描述，否则按分数描述
     */
    default Boolean isScore(Map<String, String> params) {
        return !HRStringUtils.equals(params.get("indicatorevaltype"), "10");
    }

    default String getEvalObjInfo(Map<String, String> params) {
        return StringUtils.defaultString(params.get("selectEvalObjInfo"));
    }
}
