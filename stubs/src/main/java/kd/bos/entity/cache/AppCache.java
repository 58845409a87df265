// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The application cache: one region of string values per name, kept for the JVM. */
public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new IAppCache());
    }
}
