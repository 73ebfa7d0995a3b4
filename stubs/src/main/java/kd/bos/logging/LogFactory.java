// Stand-in for the platform's logger factory.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
        };
    }
}
