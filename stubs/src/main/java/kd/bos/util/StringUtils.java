// Stand-in for the platform's string helper: null-safe tests, handed on to commons-lang3.
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean equals(String left, String right) {
        return org.apache.commons.lang3.StringUtils.equals(left, right);
    }

    public static boolean isEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }
}
