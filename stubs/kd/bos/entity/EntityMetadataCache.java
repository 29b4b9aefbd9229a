// Stand-in for the platform's metadata cache: entity types from the form registry.
package kd.bos.entity;

import kd.bos.host.Registry;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Registry.type(entityNumber);
    }
}
