// Stand-in for the platform's app caches of the entity layer: handed on to the run's caches of kd.bos.cache.
package kd.bos.entity.cache;

public final class AppCache {
    private AppCache() {
    }

    public static IAppCache get(String name) {
        kd.bos.cache.IAppCache cache = kd.bos.cache.AppCache.get(name);
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return cache.get(key, type);
            }
        };
    }
}
