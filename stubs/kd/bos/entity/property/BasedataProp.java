// Stand-in for the platform's base-data (reference) property.
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Registry;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The referenced entity's type. */
    public MainEntityType getComplexType() {
        return Registry.type(baseEntityId);
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
