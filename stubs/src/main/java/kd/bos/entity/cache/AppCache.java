// Stand-in for the platform's app caches of the entity layer: one in-memory cache per name for the run.
package kd.bos.entity.cache;

import java.util.Map;

import kd.bos.runner.Session;

public final class AppCache {
    private AppCache() {
    }

    public static IAppCache get(String name) {
        Map<String, Object> values = Session.current().appCache(name);
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }
        };
    }
}
