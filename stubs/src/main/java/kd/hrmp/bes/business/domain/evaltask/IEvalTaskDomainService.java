// Stand-in for the evaluation-service library's task domain service interface; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;

public interface IEvalTaskDomainService {
    DynamicObject getEvalTaskOriginByContentId(Long contentId);

    String getNoLoginSettingParam(DynamicObject evalTaskOrigin);

    void completedEvalTask(List<Long> taskIds);

    void save(DynamicObject evalTask);

    Map<Long, String> queryByIds(List<Long> evalTaskIds);

    void adjustingEvaluationRelAnon(long evalTaskId, Map<String, AnonEntryRow> evaluators, DynamicObject content);

    DynamicObject createEvalTaskByTpl(Long tplId);
}
