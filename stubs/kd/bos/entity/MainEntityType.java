// Stand-in for the platform's main (form) entity type.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the entity by its key, entry fields included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type,
            Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), fields);
            } else {
                fields.put(p.getName(), p);
            }
        }
    }

    /** Every entry of the entity by its key, sub-entries included. */
    public Map<String, EntryProp> getAllEntities() {
        Map<String, EntryProp> entries = new LinkedHashMap<>();
        collectEntries(this, entries);
        return entries;
    }

    private static void collectEntries(DynamicObjectType type, Map<String, EntryProp> entries) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entries.put(p.getName(), (EntryProp) p);
                collectEntries(((EntryProp) p).getDynamicCollectionItemPropertyType(), entries);
            }
        }
    }

    /** The key of the entity's main-org field, or null when it has none. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
