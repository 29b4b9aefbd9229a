// Stand-in for the platform's metadata cache: an entity's type as the form registry describes it, other applications' too.
package kd.bos.entity;

import kd.bos.host.Registry;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Registry.type(entityNumber);
    }
}
