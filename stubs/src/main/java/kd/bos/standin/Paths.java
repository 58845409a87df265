// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/** Resolves property paths ("a.b.c", "entry.field", "subentry.field") on data entities. */
public final class Paths {
    private Paths() {
    }

    /**
     * The values a path reaches from obj. An entry in ctx stands for its one current row; any other entry gives
     * the values of all its rows. A reference at the end of the path gives its id.
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, ctx, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] segs, int i, Map<String, DynamicObject> ctx, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        EntityType level = obj.getDataEntityType() instanceof EntityType ? (EntityType) obj.getDataEntityType() : null;
        boolean known = level == null || obj.values().containsKey(seg) || level.getFields().containsKey(seg);
        if (!known && level != null) {
            // A sub-entry (or a field of one) named without its entry: descend through the entry that holds it.
            for (IDataEntityProperty p : level.getFields().values()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().findProperty(seg) != null) {
                    for (DynamicObject row : rows(obj, p.getName(), ctx)) {
                        walk(row, segs, i, ctx, out);
                    }
                    return;
                }
            }
            if ("masterid".equals(seg)) {
                out.add(obj.getPkValue());
                return;
            }
        }
        Object v = obj.get(seg);
        if (v instanceof DynamicObjectCollection) {
            if (i == segs.length - 1) {
                out.add(v);
                return;
            }
            for (DynamicObject row : rows(obj, seg, ctx)) {
                walk(row, segs, i + 1, ctx, out);
            }
            if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            }
            return;
        }
        if (i == segs.length - 1) {
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, segs, i + 1, ctx, out);
        } else {
            out.add(null);
        }
    }

    private static List<DynamicObject> rows(DynamicObject obj, String entry, Map<String, DynamicObject> ctx) {
        if (ctx.containsKey(entry)) {
            DynamicObject row = ctx.get(entry);
            return row == null ? Collections.singletonList(null) : Collections.singletonList(row);
        }
        return obj.getDynamicObjectCollection(entry);
    }

    /** The entries from the header down to the deepest entry that any of the paths names. */
    public static List<EntryType> deepestEntryChain(MainEntityType type, List<String> paths) {
        Map<String, EntityType> all = type.getAllEntities();
        List<EntryType> best = new ArrayList<>();
        for (String path : paths) {
            for (String seg : path.split("[^A-Za-z0-9_]+")) {
                EntityType e = all.get(seg);
                if (e instanceof EntryType) {
                    List<EntryType> chain = new ArrayList<>();
                    for (EntityType t = e; t instanceof EntryType; t = t.getParent()) {
                        chain.add(0, (EntryType) t);
                    }
                    if (chain.size() > best.size()) {
                        best = chain;
                    }
                }
            }
        }
        return best;
    }

    /** One context a combination of rows along the chain; an empty entry gives one context with no row. */
    public static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<EntryType> chain) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        expand(obj, chain, 0, new HashMap<>(), out);
        return out;
    }

    private static void expand(DynamicObject parent, List<EntryType> chain, int i, Map<String, DynamicObject> ctx,
            List<Map<String, DynamicObject>> out) {
        if (i == chain.size()) {
            out.add(new HashMap<>(ctx));
            return;
        }
        String name = chain.get(i).getName();
        DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(name);
        if (rows == null || rows.isEmpty()) {
            ctx.put(name, null);
            expand(null, chain, i + 1, ctx, out);
        } else {
            for (DynamicObject row : rows) {
                ctx.put(name, row);
                expand(row, chain, i + 1, ctx, out);
            }
        }
        ctx.remove(name);
    }
}
