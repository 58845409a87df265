// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One region of the application cache. */
public class IAppCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void clear() {
        values.clear();
    }
}
