// Stand-in for the platform's other string helper: the same null-safe tests as kd.bos.dataentity.utils.StringUtils.
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    private StringUtils() {
    }
}
