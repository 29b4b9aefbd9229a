// Replacement for another application's business-data service (hpdi IHPDIBizDataService): which business items of an
// item group business data already uses, read from business-data records in the store (entity hpdi_bizdata: bizitemgroup,
// bizitem).
package kd.bos.host.service.hpdi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class IHPDIBizDataService {
    /** {bizItemGroupId, bizItemIds} -> {bizItemIdsUsed: the given items that business data of the group refers to}. */
    public static Map<String, Object> getUsedBizItemsFromBizItemGroup(Map<String, Object> params) {
        List<Long> itemIds = new ArrayList<>();
        ((Iterable<?>) params.get("bizItemIds")).forEach(id -> itemIds.add(Values.toLong(id)));
        QFilter filter = new QFilter("bizitemgroup", "=", Values.toLong(params.get("bizItemGroupId")))
                .and(new QFilter("bizitem", "in", itemIds));
        Set<Long> used = new LinkedHashSet<>();
        for (DynamicObject data : Store.query("hpdi_bizdata", filter)) {
            used.add(data.getLong("bizitem"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("bizItemIdsUsed", used);
        return result;
    }
}
