// Stand-in for the evaluation-service library's sub-task domain service: the sub-tasks (bes_evalsubtask, one an
// evaluator began on an object) read from and deleted in the store.
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalSubTaskDomainServiceImpl implements IEvalSubTaskDomainService {
    public void deleteEvalSubTaskByEvalSubTaskMap(Map<Long, List<DynamicObject>> evalSubTaskMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evalsubtask");
        evalSubTaskMap.values().forEach(subTasks -> subTasks.forEach(subTask -> helper.delete(subTask.getPkValue())));
    }

    /** The sub-tasks of the task's contents. */
    @Override
    public DynamicObject[] queryEvalSubTaskByTaskId(long evalTaskId, List<Long> contentIds) {
        return new HRBaseServiceHelper("bes_evalsubtask").query(new QFilter[]{new QFilter("evaltask", "=", evalTaskId),
                new QFilter("taskcontentid", "in", contentIds)}, "id");
    }
}
