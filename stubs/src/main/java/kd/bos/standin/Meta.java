// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;

/**
 * Reads entity metadata from metadata/&lt;key&gt;.json on the classpath. A file holds: key, name, app, kind
 * (bill, basedata, dynamic, report), inherit, pk ("string" for string keys), mainorg, fields, entries (each with
 * its own fields and entries), operations, plugins, controls, dataplugin and columns (a report's data plug-in and
 * reference columns, see {@link Reports}). A field is a
 * type word or {type, name, ref, alias, default (combo)}. An operation is {type, plugins, validators, set (field values it sets)}.
 */
public final class Meta {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static MainEntityType get(String key) {
        MainEntityType type = find(key);
        if (type == null) {
            throw new KDBizException("No metadata for entity " + key);
        }
        return type;
    }

    /** The entity's metadata, or null where there is none. */
    public static MainEntityType find(String key) {
        if (key == null) {
            return null;
        }
        MainEntityType cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        JSONObject json = read(key);
        if (json == null) {
            return null;
        }
        MainEntityType type = build(json);
        CACHE.put(key, type);
        return type;
    }

    /** Declares an entity from its metadata JSON (same format as a file), e.g. a caller's bill type in the example. */
    public static MainEntityType define(JSONObject json) {
        MainEntityType type = build(json);
        CACHE.put(json.getString("key"), type);
        return type;
    }

    /** Every entity key with a metadata file. */
    public static TreeSet<String> keys() {
        TreeSet<String> keys = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        if (f.getName().endsWith(".json")) {
                            keys.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            keys.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    private static JSONObject read(String key) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(JSONObject json) {
        String key = json.getString("key");
        String kind = json.getString("kind");
        String table = json.containsKey("alias") ? json.getString("alias") : "t_" + key;
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(key, json.getString("name"), table)
                : "basedata".equals(kind) ? new BasedataEntityType(key, json.getString("name"), table)
                : new MainEntityType(key, json.getString("name"), table);
        type.setAppId(json.getString("app"));
        type.setInheritPath(json.getString("inherit"));
        type.setMainOrg(json.getString("mainorg"));
        if (json.containsKey("pk")) {
            type.setPkType(json.getString("pk"));
        }
        type.setSource(json);
        addFields(type, json, table);
        return type;
    }

    private static void addFields(EntityType level, JSONObject json, String table) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object spec = fields.get(name);
                JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String t = spec instanceof String ? (String) spec : f.getString("type");
                FieldProp prop = newProp(t);
                prop.init(name, f.getString("name"), level);
                if (f.containsKey("alias")) {
                    prop.setAlias(f.getString("alias"));
                }
                if (prop instanceof BasedataProp) {
                    ((BasedataProp) prop).setBaseEntityId(f.getString("ref"));
                }
                if (prop instanceof ComboProp) {
                    ((ComboProp) prop).setDefaultValue(f.getString("default"));
                }
                level.addField(prop);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                String entryTable = e.containsKey("alias") ? e.getString("alias") : table + "_" + name;
                EntryType entry = new EntryType(name, e.getString("name"), entryTable);
                entry.setParent(level);
                EntryProp prop = new EntryProp();
                prop.init(name, e.getString("name"), level);
                prop.setItemType(entry);
                level.addField(prop);
                addFields(entry, e, entryTable);
            }
        }
    }

    private static FieldProp newProp(String t) {
        switch (t == null ? "text" : t) {
            case "text":
                return new TextProp();
            case "combo":
                return new ComboProp();
            case "boolean":
                return new BooleanProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new BigIntProp();
            case "decimal":
                return new DecimalProp();
            case "price":
                return new PriceProp();
            case "amount":
                return new AmountProp();
            case "qty":
                return new QtyProp();
            case "date":
            case "datetime":
                return new DateProp();
            case "basedata":
                return new BasedataProp();
            case "multibasedata":
                return new MulBasedataProp();
            case "material":
                return new MaterielProp();
            case "unit":
                return new UnitProp();
            case "org":
                return new OrgProp();
            case "flex":
                return new FlexProp();
            default:
                throw new IllegalArgumentException("Unknown field type " + t);
        }
    }
}
