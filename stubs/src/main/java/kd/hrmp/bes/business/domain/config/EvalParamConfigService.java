// Stand-in for the evaluation-service library's the service of the evaluation parameter settings, reading the settings store.
package kd.hrmp.bes.business.domain.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class EvalParamConfigService {
    /** The stored business parameter settings (the one soeem_parameterconfig row), or null. */
    public static DynamicObject getConfigDyn() {
        return MemoryStore.current().rows("soeem_parameterconfig").stream().findFirst().orElse(null);
    }
}
