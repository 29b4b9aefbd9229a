/*
 * Adjusts the export of base-fetch configs so the fetch item shows only by name. When headers are
 * built, the basefetchitem ID column is removed from every header's properties and fields. Before
 * data is written, the config IDs of the exported rows are collected and one batch query returns
 * item details keyed by config number. Each row's basefetchitemname cell is then filled with the
 * name found for that row's number cell.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.swc.hsbs.business.insurance.service.SInsurBaseFetchCfgService;

public class InsuranceBaseFetchCfgHRExportPlugin implements HRExportPlugin {

	private static final Log     log = LogFactory.getLog(InsuranceBaseFetchCfgHRExportPlugin.class);
	
	@Override
	public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
		// 去除标准提取项目字段
		List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
		// Removing the field from both the properties map and the field list keeps the ID column
		// out of the template.
		if (headerWriterFormats != null && headerWriterFormats.size() > 0) {
			headerWriterFormats.forEach(header -> {
				Map<String, Map<String, Object>> properties = header.getProperties();
				if (properties != null) {
					properties.remove("basefetchitem");
				}

				List<String> fields = header.getFields();
				if (fields != null) {
					fields.remove("basefetchitem");
				}
			});
		}

	}

	@Override
	public void beforeWriteData(BeforeWriteDataEventArgs args) {
		// 补充标准提取项目字段：将ID字段转为名称显示
		List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
		if (tplDataRows == null || tplDataRows.size() == 0) {
			return;
		}
		// 获取基数提取配置ID
		Set<Long> fetchConfigIds = new HashSet<>(16);
		// The row primary-key map may hold a single Long or a collection of IDs for each row under
		// hsbs_sinsbsfetchcfg; both forms are flattened into one set.
		args.getRowDataPkIds().values()
				.stream()
				.map(mapItem -> mapItem.get("hsbs_sinsbsfetchcfg"))
				.forEach(val -> {
							if (val instanceof Long) {
								fetchConfigIds.add((Long)val);
							} else if (val instanceof Collection) {
								fetchConfigIds.addAll((Collection<? extends Long>)val);
							}
		});

		// Called with 1 and "number", the service returns a map whose keys are compared below with
		// the value of each row's number cell.
		Map<String, Map<String, String>> resultMap = SInsurBaseFetchCfgService.getBaseFetchItemDetailByCfg(fetchConfigIds, 1, "number");
		if (resultMap == null || resultMap.isEmpty()) {
			log.info("InsuranceBaseFetchCfgHRExportPlugin.beforeWriteData: the result of 'getBaseFetchItemDetailByCfg' is null.");
			return;
		}
				
		for (Map<Integer, Map<String, Object>> row : tplDataRows) {
			String number = null;
			Map<String, Object> fetchItemMap = null;
			// Each cell is a map with "key" (column) and "val" (value). The scan stops once both
			// the name cell and the number cell are found.
			for (Iterator<Entry<Integer, Map<String, Object>>> iterator = row.entrySet().iterator(); iterator.hasNext();) {
				Map<String, Object> map = iterator.next().getValue();
				if (map == null || map.isEmpty()) {
					continue;
				}
				String colKey = (String)map.get("key");
				if ("basefetchitemname".equals(colKey)) {
					fetchItemMap = map;
				} else if ("number".equals(colKey)) {
					number = (String)map.get("val");
				}
				
				if (number != null && fetchItemMap != null) {
					break;
				}
			}
			
			// Rows without a number cell, without a name cell, or whose number has no match keep
			// their exported name value.
			if (number != null && fetchItemMap != null && resultMap.get(number) != null) {
				fetchItemMap.put("val", resultMap.get(number).get("name"));
			}
		}
	}

	

}
