// Stand-in for the platform's metadata service: an entity's type, captioned by the registry's metadata or by its
// entity-object record (bos_entityobject: number, name) in the store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class MetadataServiceHelper {
    /**
     * The entity's type, or null when the entity is neither in the form registry nor an entity-object record of the
     * store. An entity-object record's name becomes its caption.
     */
    public static MainEntityType getDataEntityType(String number) {
        List<DynamicObject> objects = Store.query("bos_entityobject", new QFilter("number", "=", number));
        MainEntityType type = Registry.type(number);
        if (objects.isEmpty() && !type.isDeclared()) {
            return null;
        }
        if (!objects.isEmpty()) {
            type.setDisplayName(new LocaleString(objects.get(0).getString("name")));
        }
        return type;
    }
}
