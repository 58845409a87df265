// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Base of the stand-in's properties: a named field of an entity level, stored in column alias. */
public class FieldProp implements IDataEntityProperty {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected Class<?> propertyType = String.class;

    public void init(String name, String displayName, IDataEntityType parent) {
        this.name = name;
        // This stub always derives the alias as "f" plus the name, so "qty" gives "fqty"; the
        // platform takes a field's alias from its metadata.
        this.alias = "f" + name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The value a new data entity starts with. */
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
