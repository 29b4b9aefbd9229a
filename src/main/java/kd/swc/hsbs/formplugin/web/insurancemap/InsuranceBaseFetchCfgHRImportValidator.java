/*
 * Validates imported base-fetch config rows in two passes. It first gathers every item name from
 * the hsbs_sinsbsfetchcfg section, then resolves all names with one batch query. A row is logged
 * as an error when its name is non-empty and the item is missing, not in status "C", or not
 * enabled ("1"). Rows with an empty name pass.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.insurance.service.SInsurBaseFetchCfgService;
import kd.swc.hsbs.common.enums.HSBSErrorInfoEnum;

public class InsuranceBaseFetchCfgHRImportValidator extends AbstractValidateHandler {

	@Override
	public ValidatorOrderEnum setValidatorRole() {
		// AFTER places this handler in the after-position of the validator order.
		return ValidatorOrderEnum.AFTER;
	}

	@Override
	public void validate(List<ImportBillData> billDataList, ImportLog logger) {
		
		
		// 校验：批量查询基数提取项目是否存在
		// 校验：标准提取项目必须是“已审核”且“已启用”
		
		// 先获取所有的基数提取项目名称
		Set<String> validBaseFetchItemNames = new HashSet<>(16);
		// The set merges duplicate names, so each name is queried once.
		for (ImportBillData importBillData : billDataList) {
        	JSONObject data = importBillData.getData();
        	if (data.getJSONObject("hsbs_sinsbsfetchcfg") != null) {
				JSONObject baseFetchCfgJson = data.getJSONObject("hsbs_sinsbsfetchcfg");
				validBaseFetchItemNames.add(baseFetchCfgJson.getString("basefetchitemname"));
        	}
		}
		
		// 批量查询标准提取项目
		Table<String, String, Object> baseFetchItemTable = SInsurBaseFetchCfgService.getBaseFetchItemInfoByName(validBaseFetchItemNames);
        for (ImportBillData billData : billDataList) {
        	JSONObject data = billData.getData();
        	if (data.getJSONObject("hsbs_sinsbsfetchcfg") != null) {
				JSONObject baseFetchCfgJson = data.getJSONObject("hsbs_sinsbsfetchcfg");
				// 提取项目名称不为空时，则同时需要明确数据是否有效（存在、已审核、已启用）
				String baseFetchItemName = baseFetchCfgJson.getString("basefetchitemname");
				// Item details for one name, with columns such as status and enable; null when the
				// name was not found.
				Map<String, Object> detailItemInfo = baseFetchItemTable.rowMap().get(baseFetchItemName);
				// An empty name is never flagged, so the check applies only when a name was
				// supplied. For example, a name whose item has status "C" but enable "0" is
				// flagged.
				boolean isItemInvalid = SWCStringUtils.isNotEmpty(baseFetchItemName)
						&& (detailItemInfo == null || !"C".equals(detailItemInfo.get("status")) 
								|| !"1".equals(detailItemInfo.get("enable")));
				if (isItemInvalid) {
					// The error covers the row's whole index range in its sheet and quotes the
					// offending name.
					logger.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
							HSBSErrorInfoEnum.BASE_FETCH_CFG_FOR_ITEM_NOT_EXISTS_OR_UNAUDITED_DISABLED.getInfo(baseFetchItemName));
				}
        	}
		}

	}

}
