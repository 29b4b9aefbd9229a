// Stand-in for the platform's entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The entity's table alias, e.g. "t_hsbs_salaryitem". */
    public String getAlias() {
        return "t_" + getName();
    }
}
