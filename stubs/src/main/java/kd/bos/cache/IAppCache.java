// Stand-in for the platform's app cache: values kept by key for the run.
package kd.bos.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
