// Stand-in for the evaluation-service library's indicator service, reading the indicator store.
package kd.hrmp.bes.business.domain.indicators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class IndicatorsDomainServiceImpl {
    /** The stored indicator with the id, or null. */
    public DynamicObject queryById(Long id) {
        return MemoryStore.current().find("soeem_evalindicator", id);
    }
}
