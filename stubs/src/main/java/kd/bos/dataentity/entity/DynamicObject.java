// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.standin.Store;

/** A data entity: property values by name. References hold the referenced record, loaded on first read. */
public class DynamicObject {
    private final IDataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(IDataEntityType type) {
        this.type = type;
        if (type instanceof EntityType) {
            EntityType et = (EntityType) type;
            if (et instanceof MainEntityType) {
                values.put("id", "string".equals(((MainEntityType) et).getPkType()) ? "" : 0L);
            } else if (et.getParent() != null) {
                values.put("id", 0L);
                values.put("seq", 0);
            }
            for (IDataEntityProperty p : et.getFields().values()) {
                if (p instanceof EntryProp) {
                    values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
                } else if (p instanceof FieldProp) {
                    values.put(p.getName(), ((FieldProp) p).getDefaultValue());
                }
            }
        }
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    private boolean containsProperty(String name) {
        return values.containsKey(name) || property(name) != null;
    }

    /** The stored value, without resolving a reference (an id for an unread reference). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Object get(String name) {
        if ("masterid".equals(name) && !containsProperty(name)) {
            // An entity without a masterid field is its own master (as Paths resolves it).
            return getPkValue();
        }
        if (!values.containsKey(name) && name.indexOf('.') > 0) {
            int dot = name.indexOf('.');
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        Object v = values.get(name);
        if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
            IDataEntityProperty p = property(name);
            if (p instanceof BasedataProp) {
                v = Store.get().loadRef(((BasedataProp) p).getBaseEntityId(), v);
                values.put(name, v);
            }
        }
        if (v == null) {
            IDataEntityProperty p = property(name);
            if (p instanceof EntryProp) {
                v = new DynamicObjectCollection(((EntryProp) p).getItemType());
                values.put(name, v);
            }
        }
        return v;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(((String) v).trim());
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The names this object holds values for. */
    public Map<String, Object> values() {
        return values;
    }

    private IDataEntityProperty property(String name) {
        return type instanceof EntityType ? ((EntityType) type).getFields().get(name) : null;
    }

    @Override
    public String toString() {
        return type.getName() + values.keySet();
    }
}
