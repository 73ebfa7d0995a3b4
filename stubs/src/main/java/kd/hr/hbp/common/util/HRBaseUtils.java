// Stand-in for the HR base layer's helper of common texts.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.resource.ResManager;

public final class HRBaseUtils {
    private HRBaseUtils() {
    }

    /** The message shown when the user lacks a permission. */
    public static String getNoPermMsg() {
        return ResManager.loadKDString("无权限。", "HRBaseUtils_0", "hrmp-hbp-common");
    }
}
