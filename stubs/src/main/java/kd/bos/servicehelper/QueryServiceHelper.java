// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataSets;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

/** Flat rows of the selected paths, as objects or as a data set. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return query(entity, selector, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
        Rows rows = Store.get().query(entity, selector, filters, orderBy);
        EntityType flat = new EntityType(entity, entity, null);
        DynamicObjectCollection result = new DynamicObjectCollection(flat);
        for (Object[] r : rows.rows) {
            DynamicObject obj = new DynamicObject(flat);
            for (int i = 0; i < r.length; i++) {
                obj.set(rows.names.get(i), r[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy) {
        Rows rows = Store.get().query(entity, selector, filters, orderBy);
        return DataSets.of(rows.names, rows.rows);
    }
}
