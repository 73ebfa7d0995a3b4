// Stand-in for the evaluation-service library's data service of organization objects in tracking: the
// bes_trackevalobjorg rows of the store.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TrackEvalObjOrgEntityService extends HRBaseServiceHelper {
    public TrackEvalObjOrgEntityService() {
        super("bes_trackevalobjorg");
    }

    public List<DynamicObject> queryOriginalList(String fields, QFilter[] filters) {
        return Arrays.asList(query(fields, filters));
    }
}
