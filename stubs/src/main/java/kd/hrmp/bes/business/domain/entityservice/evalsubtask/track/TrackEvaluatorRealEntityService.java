// Stand-in for the evaluation-service library's data service of named evaluators in tracking: the
// bes_trackevaluatorreal rows of the store.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TrackEvaluatorRealEntityService extends HRBaseServiceHelper {
    public TrackEvaluatorRealEntityService() {
        super("bes_trackevaluatorreal");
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
}
