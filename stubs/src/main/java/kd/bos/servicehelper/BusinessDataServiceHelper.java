// Stand-in for the platform's business data service: loads rows of an entity from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** A copy of the entity's row with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return new HRBaseServiceHelper(entity).loadSingle(pk);
    }
}
