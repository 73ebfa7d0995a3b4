// Stand-in for the evaluation-service library's sub-task domain service interface.
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEvalSubTaskDomainService {
    DynamicObject[] queryEvalSubTaskByTaskId(long evalTaskId, List<Long> contentIds);
}
