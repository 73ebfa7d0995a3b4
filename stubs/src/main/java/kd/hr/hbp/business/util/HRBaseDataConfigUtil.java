// Stand-in for the HR base layer's base data settings: a base data needs an audit when a row of
// hbp_basedataconfig names its entity (entitynumber) with audit on.
package kd.hr.hbp.business.util;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class HRBaseDataConfigUtil {
    private HRBaseDataConfigUtil() {
    }

    public static boolean getAudit(String entity) {
        return !MemoryStore.current().query("hbp_basedataconfig", new QFilter("entitynumber", "=", entity),
                new QFilter("audit", "=", Boolean.TRUE)).isEmpty();
    }
}
