// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;
    private String inheritPath = "";
    private String mainOrg;
    private String pkType = "long";
    /** The raw metadata (operations, plug-ins, controls) as read from metadata/&lt;key&gt;.json. */
    private JSONObject source = new JSONObject();

    public MainEntityType(String name, String displayName, String alias) {
        super(name, displayName, alias);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath == null ? "" : inheritPath;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getPkType() {
        return pkType;
    }

    public void setPkType(String pkType) {
        this.pkType = pkType;
    }

    public JSONObject getSource() {
        return source;
    }

    public void setSource(JSONObject source) {
        this.source = source;
    }

    public IDataEntityProperty getProperty(String name) {
        return findProperty(name);
    }

    /** The header and every entry and sub-entry, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    /** Every field of every level, entries left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getFields().values()) {
                if (!(p instanceof EntryProp)) {
                    all.putIfAbsent(p.getName(), p);
                }
            }
        }
        return all;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getFields().values()) {
            if (p instanceof EntryProp) {
                collectEntities(((EntryProp) p).getItemType(), all);
            }
        }
    }
}
