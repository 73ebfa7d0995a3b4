/*
 * Answers the GPT action getMode for an evaluation task. It validates the parameters, looks up the
 * mode value, fetches the AI input text for the chosen content and the selected object info, and
 * returns them in one map. Every failure path returns mode "-1", with errorMsg wherever a reason
 * is known.
 */
package kd.sihc.soeem.formplugin.web.ai;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evaltask.aiInfoHelper.EvalAIServiceHelper;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalAIDataInputDTO;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 获取评估任务的模式
 */
public class GetEvalTaskModeAction implements IGPTAction, EvalTaskGptCommon, EvalAiModeConstants {
    private static final Log LOG = LogFactory.getLog(GetEvalTaskModeAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        LOG.info("EVAL_AI_GetEvalTaskModeAction.action:{}, params:{}", action, JSON.toJSONString(params));

        // An unknown action returns mode "-1" without an errorMsg entry.
        if (!HRStringUtils.equals(action, "getMode")) {
            return Collections.singletonMap("mode", "-1");
        }

        try {
            Pair<Boolean, String> checkResult = checkAndInitParam(params);
            // The left flag reports whether the check passed, and the right side carries the
            // message returned to the caller.
            if (!checkResult.getLeft()) {
                LOG.warn("EVAL_AI_GetEvalTaskModeAction param check error:{}", checkResult.getRight());
                return ImmutableMap.of("mode", "-1", "errorMsg", checkResult.getRight());
            }
            LOG.info("EVAL_AI_GetEvalTaskModeAction.paramsAfterInit:{}", JSON.toJSONString(params));
            String modeVal = getModeVal(params);
            LOG.info("EVAL_AI_GetEvalTaskModeAction.modeValResult:{}", modeVal);

            // The request holds a single content id mapped to its score flag, so only the first
            // returned item is used below.
            List<EvalAIDataInputDTO> evalAIDataInputDTOS =
                new EvalAIServiceHelper().evalResultDataForAI(getEvalTaskId(params),
                    Collections.singletonList(Collections.singletonMap(getEvalContentId(params), isScore(params))));
            if (CollectionUtils.isEmpty(evalAIDataInputDTOS)) {
                LOG.warn("EVAL_AI_GetEvalTaskModeAction.getContent is null");
                return ImmutableMap.of("mode", "-1", "errorMsg", "getContent is null");
            }

            String content = evalAIDataInputDTOS.get(0).getInputInfoStr();

            String evalObjInfo = getEvalObjInfo(params);
            LOG.info("EVAL_AI_GetEvalTaskModeAction.evalObjInfoResult:{}", evalObjInfo);
            // ImmutableMap.of rejects null values, so a null mode, content or object info throws
            // here. The catch below then reports it as mode "-1".
            return ImmutableMap.of("mode", modeVal, "content", content, "selectEvalObjInfo", evalObjInfo);
        } catch (Exception exception) {
            LOG.error("EVAL_AI_GetEvalTaskModeAction error: ", exception);
            return ImmutableMap.of("mode", "-1", "errorMsg", exception.toString());
        }
    }

}
