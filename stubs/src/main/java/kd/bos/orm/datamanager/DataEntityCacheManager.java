// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;

/** The stand-in reads through to its store, so there is no cache to flush. */
public class DataEntityCacheManager {
    public DataEntityCacheManager(MainEntityType type) {
    }

    public void removeByDt() {
    }

    public void removeByFilterDt() {
    }
}
