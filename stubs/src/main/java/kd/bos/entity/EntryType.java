// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name, String displayName, String alias) {
        super(name, displayName, alias);
    }

    /** Entries of the same key are the same entry, also on two entities (a price list and its adjustment bill). */
    @Override
    public boolean equals(Object o) {
        return o instanceof EntryType && name.equals(((EntryType) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
