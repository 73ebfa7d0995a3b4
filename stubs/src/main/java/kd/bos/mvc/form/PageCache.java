// Stand-in for the platform's page cache of one view.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /** The values are kept as they are put, so there is nothing to save. */
    @Override
    public void saveChanges() {
    }

    public Map<String, String> all() {
        return values;
    }
}
