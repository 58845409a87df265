// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String displayName, String alias) {
        super(name, displayName, alias);
    }
}
