// Stand-in for the platform's metadata cache: an entity's type as the form registry describes it, other applications' too.
package kd.bos.entity;

import kd.bos.host.Registry;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetadataCache {
    /** The caption comes from the registry's metadata or the entity-object record (see MetadataServiceHelper). */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        return type == null ? Registry.type(entityNumber) : type;
    }
}
