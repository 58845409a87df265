// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.designer.botp;

import kd.bos.entity.MainEntityType;

/** What a bill's field tree is built from: the bill's metadata. */
public class BillTreeBuildParameter {
    private final MainEntityType entityType;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
