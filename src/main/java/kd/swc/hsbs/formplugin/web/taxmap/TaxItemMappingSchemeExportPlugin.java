/*
 * Sorts the referenced base data fetched during an HR export by number, in ascending string order,
 * and hands the sorted array back to the export event.
 */
package kd.swc.hsbs.formplugin.web.taxmap;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class TaxItemMappingSchemeExportPlugin implements HRExportPlugin {

	@Override
	public void afterQueryRefBd(AfterQueryRefBdEventArgs arg) {
		DynamicObject[] datas = arg.getDatas();
		Arrays.sort(datas, Comparator.comparing(data -> data.getString("number")));
		arg.setDatas(datas);
	}
}
