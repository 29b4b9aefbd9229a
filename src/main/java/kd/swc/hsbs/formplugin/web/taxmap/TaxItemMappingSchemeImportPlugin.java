/*
 * Sorts the referenced base data records returned by an import query by their number string, then
 * hands the reordered array back to the event.
 */
package kd.swc.hsbs.formplugin.web.taxmap;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * @Description 导入时对查询到的引用基础资料重新排序
 * 按 number 字段进行排序
 */
public class TaxItemMappingSchemeImportPlugin implements HRImportPlugin {

    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        DynamicObject[] datas = args.getDatas();
        // 根据 number 排序
        Arrays.sort(datas, Comparator.comparing(data -> data.getString("number")));
        // Setting the sorted array back returns the new order to the import.
        args.setDatas(datas);
    }
}
