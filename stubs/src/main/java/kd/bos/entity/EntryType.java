// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name, String displayName, String alias) {
        super(name, displayName, alias);
    }
}
