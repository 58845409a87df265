// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Meta.get(name);
    }
}
