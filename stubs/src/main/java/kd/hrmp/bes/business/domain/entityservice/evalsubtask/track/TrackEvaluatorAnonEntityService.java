// Stand-in for the evaluation-service library's data service of anonymous evaluators in tracking: it writes
// their QR code status to the store.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;

public class TrackEvaluatorAnonEntityService {
    public void updateAonQrStatus(DynamicObject[] evaluators) {
        for (DynamicObject evaluator : evaluators) {
            DynamicObject stored = MemoryStore.current().find("bes_trackevaluatoranon", Values.toLong(evaluator.getPkValue()));
            stored.set("qrcodestatus", evaluator.get("qrcodestatus"));
            MemoryStore.current().save("bes_trackevaluatoranon", stored);
        }
    }
}
