// Stand-in for the platform's field tree of an entity: root (the entity) -> header and entries -> fields as
// "{entity.field}" or "{entity.entry.field}"; a base-data field is a branch over the referenced entity's own fields
// ("{entity.field.sub}"), with its ".id" node when ids are shown.
package kd.bos.designer.query;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class QueryEntityParseHelper {
    public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean showId, String idSuffix) {
        MainEntityType type = parameter.getMainType();
        String entity = type.getName();
        TreeNode root = new TreeNode("", entity, caption(type));
        root.setChildren(new ArrayList<>());
        TreeNode head = new TreeNode(entity, entity + ".head", caption(type));
        root.addChild(head);
        head.setChildren(new ArrayList<>());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityType rowType = ((EntryProp) p).getItemType();
                TreeNode entry = new TreeNode(entity, entity + "." + p.getName(), caption(p));
                entry.setChildren(new ArrayList<>());
                root.addChild(entry);
                rowType.getProperties().forEach(f -> addField(entry, entity + "." + p.getName(), f, parameter, showId, idSuffix));
            } else {
                addField(head, entity, p, parameter, showId, idSuffix);
            }
        }
        return root;
    }

    private static void addField(TreeNode parent, String prefix, IDataEntityProperty p, QueryEntityTreeBuildParameter parameter,
            boolean showId, String idSuffix) {
        if (("id".equals(p.getName()) || "seq".equals(p.getName())) && !parameter.isIncludePKField()) {
            return;
        }
        String path = prefix + "." + p.getName();
        TreeNode node = new TreeNode(parent.getId(), "{" + path + "}", caption(p));
        parent.addChild(node);
        if (p instanceof BasedataProp) {
            node.setChildren(new ArrayList<>());
            for (IDataEntityProperty sub : ((BasedataProp) p).getComplexType().getProperties()) {
                boolean id = "id".equals(sub.getName());
                if ((id && showId) || (!id && !(sub instanceof BasedataProp) && !(sub instanceof EntryProp))) {
                    String subPath = id ? path + idSuffix : path + "." + sub.getName();
                    node.addChild(new TreeNode(node.getId(), "{" + subPath + "}", caption(p) + "." + caption(sub)));
                }
            }
        }
    }

    private static String caption(IDataEntityProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
    }

    private static String caption(IDataEntityType t) {
        return t.getDisplayName() == null ? t.getName() : t.getDisplayName().toString();
    }
}
