// Stand-in for the evaluation-service library's the template domain service, reading the template store.
package kd.hrmp.bes.business.domain.evaltpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class EvalTplDomainServiceImpl {
    /** The stored template (soeem_evaltemp) with that id, or null. */
    public DynamicObject queryDynamicObjById(Long id) {
        return MemoryStore.current().find("soeem_evaltemp", id);
    }

    /** The templates (soeem_evaltemp) whose indicator rows stem from any of the indicators (indicatorbase). */
    public DynamicObject[] queryByIndicatorIds(List<Long> indicatorIds) {
        return MemoryStore.current().query("soeem_evaltemp", new QFilter("indicatorentryentity.indicatorbase", "in", indicatorIds))
                .toArray(new DynamicObject[0]);
    }
}
