// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

/** Finds the stored records of any entity whose reference fields point at the given base data. */
public class BaseDataCheckRefrence {
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (Object id : ids) {
            List<BaseDataRefenceKey> refs = getAllRefs(type, id);
            result.put(id, new BaseDataCheckRefrenceResult(refs.isEmpty() ? null : refs.get(0)));
        }
        return result;
    }

    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String key : Meta.keys()) {
            MainEntityType other = Meta.find(key);
            if (other == null || key.equals(type.getName())) {
                continue;
            }
            for (EntityType level : other.getAllEntities().values()) {
                for (IDataEntityProperty p : level.getFields().values()) {
                    if (p instanceof BasedataProp && type.getName().equals(((BasedataProp) p).getBaseEntityId())) {
                        Store.get().ensure(other);
                        if (!Store.get().sql("SELECT 1 FROM " + level.getAlias() + " WHERE " + p.getAlias() + " = ?", pk).rows.isEmpty()) {
                            refs.add(new BaseDataRefenceKey(key));
                        }
                    }
                }
            }
        }
        return refs.isEmpty() ? Collections.emptyList() : refs;
    }
}
