// Stand-in for the HR base layer's image helper: a stored image path becomes a full URL of the image server.
package kd.hr.hbp.common.util;

public final class HRImageUrlUtil {
    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.trim().isEmpty() || path.startsWith("http")) {
            return path;
        }
        return "/image/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
