// Stand-in for the HR base layer's app cache: values kept by key for the run.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    /** Keeps the value; the stand-in keeps it for the run whatever the timeout (seconds). */
    void put(String key, Object value, int timeout);

    <T> T get(String key, Class<T> type);
}
