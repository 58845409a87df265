// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final IDataEntityType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(IDataEntityType itemType) {
        this.itemType = itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
