// Stand-in for the platform's entity metadata cache: an entity's type (see MetadataServiceHelper for its caption).
package kd.bos.entity;

import kd.bos.host.Registry;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(number);
        return type == null ? Registry.type(number) : type;
    }
}
