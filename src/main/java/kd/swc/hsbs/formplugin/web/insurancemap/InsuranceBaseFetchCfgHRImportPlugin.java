/*
 * Hooks base-fetch config import: registers a custom row validator, and before the save operation
 * fills each imported config's basefetchitem ID from the item name in its import data. The names
 * are first gathered per import primary key, then resolved in one batch query, then copied onto
 * the matching DynamicObject by its id. The validator reports unknown or inactive names; this
 * plugin only sets IDs it can resolve.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hsbs.business.insurance.service.SInsurBaseFetchCfgService;

public class InsuranceBaseFetchCfgHRImportPlugin implements HRImportPlugin {

	private static final Log     log = LogFactory.getLog(InsuranceBaseFetchCfgHRImportPlugin.class);
	
	@Override
	public void afterValidate(AfterValidateEventArgs args) {
		args.getBillDatas();

	}

	@Override
	public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
		//设置自定义的校验器
		args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new InsuranceBaseFetchCfgHRImportValidator());
	}

	@Override
	public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
		args.getEntityFields();

	}

	/**
	 * 设置基数提取项目关联的数据包ID值
	 */
	@Override
	public void beforeCallOperation(BeforeCallOperationEventArgs args) {
		List<ImportBillData> importBillDatas = args.getImportBillDatas();
		Object[] baseFetchCfgObjs = args.getDynamicObjects();
		// Both the import rows and the built objects are needed, since names come from one and IDs
		// are written to the other.
		if (importBillDatas == null || importBillDatas.isEmpty() || baseFetchCfgObjs == null || baseFetchCfgObjs.length == 0) {
			return;
		}
		
		// 锁定准备导入的基数提取项目名称，减少查询次数
		Map<Long, String> baseFetchCfgAndBaseFetchItemNameMap = new HashMap<>(16);
		// Maps import primary key to item name. Rows without a Long key or without the
		// hsbs_sinsbsfetchcfg section are left out.
		for (Iterator<ImportBillData> iterator = importBillDatas.iterator(); iterator.hasNext();) {
			ImportBillData importBillData = iterator.next();
			JSONObject data = importBillData.getData();
			Object pkId = importBillData.getPkId();
			if (data != null && pkId instanceof Long && data.getJSONObject("hsbs_sinsbsfetchcfg") != null) {
				JSONObject baseFetchCfgJson = data.getJSONObject("hsbs_sinsbsfetchcfg");
				baseFetchCfgAndBaseFetchItemNameMap.put((Long)pkId, baseFetchCfgJson
						.getString("basefetchitemname"));
			}
		}
		
		// 根据基数提取项目的名称批量查询实体信息
		Table<String, String, Object> baseFetchItemInfoTable = SInsurBaseFetchCfgService.getBaseFetchItemInfoByName(baseFetchCfgAndBaseFetchItemNameMap.values());
		
		for (Object baseFetchCfgObj : baseFetchCfgObjs) {
			if (!(baseFetchCfgObj instanceof DynamicObject)) {
				continue;
			}
			
			DynamicObject baseFetchCfgDy = (DynamicObject)baseFetchCfgObj;
			// The object's id is matched against the import primary key that the name was stored
			// under.
			String baseFetchItemName = baseFetchCfgAndBaseFetchItemNameMap.get(baseFetchCfgDy.getLong("id"));
			// 校验提取项目存在
			Object baseFetchItemIdObj = baseFetchItemInfoTable.get(baseFetchItemName, "id");
			// The ID is set only when the name resolved to a Long and the entity has a
			// basefetchitem property; otherwise the object is left unchanged.
			if (baseFetchItemIdObj instanceof Long && baseFetchCfgDy.getDataEntityType().getProperties().containsKey("basefetchitem")) {
				baseFetchCfgDy.set("basefetchitem", baseFetchItemIdObj);
			}
		}
	}

}
