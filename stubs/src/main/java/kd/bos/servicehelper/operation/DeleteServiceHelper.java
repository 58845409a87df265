// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = Meta.get(entity);
        int n = 0;
        for (DynamicObject obj : Store.get().load(entity, filters, null)) {
            Store.get().delete(type, obj.getPkValue());
            n++;
        }
        return n;
    }
}
