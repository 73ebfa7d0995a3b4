// Stand-in for the HR base layer's string helper: null-safe tests, handed on to commons-lang3.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public final class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean equals(String left, String right) {
        return StringUtils.equals(left, right);
    }

    /** Blank text (spaces only) counts as empty. */
    public static boolean isEmpty(String text) {
        return StringUtils.isBlank(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotBlank(text);
    }

    public static boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        return StringUtils.startsWithIgnoreCase(text, prefix);
    }
}
