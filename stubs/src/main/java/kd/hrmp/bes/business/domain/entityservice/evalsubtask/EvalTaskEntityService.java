// Stand-in for the evaluation-service library's data service of tasks: the bes_evaltask rows of the store.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalTaskEntityService extends HRBaseServiceHelper {
    public EvalTaskEntityService() {
        super("bes_evaltask");
    }

    /** The id and status of the tasks with the ids. */
    public DynamicObject[] queryStatusById(Object[] ids) {
        return query("id,evaltaskstatus", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
