// Stand-in for the HR base layer's app caches: one in-memory cache per name for the run.
package kd.hr.hbp.common.cache;

import java.util.Map;

import kd.bos.runner.Session;

public final class HRAppCache {
    private HRAppCache() {
    }

    public static IHRAppCache get(String name) {
        Map<String, Object> values = Session.current().appCache(name);
        return new IHRAppCache() {
            @Override
            public void put(String key, Object value, int timeout) {
                values.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }
        };
    }
}
