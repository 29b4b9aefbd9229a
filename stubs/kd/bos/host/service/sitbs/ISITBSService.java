// Replacement for another application's social-insurance service (sitbs ISITBSService): insurance items read from the
// store (entity sitbs_insuranceitem, with its group insurancegroup -> sitbs_insurancegroup).
package kd.bos.host.service.sitbs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ISITBSService {
    /** Item id -> its group's name, its number and its name. */
    public static Map<Long, Map<String, String>> getInsuranceItemByIds(List<Long> itemIds) {
        Map<Long, Map<String, String>> items = new LinkedHashMap<>();
        for (DynamicObject item : Store.query("sitbs_insuranceitem", new QFilter("id", "in", itemIds))) {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("groupname", item.getString("insurancegroup.name"));
            info.put("insuranceitemnumber", item.getString("number"));
            info.put("insuranceitemname", item.getString("name"));
            items.put(item.getLong("id"), info);
        }
        return items;
    }
}
