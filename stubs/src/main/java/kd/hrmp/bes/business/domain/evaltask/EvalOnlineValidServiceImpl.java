// Stand-in for the evaluation-service library's checks of an evaluator on the evaluation page: the evaluator's
// sub-tasks of a content, and the must-fill indicators left unanswered.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class EvalOnlineValidServiceImpl implements EvalOnlineValidService {
    private static final HRBaseServiceHelper SUB_TASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

    /** Evaluators of types "1", "7" and "8" evaluate every object; the others need a sub-task of the content. */
    @Override
    public String validEvaluatorDel(Long evalTaskId, Long evalContentId, LoginParamDTO loginParam, DynamicObject evalTask, String evaluatorEnum) {
        if ("1".equals(evaluatorEnum) || "7".equals(evaluatorEnum) || "8".equals(evaluatorEnum)) {
            return "";
        }
        boolean given = SUB_TASK_HELPER.isExists(new QFilter[]{new QFilter("evaltask", "=", evalTaskId),
                new QFilter("taskcontentid", "=", evalContentId), LoginEvalInfoServiceHelper.evaluatorFilter(loginParam)});
        return given ? "" : ResManager.loadKDString("抱歉，您当前的测评内容已失效。", "EvalOnlineValidServiceImpl_0", "hrmp-bes-business");
    }

    public List<DynamicObject> getIndicatorIdListByContent(DynamicObject content) {
        return new ArrayList<>(content.getDynamicObjectCollection("indicatorsubentry"));
    }

    public String getIndicatorNameByContent(Long indicatorId, DynamicObject content) {
        return content.getDynamicObjectCollection("indicatorsubentry").stream().filter(indicator -> indicator.getLong("id") == indicatorId)
                .map(indicator -> indicator.getString("indicatorname")).findFirst().orElse(null);
    }

    /** Object name to the names of its must-fill indicators left unanswered, objects named as the page caches them. */
    public Map<String, List<String>> mulPerIndicatorMustFillValid(IFormView view, Map<Long, List<ResultObjectDTO>> resultMap, DynamicObject content) {
        Map<Long, Pair<String, String>> objInfo = new EvalViewCacheService().getObjInfoCacheByContent(view, content.getString("contentname"));
        Map<String, List<String>> missing = new LinkedHashMap<>();
        for (List<ResultObjectDTO> results : resultMap.values()) {
            for (ResultObjectDTO result : results) {
                DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry").stream()
                        .filter(one -> one.getLong("id") == result.getIndicatorId()).findFirst().orElse(null);
                boolean answered = result.getNumerical() != null || result.getSingleChoice() != null
                        || StringUtils.isNotBlank(result.getMultipleChoice()) || StringUtils.isNotBlank(result.getTextResult());
                if (indicator != null && indicator.getBoolean("isrequired") && !answered) {
                    Pair<String, String> obj = objInfo.get(result.getEvalObjId());
                    missing.computeIfAbsent(obj == null ? String.valueOf(result.getEvalObjId()) : obj.getKey(), name -> new ArrayList<>())
                            .add(indicator.getString("indicatorname"));
                }
            }
        }
        return missing;
    }
}
