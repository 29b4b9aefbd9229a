// Stand-in for the platform's metadata service: an entity's type, captioned by its entity-object record (bos_entityobject).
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
     * store. Its caption is the entity-object record's name, else the entity's number.
     */
    public static MainEntityType getDataEntityType(String number) {
        List<DynamicObject> objects = Store.query("bos_entityobject", new QFilter("number", "=", number));
        MainEntityType type = Registry.type(number);
        if (objects.isEmpty() && !type.isDeclared()) {
            return null;
        }
        type.setDisplayName(new LocaleString(objects.isEmpty() ? number : objects.get(0).getString("name")));
        return type;
    }
}
