// Stand-in for the evaluation-service library's data service of sub-tasks: the bes_evalsubtask rows of the store
// (evaltask, taskcontentid, the evaluator, taskstatus), by evaluator within one task content.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalSubTaskEntityService extends HRBaseServiceHelper {
    public EvalSubTaskEntityService() {
        super("bes_evalsubtask");
    }

    /** Of an inner evaluator (evalinternalper). */
    public DynamicObject[] queryByEvalInterId(Object evalInternalPerId, Object taskId, Object contentId) {
        return queryByEvaluator("evalinternalper", evalInternalPerId, taskId, contentId);
    }

    /** Of an outer evaluator (evaloutsiderentryid). */
    public DynamicObject[] queryByEvalOutEntryId(Object evalOutEntryId, Object taskId, Object contentId) {
        return queryByEvaluator("evaloutsiderentryid", evalOutEntryId, taskId, contentId);
    }

    /** Of an anonymous evaluator by number. */
    public DynamicObject[] queryByevaluatorNumber(Object evaluatorNumber, Object taskId, Object contentId) {
        return queryByEvaluator("evaluatornumber", evaluatorNumber, taskId, contentId);
    }

    /** Of an anonymous evaluator by account row. */
    public DynamicObject[] queryByEvaluatorAnonEntryId(Object evaluatorAnonEntryId, Object taskId, Object contentId) {
        return queryByEvaluator("evaluatoranonentryid", evaluatorAnonEntryId, taskId, contentId);
    }

    public DynamicObject[] queryByIds(List<Long> ids) {
        return loadDynamicObjectArray(ids.toArray());
    }

    private DynamicObject[] queryByEvaluator(String field, Object evaluator, Object taskId, Object contentId) {
        return query(null, new QFilter[]{new QFilter(field, "=", evaluator), new QFilter("evaltask", "=", taskId),
                new QFilter("taskcontentid", "=", contentId)});
    }
}
