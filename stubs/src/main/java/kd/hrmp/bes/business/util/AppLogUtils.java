// Stand-in for the evaluation-service library's app log: each entry is a row of bos_applog in the store.
package kd.hrmp.bes.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class AppLogUtils {
    private AppLogUtils() {
    }

    /**
     * Records an operation of a form: its app, form, operation key and name, status ("1" done, "0" refused,
     * null when the caller does not tell) and description.
     */
    public static void recordNew(String appId, String formId, String opKey, String opName, String status,
            Object billId, MultiLangEnumBridge desc, String... args) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_applog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("appid", appId);
        log.set("formid", formId);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("status", status);
        log.set("billid", billId);
        log.set("opdesc", desc.loadKDString());
        helper.saveOne(log);
    }
}
