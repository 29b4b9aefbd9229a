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

    /** This entity and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), (EntityType) ((EntryProp) p).getItemType());
                addEntries(((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** Every field of the entity by its key, entry fields included (not the ids and row numbers). */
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
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
    }

    /** The fields of the entity and its entries by name (as getAllFields). */
    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    /** The key of the entity's main-org field, or null when it has none. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
