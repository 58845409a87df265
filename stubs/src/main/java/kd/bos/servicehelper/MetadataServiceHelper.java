// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String name) {
        return Meta.get(name);
    }
}
