// Stand-in for the evaluation-service library's tracking domain service interface.
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface ITrackDomainService {
    List<DynamicObject> queryEvaluatorByEvalTaskAndContent(long evalTaskId, long contentId);

    List<DynamicObject> queryEvaluatorByEvalTask(long evalTaskId);

    List<DynamicObject> queryEvaluatorByNumber(long evalTaskId, List<String> evaluatorNumbers);

    Map<Long, List<DynamicObject>> queryEvalProgressByEvalTask(Map<Long, List<Long>> objIdsByContent,
            DynamicObjectCollection contents, long evalTaskId);
}
