// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.metadata.treebuilder;

/** Options of a property tree. Every stand-in field is stored, so "only physical fields" leaves none out. */
public class PropTreeBuildOption {
    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
    }
}
