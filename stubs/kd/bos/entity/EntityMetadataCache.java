// Stand-in for the platform's metadata cache: entity types from the form registry; an unknown entity throws.
package kd.bos.entity;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Registry;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = entityNumber == null ? null : Registry.type(entityNumber);
        if (type == null || !type.isDeclared()) {
            throw new KDException(new ErrorCode("metadata", "entity " + entityNumber + " has no metadata"));
        }
        return type;
    }
}
