// Stand-in for the evaluation-service library's the service of the evaluation parameter settings, reading the settings store.
package kd.hrmp.bes.business.domain.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class EvalParamConfigService {
    /** The stored business parameter settings: the one soeem_parameterconfig row, 1010 (the result lists read its aianalysis), or null. */
    public static DynamicObject getConfigDyn() {
        return MemoryStore.current().find("soeem_parameterconfig", 1010L);
    }
}
