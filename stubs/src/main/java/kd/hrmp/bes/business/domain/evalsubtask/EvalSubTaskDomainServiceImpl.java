// Stand-in for the evaluation-service library's sub-task domain service: deletes sub-tasks from the store.
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalSubTaskDomainServiceImpl {
    public void deleteEvalSubTaskByEvalSubTaskMap(Map<Long, List<DynamicObject>> evalSubTaskMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evalsubtask");
        evalSubTaskMap.values().forEach(subTasks -> subTasks.forEach(subTask -> helper.delete(subTask.getPkValue())));
    }
}
