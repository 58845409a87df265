// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's storage: one in-memory H2 database for the JVM. Tables are made from the metadata on first use:
 * header table t_&lt;entity&gt; (fid and f&lt;field&gt;), entry tables t_&lt;entity&gt;_&lt;entry&gt; (fid, fparentid, fseq and
 * fields); a reference stores the referenced id. Filters are evaluated in Java over the loaded objects.
 */
public final class Store {
    private static final Store INSTANCE = new Store();
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final Pattern ALIASED = Pattern.compile("(?is)(.+?)\\s+(?:as\\s+)?([A-Za-z_][A-Za-z0-9_]*)");
    private final AtomicLong ids = new AtomicLong(100000);
    private final Set<String> created = new HashSet<>();
    private Connection conn;

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public synchronized Connection connection() {
        try {
            if (conn == null) {
                conn = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1", "sa", "");
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the database and restarts the ids. */
    public void reset() {
        SCMCThread.awaitIdle();
        synchronized (this) {
            exec("DROP ALL OBJECTS");
            created.clear();
            ids.set(100000);
        }
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    // ---------------------------------------------------------------- tables

    public synchronized void ensure(MainEntityType type) {
        if (created.add(type.getName())) {
            createTable(type, null);
            List<String> extra = type.getSource().getJSONArray("tables") == null ? Collections.emptyList()
                    : type.getSource().getJSONArray("tables").toJavaList(String.class);
            for (String ddl : extra) {
                exec(ddl);
            }
        }
    }

    private void createTable(EntityType level, String parentKeyType) {
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(level.getAlias()).append(" (fid ")
                .append(keyType(level));
        if (parentKeyType != null) {
            ddl.append(", fparentid ").append(parentKeyType).append(", fseq INT");
        }
        for (IDataEntityProperty p : level.getFields().values()) {
            if (!(p instanceof EntryProp)) {
                ddl.append(", ").append(p.getAlias()).append(' ').append(columnType(p));
            }
        }
        exec(ddl.append(')').toString());
        for (IDataEntityProperty p : level.getFields().values()) {
            if (p instanceof EntryProp) {
                createTable(((EntryProp) p).getItemType(), keyType(level));
            }
        }
    }

    private static String keyType(EntityType level) {
        return level instanceof MainEntityType && "string".equals(((MainEntityType) level).getPkType()) ? "VARCHAR" : "BIGINT";
    }

    private static String columnType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            MainEntityType ref = Meta.find(((BasedataProp) p).getBaseEntityId());
            return ref != null && "string".equals(ref.getPkType()) ? "VARCHAR" : "BIGINT";
        }
        if (p instanceof BooleanProp) {
            return "BOOLEAN";
        }
        if (p instanceof IntegerProp) {
            return "INT";
        }
        if (p instanceof BigIntProp) {
            return "BIGINT";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(38,10)";
        }
        if (p instanceof DateProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    public void exec(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs SQL and returns its rows, column names in lower case. */
    public Rows sql(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<String> names = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    names.add(md.getColumnLabel(i).toLowerCase());
                }
                Rows rows = new Rows(names);
                while (rs.next()) {
                    Object[] row = new Object[names.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = fromDb(rs.getObject(i + 1));
                    }
                    rows.rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
    }

    private static Object fromDb(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    // ---------------------------------------------------------------- writing

    public synchronized void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        ensure(type);
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            obj.set("id", newId());
        } else {
            delete(type, pk);
        }
        insert(type, obj, null);
    }

    private void insert(EntityType level, DynamicObject obj, Object parentId) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add("fid");
        vals.add(obj.getPkValue());
        if (parentId != null) {
            cols.add("fparentid");
            vals.add(parentId);
            cols.add("fseq");
            vals.add(obj.getRaw("seq") == null ? 0 : ((Number) obj.getRaw("seq")).intValue());
        }
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : level.getFields().values()) {
            if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
                continue;
            }
            cols.add(p.getAlias());
            vals.add(toDb(p, obj.getRaw(p.getName())));
        }
        exec("INSERT INTO " + level.getAlias() + " (" + String.join(",", cols) + ") VALUES ("
                + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        for (EntryProp e : entries) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getName());
            int seq = 0;
            for (DynamicObject row : rows) {
                seq++;
                Object id = row.getPkValue();
                if (id == null || Long.valueOf(0L).equals(id)) {
                    row.set("id", newId());
                }
                if (row.getRaw("seq") == null || Integer.valueOf(0).equals(row.getRaw("seq"))) {
                    row.set("seq", seq);
                }
                insert(e.getItemType(), row, obj.getPkValue());
            }
        }
    }

    private static Object toDb(IDataEntityProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (p instanceof BasedataProp && (Long.valueOf(0L).equals(v) || "".equals(v))) {
            return null;
        }
        if (p instanceof BooleanProp && v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        if (p instanceof DecimalProp && v instanceof String) {
            return ((String) v).isEmpty() ? null : new BigDecimal((String) v);
        }
        return v;
    }

    public synchronized void delete(MainEntityType type, Object pk) {
        ensure(type);
        deleteChildren(type, Collections.singletonList(pk));
        exec("DELETE FROM " + type.getAlias() + " WHERE fid = ?", pk);
    }

    private void deleteChildren(EntityType level, List<Object> parentIds) {
        for (IDataEntityProperty p : level.getFields().values()) {
            if (p instanceof EntryProp && !parentIds.isEmpty()) {
                EntryType entry = ((EntryProp) p).getItemType();
                String in = String.join(",", Collections.nCopies(parentIds.size(), "?"));
                List<Object> childIds = new ArrayList<>();
                for (Object[] r : sql("SELECT fid FROM " + entry.getAlias() + " WHERE fparentid IN (" + in + ")", parentIds.toArray()).rows) {
                    childIds.add(r[0]);
                }
                deleteChildren(entry, childIds);
                exec("DELETE FROM " + entry.getAlias() + " WHERE fparentid IN (" + in + ")", parentIds.toArray());
            }
        }
    }

    // ---------------------------------------------------------------- reading

    /** Every stored record of the entity, as whole objects (references load when read). */
    public synchronized List<DynamicObject> loadAll(MainEntityType type) {
        return read(type, "", new Object[0]);
    }

    private List<DynamicObject> read(MainEntityType type, String where, Object[] params) {
        ensure(type);
        List<DynamicObject> result = new ArrayList<>();
        Rows rows = sql("SELECT * FROM " + type.getAlias() + where + " ORDER BY fid", params);
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Object[] r : rows.rows) {
            DynamicObject obj = new DynamicObject(type);
            fill(type, obj, rows.names, r);
            result.add(obj);
            byId.put(obj.getPkValue(), obj);
        }
        readEntries(type, byId);
        return result;
    }

    private void readEntries(EntityType level, Map<Object, DynamicObject> parents) {
        for (IDataEntityProperty p : level.getFields().values()) {
            if (!(p instanceof EntryProp) || parents.isEmpty()) {
                continue;
            }
            EntryType entry = ((EntryProp) p).getItemType();
            String in = String.join(",", Collections.nCopies(parents.size(), "?"));
            Rows rows = sql("SELECT * FROM " + entry.getAlias() + " WHERE fparentid IN (" + in + ") ORDER BY fparentid, fseq",
                    parents.keySet().toArray());
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            int parentCol = rows.names.indexOf("fparentid");
            for (Object[] r : rows.rows) {
                DynamicObject parent = parents.get(r[parentCol]);
                DynamicObject row = new DynamicObject(entry);
                fill(entry, row, rows.names, r);
                parent.getDynamicObjectCollection(p.getName()).add(row);
                children.put(row.getPkValue(), row);
            }
            readEntries(entry, children);
        }
    }

    private static void fill(EntityType level, DynamicObject obj, List<String> names, Object[] r) {
        obj.set("id", r[names.indexOf("fid")]);
        int seq = names.indexOf("fseq");
        if (seq >= 0) {
            obj.set("seq", r[seq]);
        }
        for (IDataEntityProperty p : level.getFields().values()) {
            if (!(p instanceof EntryProp)) {
                int i = names.indexOf(p.getAlias().toLowerCase());
                Object v = i < 0 ? null : r[i];
                obj.set(p.getName(), v == null && !(p instanceof BasedataProp) && !(p instanceof DateProp)
                        ? ((FieldProp) p).getDefaultValue() : v);
            }
        }
    }

    /** The referenced record, or null when the id is empty or not stored. */
    public synchronized DynamicObject loadRef(String entity, Object id) {
        MainEntityType type = Meta.find(entity);
        if (type == null || id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            return null;
        }
        Object key = "string".equals(type.getPkType()) ? id.toString() : Long.valueOf(Values.toDecimal(id).longValue());
        List<DynamicObject> found = read(type, " WHERE fid = ?", new Object[] {key});
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored records of the entity that pass every filter, ordered by orderBy ("a desc,b"). */
    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        SCMCThread.awaitIdle();
        MainEntityType type = Meta.get(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : loadAll(type)) {
            if (passes(filters, path -> Paths.values(obj, path, Collections.emptyMap()))) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(order(orderBy, (obj, path) -> first(Paths.values(obj, path, Collections.emptyMap()))));
        }
        return result;
    }

    private static boolean passes(QFilter[] filters, java.util.function.Function<String, List<Object>> paths) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(paths)) {
                return false;
            }
        }
        return true;
    }

    private static <T> Comparator<T> order(String orderBy, java.util.function.BiFunction<T, String, Object> value) {
        Comparator<T> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<T> c = (a, b) -> compareNullsFirst(value.apply(a, w[0]), value.apply(b, w[0]));
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        return cmp;
    }

    private static int compareNullsFirst(Object a, Object b) {
        return a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : Values.compare(a, b);
    }

    private static Object first(List<Object> vs) {
        return vs.isEmpty() ? null : vs.get(0);
    }

    /**
     * Flat rows of the selected paths ("a.b.c", "entry.field", "x as y", "x y", "null as y", expressions): one row
     * a record, or a row of the deepest entry that the selector or filters name.
     */
    public Rows query(String entity, String selector, QFilter[] filters, String orderBy) {
        SCMCThread.awaitIdle();
        MainEntityType type = Meta.get(entity);
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : splitSelector(selector)) {
            Matcher m = ALIASED.matcher(item);
            if (!PATH.matcher(item).matches() && m.matches()) {
                exprs.add(m.group(1).trim());
                names.add(m.group(2));
            } else {
                exprs.add(item);
                names.add(item);
            }
        }
        List<String> mentioned = new ArrayList<>(exprs);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                mentioned.addAll(f.paths());
            }
        }
        List<EntryType> chain = Paths.deepestEntryChain(type, mentioned);
        Rows rows = new Rows(names);
        List<Object[]> sortKeys = new ArrayList<>();
        for (DynamicObject obj : loadAll(type)) {
            for (Map<String, DynamicObject> ctx : Paths.expand(obj, chain)) {
                java.util.function.Function<String, List<Object>> paths = path -> Paths.values(obj, path, ctx);
                if (!passes(filters, paths)) {
                    continue;
                }
                Object[] row = new Object[exprs.size()];
                for (int i = 0; i < row.length; i++) {
                    String e = exprs.get(i);
                    row[i] = PATH.matcher(e).matches() && !"null".equalsIgnoreCase(e) ? first(paths.apply(e))
                            : Expr.eval(e, name -> first(paths.apply(name)));
                }
                rows.rows.add(row);
                if (orderBy != null && !orderBy.trim().isEmpty()) {
                    Object[] keys = new Object[orderBy.split(",").length];
                    String[] parts = orderBy.split(",");
                    for (int i = 0; i < parts.length; i++) {
                        String p = parts[i].trim().split("\\s+")[0];
                        int col = names.indexOf(p);
                        keys[i] = col >= 0 ? row[col] : first(paths.apply(p));
                    }
                    sortKeys.add(keys);
                }
            }
        }
        if (!sortKeys.isEmpty()) {
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < rows.rows.size(); i++) {
                idx.add(i);
            }
            String[] parts = orderBy.split(",");
            Comparator<Integer> cmp = (a, b) -> 0;
            for (int i = 0; i < parts.length; i++) {
                int k = i;
                boolean desc = parts[i].trim().toLowerCase().endsWith(" desc");
                Comparator<Integer> c = (a, b) -> compareNullsFirst(sortKeys.get(a)[k], sortKeys.get(b)[k]);
                cmp = cmp.thenComparing(desc ? c.reversed() : c);
            }
            idx.sort(cmp);
            List<Object[]> sorted = new ArrayList<>();
            for (int i : idx) {
                sorted.add(rows.rows.get(i));
            }
            rows.rows.clear();
            rows.rows.addAll(sorted);
        }
        return rows;
    }

    static List<String> splitSelector(String selector) {
        List<String> items = new ArrayList<>();
        if (selector == null) {
            return items;
        }
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : selector.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                if (cur.toString().trim().length() > 0) {
                    items.add(cur.toString().trim());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            items.add(cur.toString().trim());
        }
        return items;
    }
}
