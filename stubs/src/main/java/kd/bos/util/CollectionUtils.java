// Stand-in for the platform's other collection helper: the same null-safe tests as kd.bos.orm.util.CollectionUtils.
package kd.bos.util;

public final class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
    private CollectionUtils() {
    }
}
