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

    /** The objects of the task content whose object rows (objinfoorgentryid) are among the ids. */
    public DynamicObject[] queryOrgByObjEntryId(List<Long> objEntryIds, Object taskId, Object contentId) {
        return query(null, new QFilter[]{new QFilter("objinfoorgentryid", "in", objEntryIds), new QFilter("evaltask", "=", taskId),
                new QFilter("taskcontentid", "=", contentId)});
    }

    /** Every object of the task content, with its vote results (noscoreentry). */
    public DynamicObject[] queryByTaskIdAndContentId(Long taskId, Long contentId) {
        return query(null, new QFilter[]{new QFilter("evaltask", "=", taskId), new QFilter("taskcontentid", "=", contentId)});
    }

    public DynamicObject queryOneById(Object id) {
        return queryOne(id);
    }

    public DynamicObject queryAllPropById(Long id) {
        return queryOne(id);
    }

    public List<DynamicObject> queryOriginalList(String fields, QFilter[] filters) {
        return Arrays.asList(query(fields, filters));
    }
}
