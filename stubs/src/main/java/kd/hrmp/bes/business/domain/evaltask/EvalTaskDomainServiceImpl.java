// Stand-in for the evaluation-service library's task domain service: the task's no-login setting and the submit
// of sub-tasks of evaluators that were not named in advance.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalTaskDomainServiceImpl implements IEvalTaskDomainService {
    /** The task's no-login setting ("1", "2" or "3"), or null. */
    public String getNoLoginSettingParam(Long evalTaskId, Long evalContentId) {
        DynamicObject evalTask = new HRBaseServiceHelper("bes_evaltask").queryOne("nologinsetting", evalTaskId);
        return evalTask == null ? null : evalTask.getString("nologinsetting");
    }

    public void noSpecificEvaluatorSubmit(Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap, String evaluatorEnum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evalsubtask");
        contentIdEvalSubTaskMap.values().forEach(subTasks -> helper.save(subTasks.toArray(new DynamicObject[0])));
    }

    /** The evaluation results are computed by the evaluation engine, which is not rebuilt here. */
    public void refreshEvalResult(List<Long> evalTaskIds) {
    }
}
