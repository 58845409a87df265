// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/** Captions of field paths, and the field tree of a bill. */
public class EntityParseHelper {

    /**
     * The full caption of a field path: the caption of the entity or entry that holds its first field, then the
     * caption of each field along the path, joined with "." ("单价" on entry 物料明细 gives "物料明细.单价"). An
     * unknown path gives "".
     */
    public static String buildPropFullCaption(EntityType type, String path) {
        if (type == null || path == null || path.isEmpty()) {
            return "";
        }
        StringBuilder caption = new StringBuilder();
        EntityType level = type;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            IDataEntityProperty p = level == null ? null : level.findProperty(parts[i]);
            if (p == null) {
                return "";
            }
            if (i == 0) {
                caption.append(((EntityType) p.getParent()).getDisplayName().getLocaleValue());
            }
            caption.append('.').append(p.getDisplayName().getLocaleValue());
            if (p instanceof EntryProp) {
                level = ((EntryProp) p).getItemType();
            } else if (p instanceof BasedataProp) {
                level = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else {
                level = null;
            }
        }
        return caption.toString();
    }

    /**
     * The field tree a condition editor offers: the bill as root, its header fields, each entry as a node holding its
     * fields. A node's id is the field key a condition row names.
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        EntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue(), true);
        addFields(root, type);
        return root;
    }

    private static void addFields(TreeNode parent, EntityType level) {
        for (IDataEntityProperty p : level.getFields().values()) {
            TreeNode node = new TreeNode(parent.getId(), p.getName(), p.getDisplayName().getLocaleValue(), false);
            if (p instanceof EntryProp) {
                addFields(node, ((EntryProp) p).getItemType());
            }
            parent.addChild(node);
        }
    }
}
