/*
 * Adds the insurance item number and name to every entry row of exported mapping schemes. After
 * the export query, it collects the exported scheme ids, reads each scheme's entry ids and
 * insurance item ids, and groups them by scheme id and then entry id. It then loads the numbers
 * and names of those insurance items in one query and writes them to each matching export entry.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 算发薪定制导出把险种项目带上
 **/
public class InsuranceMappingExportPlugin extends SWCDataBaseList implements HRExportPlugin {

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        HRExportPlugin.super.afterQueryData(args);

        List<DynamicObject> dataList = args.<DynamicObject>getDataList();
        // Ids of all exported schemes, so the entry rows of every scheme come from one query.
        List<Long> ids = dataList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper mappinghelper = new SWCDataServiceHelper("hsbs_insurproscheme");
        //这里查询所有行
        DynamicObjectCollection insurancedatas = mappinghelper.queryOriginalCollection("id,entityentity.id,entityentity.insuranceitem", new QFilter("id", "in", ids).toArray());
        // Builds a two-level map from scheme id to entry id to rows; e.g. scheme 5 with entries 51
        // and 52 gives {5: {51: [row], 52: [row]}}.
        Map<Long, Map<Long, List<DynamicObject>>> insuranceDataMap = insurancedatas.stream().collect(
                Collectors.groupingBy(o -> o.getLong("id"), Collectors.groupingBy(o -> o.getLong("entityentity.id"))));

        List<Long> insuranceItemIds = insurancedatas.stream().map(o -> o.getLong("entityentity.insuranceitem")).collect(Collectors.toList());
        SWCDataServiceHelper insuranceitemHelper = new SWCDataServiceHelper("sitbs_insuranceitem");
        DynamicObjectCollection insuranceitems = insuranceitemHelper.queryOriginalCollection("id,name,number", new QFilter("id", "in", insuranceItemIds).toArray());
        // On a repeated id, the merge keeps the first object, so toMap does not throw.
        Map<Long, DynamicObject> itemMap = insuranceitems.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (v1, v2) -> v1));
        for(DynamicObject data : dataList){
            long id = data.getLong("id");
            Map<String, EntityType> allEntities = ((MainEntityType)data.getDataEntityType()).getAllEntities();
            // A row whose entity type has no entityentity stops the loop for all remaining rows.
            if(!allEntities.containsKey("entityentity")){
                break;
            }
            DynamicObjectCollection dataDynamicObjectCollection = data.getDynamicObjectCollection("entityentity");
            if(dataDynamicObjectCollection == null){
                continue;
            }
            for(DynamicObject entry : dataDynamicObjectCollection){
                Long entryId = entry.getLong("id");
                // Entries of a scheme with no queried rows, or an entry id with no rows, are
                // skipped and keep empty item columns.
                Map<Long, List<DynamicObject>> salaryItemMap = insuranceDataMap.get(id);
                if(salaryItemMap == null){
                    continue;
                }
                List<DynamicObject> insuranceinfos = salaryItemMap.get(entryId);
                if(SWCListUtils.isEmpty(insuranceinfos)){
                    continue;
                }
                // Only the first grouped row is read, because each entry id comes from a single
                // entry.
                long insuranceitemid = insuranceinfos.get(0).getLong("entityentity.insuranceitem");
                DynamicObject insuranceitem = itemMap.get(insuranceitemid);
                if(insuranceitem == null){
                    continue;
                }
                entry.set("insuranceitemnumber", insuranceitem.getString("number"));
                entry.set("insuranceitemname", insuranceitem.getString("name"));
            }
        }
    }
}
