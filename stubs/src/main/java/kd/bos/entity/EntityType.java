// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected EntityType parent;
    /** The fields of this level, entries included as EntryProp. */
    protected final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public EntityType(String name, String displayName, String alias) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public void addField(IDataEntityProperty prop) {
        fields.put(prop.getName(), prop);
    }

    /** A property of this level or of any entry below it. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = fields.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty f : fields.values()) {
            if (f instanceof kd.bos.entity.property.EntryProp) {
                IDataEntityProperty sub = ((kd.bos.entity.property.EntryProp) f).getItemType().findProperty(name);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
