// Stand-in for the evaluation-service library's task domain service interface; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEvalTaskDomainService {
    DynamicObject getEvalTaskOriginByContentId(Long contentId);

    String getNoLoginSettingParam(DynamicObject evalTaskOrigin);

    void completedEvalTask(List<Long> taskIds);
}
