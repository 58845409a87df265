// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * The property tree a field picker offers: the entity as root, its header fields, each entry as a node holding its
 * fields, and under a reference field the fields of the referenced entity. A node's id is the path a picker returns:
 * the field key ("price", entry fields without their entry), a referenced entity's field after its reference
 * ("material.number").
 */
public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue(), true);
        addLevel(root, type, "", true);
        return root;
    }

    private static void addLevel(TreeNode parent, EntityType level, String prefix, boolean expandRefs) {
        for (IDataEntityProperty p : level.getFields().values()) {
            String id = prefix + p.getName();
            TreeNode node = new TreeNode(parent.getId(), id, p.getDisplayName().getLocaleValue(), false);
            if (p instanceof EntryProp) {
                addLevel(node, ((EntryProp) p).getItemType(), prefix, expandRefs);
            } else if (p instanceof BasedataProp && expandRefs) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                addLevel(node, ref, id + ".", false);
            }
            parent.addChild(node);
        }
    }
}
