// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.DataSets;
import kd.bos.standin.Meta;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

/** Raw SQL on the stand-in's H2 database. */
public class DB {
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        ensureTables(sql);
        Store.get().exec(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        ensureTables(sql);
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            Store.get().exec(sql, params.get(i));
            // Each count is a fixed 1 in this stub, unlike a JDBC batch, which reports how many
            // rows each statement changed.
            counts[i] = 1;
        }
        return counts;
    }

    public static long genGlobalLongId() {
        return Store.get().newId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        SCMCThread.awaitIdle();
        ensureTables(sql);
        Rows rows = Store.get().sql(sql);
        return DataSets.of(rows.names, rows.rows);
    }

    /** Tables the SQL names (an entity table t_<key>, or one named from it, like its use-org table t_<key>_u) are made on first use. */
    private static void ensureTables(String sql) {
        String text = sql.toLowerCase();
        for (String key : Meta.keys()) {
            MainEntityType type = Meta.get(key);
            if (text.contains(type.getAlias().toLowerCase())) {
                Store.get().ensure(type);
            }
        }
    }
}
