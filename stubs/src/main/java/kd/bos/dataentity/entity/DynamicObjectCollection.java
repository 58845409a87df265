// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final IDataEntityType itemType;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(IDataEntityType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public IDataEntityType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.setParent(parent);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
