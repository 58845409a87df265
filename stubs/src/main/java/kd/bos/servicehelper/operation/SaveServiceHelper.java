// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

/** Writes objects straight to the store (ids assigned to new objects and entry rows). */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().save(obj);
        }
        return objs;
    }

    /**
     * type is ignored here; the platform saves by the given entity type.
     */
    public static Object[] save(MainEntityType type, DynamicObject[] objs) {
        return save(objs);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
