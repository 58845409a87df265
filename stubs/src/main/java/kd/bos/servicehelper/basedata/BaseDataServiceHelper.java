// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

/** Base data visibility by organisation. */
public class BaseDataServiceHelper {

    /**
     * The records of the entity the org may use. Rule: a record is visible to the org that created it (createorg)
     * and to every org its use-org table t_&lt;entity&gt;_u assigns it to (fdataid, fuseorgid); base data without a
     * createorg field is shared by all orgs; an entity with no metadata here has no records for any org.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        MainEntityType type = Meta.find(entity);
        if (type != null && !type.getFields().containsKey("createorg")) {
            return QFilter.of("1=1");
        }
        Set<Object> ids = new LinkedHashSet<>();
        if (type != null) {
            for (DynamicObject obj : Store.get().load(entity, new QFilter("createorg", "=", orgId).toArray(), null)) {
                ids.add(obj.getPkValue());
            }
            String useTable = type.getAlias() + "_u";
            if (!Store.get().sql("SELECT table_name FROM information_schema.tables WHERE UPPER(table_name) = UPPER(?)",
                    useTable).rows.isEmpty()) {
                for (Object[] row : Store.get().sql("SELECT fdataid FROM " + useTable + " WHERE fuseorgid = ?", orgId).rows) {
                    ids.add(row[0]);
                }
            }
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * The units the material may be entered in, given its base unit. No unit conversions are kept here, so a
     * material's only unit is its base unit.
     */
    public static List<Long> getAssistMUListResult(Long materialId, Long srcMuId, String type) {
        List<Long> units = new ArrayList<>();
        units.add(srcMuId);
        return units;
    }
}
