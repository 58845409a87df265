// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

/** Code rules: the next number of the entity from a counter, e.g. SM_SALEPRICEADJUST-00001. */
public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    /**
     * Ignores obj and orgId and restarts each run, unlike platform code rules.
     */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        int n = COUNTERS.computeIfAbsent(entity, k -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%05d", entity.toUpperCase(), n);
    }
}
