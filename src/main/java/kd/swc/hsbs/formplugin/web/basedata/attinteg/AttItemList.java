/*
 * Backs a list of attendance items whose rows come from a remote service instead of local storage.
 * The overridden rpcQueryEntry fetches one page through the wtis getAttitem service and copies
 * each record into a local hsbs_attitem collection. rpcQueryCount asks getAttitemCount for the
 * total and keeps it in the page cache under a key built from the filter. A row-click listener
 * added in initialize fetches the selected rows again by id and writes each row's name onto the
 * selection.
 */
package kd.swc.hsbs.formplugin.web.basedata.attinteg;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description: 考勤集成-考勤项目List表单
 *
 */
public class AttItemList extends AbstractAttIntegBaseList {
    @Override
    public void initialize() {
        // The base initialization runs first; this instance is then registered on the billlistap
        // list control so that its clicks reach listRowClick below.
        super.initialize();

        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(this);
    }

    @Override
    public void listRowClick(ListRowClickEvent arg) {
        ListSelectedRowCollection listSelectedRowCollection = arg.getListSelectedRowCollection();
        // A null or empty selection does nothing: no remote call is made and no names change.
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            List<Long> primaryKeyList = new ArrayList<>(listSelectedRowCollection.size());
            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                // The cast assumes the list's primary keys are Long; any other key type throws
                // ClassCastException here.
                Long primaryKey = (Long)listSelectedRow.getPrimaryKeyValue();
                primaryKeyList.add(primaryKey);
            }
            // 加载工资集成原字段
            QFilter filters = new QFilter("id", "in", primaryKeyList);
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
            param.put("filters", new QFilter[]{filters});
            param.put("start", 0);
            // The end bound is the list's total from rpcQueryCount. After the first call for that
            // filter it is read from the page cache without a second remote call.
            param.put("end", rpcQueryCount(getQFilter(false)));
            DynamicObject[] datas = (DynamicObject[]) DispatchServiceHelper.invokeBizService("wtc", "wtis",
                    "ISalaryIntegrationService", "getAttitem", new Object[] {param});

            // The reply is indexed by id. A duplicate id makes toMap throw IllegalStateException,
            // and an empty reply gives an empty map, so no names change.
            Map<Long, DynamicObject> attItemMap = Arrays.asList(datas).stream().collect(Collectors.toMap(key -> key.getLong("id"), Function.identity()));

            // 设置分录名称
            if (attItemMap.size() > 0) {
                for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                    Long primaryKey = (Long)listSelectedRow.getPrimaryKeyValue();
                    // A selected row whose id is missing from the reply keeps its current name.
                    DynamicObject dynamicObject = attItemMap.get(primaryKey);
                    if (dynamicObject != null) {
                        String name = dynamicObject.getString("name");
                        listSelectedRow.setName(name);
                    }
                }
            }

        }
    }

    @Override
    protected DynamicObjectCollection rpcQueryEntry(int start, int limit, QFilter filters) {
        // The page offset goes under "start" and the page size under "end", the keys the
        // getAttitem call reads.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
        param.put("filters", new QFilter[]{filters});
        param.put("start", start);
        param.put("end", limit);
        DynamicObject[] datas = (DynamicObject[]) DispatchServiceHelper.invokeBizService("wtc", "wtis",
                "ISalaryIntegrationService", "getAttitem", new Object[] {param});

        // The local collection takes its shape from hsbs_attitem metadata and has no parent
        // object.
        EntityType entityType = EntityMetadataCache.getDataEntityType("hsbs_attitem");
        DynamicObjectCollection dCollection = new DynamicObjectCollection((DynamicObjectType) entityType,
                null);



        for (DynamicObject row : datas) {
            DynamicObject data = dCollection.addNew();
            // Only these nine fields are copied; any other field in the service records is
            // dropped.
            data.set("id", row.getLong("id"));
            data.set("number", row.getString("number"));
            data.set("name", row.getString("name"));
            data.set("datatype", row.getString("datatype"));
            data.set("unit", row.getString("unit"));
            data.set("itemtype", row.getString("itemtype"));
            data.set("dataaccuracy", row.getString("dataaccuracy"));
            data.set("status", row.getString("status"));
            data.set("enable", row.getString("enable"));

        }
        return dCollection;

    }

    @Override
    protected int rpcQueryCount(QFilter qFilter) {
        // Each filter gets its own cache entry: a filter whose text is F is stored under
        // AttItemCount followed by F.
        String cacheKey = String.format(Locale.ROOT, "AttItemCount%s", qFilter.toString());
        String attItemCount = this.getView().getPageCache().get(cacheKey);

        // A blank value means no count is cached yet. A count of zero is stored as "0", which is
        // not blank, so zero is also served from the cache.
        if (StringUtils.isBlank(attItemCount)) {

            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            param.put("filters", new QFilter[]{qFilter});
            // The reply is unboxed to int, so a null reply throws NullPointerException.
            int count = (int) DispatchServiceHelper.invokeBizService("wtc", "wtis",
                    "ISalaryIntegrationService", "getAttitemCount", new Object[] {param});

            this.getView().getPageCache().put(cacheKey, String.valueOf(count));
            return count;
        }
        return Integer.parseInt(attItemCount);
    }
}
