// Stand-in for the HR base layer's base data settings: no base data is set to need an audit.
package kd.hr.hbp.business.util;

public final class HRBaseDataConfigUtil {
    private HRBaseDataConfigUtil() {
    }

    public static boolean getAudit(String entity) {
        return false;
    }
}
