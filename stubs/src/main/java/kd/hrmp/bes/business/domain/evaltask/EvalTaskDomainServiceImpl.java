// Stand-in for the evaluation-service library's task domain service: the task's no-login setting (of the task,
// or of one of its contents), the submit of sub-tasks of evaluators that were not named in advance, and the
// completion of tasks.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

public class EvalTaskDomainServiceImpl implements IEvalTaskDomainService {
    /** The task's no-login setting ("1", "2" or "3"), or null. */
    public String getNoLoginSettingParam(Long evalTaskId, Long evalContentId) {
        DynamicObject evalTask = new HRBaseServiceHelper("bes_evaltask").queryOne("nologinsetting", evalTaskId);
        return evalTask == null ? null : evalTask.getString("nologinsetting");
    }

    /** The task's settings for the content: the content row of bes_evaltask with that id, or null. */
    @Override
    public DynamicObject getEvalTaskOriginByContentId(Long contentId) {
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask")
                .loadDynamicObject(new QFilter("contententryentity.id", "=", contentId));
        if (task == null) {
            return null;
        }
        return task.getDynamicObjectCollection("contententryentity").stream()
                .filter(content -> Values.toLong(content.getPkValue()) == contentId).findFirst().orElse(null);
    }

    /** The no-login setting of those settings ("3" keeps the device of each evaluator). */
    @Override
    public String getNoLoginSettingParam(DynamicObject evalTaskOrigin) {
        return evalTaskOrigin.getString("nologinsetting");
    }

    public void noSpecificEvaluatorSubmit(Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap, String evaluatorEnum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evalsubtask");
        contentIdEvalSubTaskMap.values().forEach(subTasks -> helper.save(subTasks.toArray(new DynamicObject[0])));
    }

    /** The evaluation results are computed by the evaluation engine, which is not rebuilt here. */
    public void refreshEvalResult(List<Long> evalTaskIds) {
    }

    /** The tasks in progress among the ids become completed, ending now. */
    @Override
    public void completedEvalTask(List<Long> taskIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evaltask");
        DynamicObject[] tasks = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", taskIds),
                new QFilter("evaltaskstatus", "=", EvalTaskStatusEnum.IN_PROGRESS.getCode())});
        for (DynamicObject task : tasks) {
            task.set("evaltaskstatus", EvalTaskStatusEnum.COMPLETED.getCode());
            task.set("enddate", new Date());
        }
        helper.save(tasks);
    }
}
