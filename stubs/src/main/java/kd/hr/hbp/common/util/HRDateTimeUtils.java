// Stand-in for the HR base layer's date helper: formatting handed on to SimpleDateFormat.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
