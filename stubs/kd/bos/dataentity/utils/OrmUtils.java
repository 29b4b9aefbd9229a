// Stand-in for the platform's ORM helper: a copy of a data object.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

public class OrmUtils {
    /** A copy of the object with its values (entries copied row by row); its own id cleared when asked. */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = Values.fromRaw(obj.getDataEntityType(), Values.toRaw(obj));
        if (clearPrimaryKey && copy.getDataEntityType().getProperty("id") != null) {
            copy.set("id", null);
        }
        return copy;
    }
}
