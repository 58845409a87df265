// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

/** An entry (or sub-entry) of its parent level: a collection of rows of its item type. */
public class EntryProp extends FieldProp {
    private EntryType itemType;

    public EntryProp() {
        propertyType = kd.bos.dataentity.entity.DynamicObjectCollection.class;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }
}
