// Stand-in for the evaluation-service library's data service of anonymous evaluators in tracking: the
// bes_trackevaluatoranon rows of the store; it writes their QR code status.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TrackEvaluatorAnonEntityService extends HRBaseServiceHelper {
    public TrackEvaluatorAnonEntityService() {
        super("bes_trackevaluatoranon");
    }

    public DynamicObject queryAllById(Object id) {
        return queryOne(id);
    }

    public DynamicObject queryOnById(Object id) {
        return queryOne(id);
    }

    public DynamicObject[] queryByPkIds(List<Object> ids) {
        return loadDynamicObjectArray(ids.toArray());
    }

    public void updateAonQrStatus(DynamicObject[] evaluators) {
        for (DynamicObject evaluator : evaluators) {
            DynamicObject stored = MemoryStore.current().find("bes_trackevaluatoranon", Values.toLong(evaluator.getPkValue()));
            stored.set("qrcodestatus", evaluator.get("qrcodestatus"));
            MemoryStore.current().save("bes_trackevaluatoranon", stored);
        }
    }
}
