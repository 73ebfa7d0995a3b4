// Stand-in for the evaluation-service library's task domain service, reading the task store.
package kd.hrmp.bes.business.domain.application.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class EvalTaskMenuDomainServiceImpl {
    /** The evaluation tasks with the given ids, in store order; ids with no task are left out. */
    public DynamicObject[] queryDyByIdsArray(List<Long> ids) {
        return MemoryStore.current().query("bes_evaltask", new QFilter("id", "in", ids)).toArray(new DynamicObject[0]);
    }
}
