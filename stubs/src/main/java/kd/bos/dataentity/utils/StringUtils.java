// Stand-in for the platform's string helper: null-safe tests, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static final String EMPTY = "";

    protected StringUtils() {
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

    public static boolean isNotBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(text);
    }

    /** A plain address check: a local part, "@", and a domain of two or more labels. */
    public static boolean isEmail(String text) {
        return text != null && text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }
}
