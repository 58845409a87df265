// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

/** Loads whole objects from the stand-in's store; the selector is not needed to load them. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return load(entity, selector, filters, null);
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy) {
        return Store.get().load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().loadRef(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selector, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, selector, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        DynamicObject[] found = load(entity, selector, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selector) {
        Meta.get(entity);
        return Store.get().loadRef(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selector, QFilter[] filters) {
        return loadSingle(entity, selector, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.get(entity));
    }

}
