// Stand-in for the platform's app cache of the entity layer: values kept by key for the run.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
