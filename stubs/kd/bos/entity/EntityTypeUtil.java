// Stand-in for the platform's entity-type helper: the filter columns an entity offers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityTypeUtil {
    /**
     * One column per field ("fieldName", "fieldCaption"): a field of an entry as "entry.field" with the caption
     * "Entry.Field", a base-data field also by its ".number" and ".name".
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        type.getAllEntities().forEach((name, entity) -> {
            boolean entry = entity != type;
            for (IDataEntityProperty p : entity.getProperties()) {
                if (p instanceof DynamicProperty && !"id".equals(p.getName()) && !"seq".equals(p.getName())
                        && !"entry".equals(((DynamicProperty) p).getKind())) {
                    String field = entry ? name + "." + p.getName() : p.getName();
                    String caption = (entry ? caption(entity.getDisplayName(), name) + "." : "")
                            + caption(((DynamicProperty) p).getDisplayName(), p.getName());
                    columns.add(column(field, caption));
                    if (p instanceof BasedataProp) {
                        columns.add(column(field + ".number", caption + ".number"));
                        columns.add(column(field + ".name", caption + ".name"));
                    }
                }
            }
        });
        return columns;
    }

    private static String caption(Object displayName, String name) {
        return displayName == null ? name : displayName.toString();
    }

    private static Map<String, Object> column(String fieldName, String fieldCaption) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", fieldCaption);
        return column;
    }
}
