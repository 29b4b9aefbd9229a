/*
 * Supplies attendance-period list rows from a remote service. rpcQueryEntry fetches one page
 * through wtis getAttperiod and copies each record into a local hsbs_attperiod collection.
 * rpcQueryCount returns the total from getAttperiodCount and caches it in the page cache under a
 * key built from the filter text. Unlike the item list, this plugin adds no row-click handling.
 */
package kd.swc.hsbs.formplugin.web.basedata.attinteg;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description: 考勤集成-考勤周期List表单插件
 *
 */
public class AttPeriodList extends AbstractAttIntegBaseList {

    @Override
    protected DynamicObjectCollection rpcQueryEntry(int start, int limit, QFilter filters) {
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
        param.put("filters", new QFilter[]{filters});
        param.put("start", start);
        // The page size is sent under the "end" key, next to the start offset.
        param.put("end", limit);
        DynamicObject[] datas = (DynamicObject[]) DispatchServiceHelper.invokeBizService("wtc", "wtis",
                "ISalaryIntegrationService", "getAttperiod", new Object[] {param});

        // The local collection has hsbs_attperiod's shape and no parent. Only the eight fields set
        // below are copied from each record.
        EntityType entityType = EntityMetadataCache.getDataEntityType("hsbs_attperiod");
        DynamicObjectCollection dCollection = new DynamicObjectCollection((DynamicObjectType) entityType, null);
        for (DynamicObject data : datas) {
            DynamicObject newRow = dCollection.addNew();
            newRow.set("id", data.getLong("id"));
            newRow.set("number", data.getString("number"));
            newRow.set("name", data.getString("name"));
            newRow.set("looptype", data.getString("looptype"));
            newRow.set("periodnumber", data.getString("periodnumber"));
            newRow.set("description", data.getString("description"));
            newRow.set("status", data.getString("status"));
            newRow.set("enable", data.getString("enable"));
        }
        return dCollection;
    }

    @Override
    protected int rpcQueryCount(QFilter filters) {
        // Each filter text gets its own cache entry: filter text F is stored under AttPeriodCount
        // followed by F.
        String cacheKey = String.format(Locale.ROOT, "AttPeriodCount%s", filters.toString());
        String attPeriodCount = this.getView().getPageCache().get(cacheKey);
        // A blank value means nothing is cached yet. A count of zero is kept as "0", so it is not
        // fetched again.
        if (StringUtils.isBlank(attPeriodCount)) {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            param.put("filters", new QFilter[]{filters});
            // The reply is unboxed to int, so a null reply throws NullPointerException.
            int count = (int) DispatchServiceHelper.invokeBizService("wtc", "wtis",
                    "ISalaryIntegrationService", "getAttperiodCount", new Object[] {param});

            this.getView().getPageCache().put(cacheKey, String.valueOf(count));
            return count;
        }
        return Integer.parseInt(attPeriodCount);
    }
}
