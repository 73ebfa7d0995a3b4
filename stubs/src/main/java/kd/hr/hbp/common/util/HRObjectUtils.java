// Stand-in for the HR base layer's object helper: null-safe tests, handed on to commons-lang3.
package kd.hr.hbp.common.util;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

public final class HRObjectUtils {
    private HRObjectUtils() {
    }

    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean equals(Object left, Object right) {
        return Objects.equals(left, right);
    }
}
