// Stand-in for the platform's object helper: null-safe emptiness, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(value);
    }
}
