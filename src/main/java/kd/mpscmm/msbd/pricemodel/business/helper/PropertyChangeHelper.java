/*
 * Keeps one string flag per page cache. Handlers check isStopChange and skip their work while code
 * sets values, and each stopChange must be paired with a release.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import kd.bos.form.IPageCache;

/**
 * 值变更事件的重入保护：程序内部联动赋值期间，在页面缓存中标记停止处理变更事件。
 * The flag lives in the page cache, so it holds across the nested propertyChanged calls that setValue fires.
 */
public class PropertyChangeHelper {

    private static final String STOPCHANGE = "stopChange";

    private static final String TRUE = "true";

    private static final String FALSE = "false";

    /**
     * 是否处于停止变更处理状态
     */
    public static boolean isStopChange(IPageCache pageCache) {
        // An absent key counts as not stopped.
        return TRUE.equals(pageCache.get(STOPCHANGE));
    }

    /**
     * 停止变更处理，直到 release
     */
    public static void stopChange(IPageCache pageCache) {
        pageCache.put(STOPCHANGE, TRUE);
    }

    /**
     * 释放变更处理
     */
    public static void release(IPageCache pageCache) {
        // The flag is not counted, so an inner release also ends an outer stopChange.
        pageCache.put(STOPCHANGE, FALSE);
    }
}
