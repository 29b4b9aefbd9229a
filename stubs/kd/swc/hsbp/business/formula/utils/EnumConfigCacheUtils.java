// Replacement for the sibling module's enum-config cache (kd.swc.hsbp): an enum's value/name pairs, read from its
// hsbs_enumconfig record in the store, kept in the "hsbs" application cache under "enumconfig_<id>".
package kd.swc.hsbp.business.formula.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Out;
import kd.bos.host.Store;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class EnumConfigCacheUtils {
    /** Reads the enum's stored rows into the cache (prints "cached enumconfig <id> {value=name, …}"). */
    public static void putEnumValueToCache(Long enumConfigId) {
        Map<String, String> values = new LinkedHashMap<>();
        DynamicObject enumConfig = Store.load("hsbs_enumconfig", enumConfigId);
        if (enumConfig != null) {
            for (DynamicObject row : enumConfig.getDynamicObjectCollection("entryentity")) {
                values.put(row.getString("enumvalue"), row.getString("enumname"));
            }
        }
        SWCAppCache.get("hsbs").put("enumconfig_" + enumConfigId, values);
        Out.print("cached enumconfig " + enumConfigId + " " + values);
    }
}
