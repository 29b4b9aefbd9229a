/*
 * Checks imported rows that link insurance items to salary items. validate makes two passes over
 * the bills. The first collects insurance item, salary item and org numbers from every entry.
 * Three bulk queries then load the matching records, which are keyed by number. The second pass
 * checks each entry against those maps and writes at most one error per entry from its own checks
 * to the import log. When all checks pass, it puts the insurance item id into the entry. Per-org
 * sets of usable salary item ids are queried on first need and cached for the rest of the call.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 社保关联项目 导入逻辑校验
 */
public class InsuranMappingItemValidateHandle extends AbstractValidateHandler {
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // The import core uses this ValidatorOrderEnum value to place this handler among its
        // validators.
        return ValidatorOrderEnum.AFTER;
    }

    // 获取薪酬项目过滤条件
    private QFilter getItemFilter(List<String> salaryitemnumbers) {
        // Each and() narrows the same filter, so a salary item must meet every condition: the
        // given type id, a "num" or "amount" storage type, a number in the list, status "C" and
        // enable "1".
        QFilter filter = new QFilter("salaryitemtype.id", QCP.equals, 1393357138549742592L);
        filter.and("datatype.storagetype", QCP.in, Arrays.asList("num", "amount"));
        filter.and("number", QCP.in, salaryitemnumbers);
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, "1");
        // 权限过滤
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "/UHLXNRR9KPZ",
            "hsbs_insurproscheme", "salaryitem", "4730fc9f000003ae");
        // When the permission helper returns no rule, no permission condition is added.
        if (dataRuleForBdProp != null) {
            filter.and(dataRuleForBdProp);
        }
        return filter;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // 获取导入数据里的险种项目编号、薪酬项目编号、组织编号
        List<String> insuranceitemnumbers = new ArrayList<>(10);
        List<String> salaryitemnumbers = new ArrayList<>(10);
        Set<String> orgNumbers = new HashSet<>(16);
        // This pass only gathers numbers, so each entity is queried once for the whole batch
        // rather than once per row; the lists can hold repeats.
        for (ImportBillData billData : list) {
            JSONObject data = billData.getData().getJSONObject("hsbs_insurproscheme");
            JSONArray entityentity = data.getJSONArray("entityentity");
            // Bills without an "entityentity" array contribute no numbers.
            if (entityentity != null) {
                for (int i = 0; i < entityentity.size(); i++) {
                    JSONObject entryData = entityentity.getJSONObject(i);
                    String insuranceitemnumber = entryData.getString("insuranceitemnumber");
                    if (SWCStringUtils.isNotEmpty(insuranceitemnumber)) {
                        insuranceitemnumbers.add(insuranceitemnumber);
                    }
                    JSONObject salaryitem = entryData.getJSONObject("salaryitem");
                    String salaryitemNumber = salaryitem == null ? null : salaryitem.getString("number");
                    if (SWCStringUtils.isNotEmpty(salaryitemNumber)) {
                        salaryitemnumbers.add(salaryitemNumber);
                    }
                    // The org number is read from the bill header, so it is the same for every
                    // entry of a bill and is only collected when the bill has at least one entry.
                    JSONObject orgData = data.getJSONObject("org");
                    String orgNumber = orgData == null ? null : orgData.getString("number");
                    if (SWCStringUtils.isNotEmpty(orgNumber)) {
                        orgNumbers.add(orgNumber);
                    }
                }
            }
        }
        // 根据险种编号集合查询险种项目集合
        SWCDataServiceHelper insuranceItemhelper = new SWCDataServiceHelper("sitbs_insuranceitem");
        // Only insurance items with status "C" and enable "1" are loaded, the same two conditions
        // getItemFilter puts on salary items.
        QFilter insuranceItemfilter = new QFilter("number", QCP.in, insuranceitemnumbers);
        insuranceItemfilter.and("status", QCP.equals, "C");
        insuranceItemfilter.and("enable", QCP.equals, "1");
        DynamicObjectCollection insuranceitems =
            insuranceItemhelper.queryOriginalCollection("id,number,datatype.storagetype,country.number",
                insuranceItemfilter.toArray());
        // The merge function keeps the first record when a number repeats, so toMap does not throw
        // on duplicates.
        Map<String, DynamicObject> insuranceitemMap =
            insuranceitems.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o, (v1, v2) -> v1));
        // 根据薪酬项目编号集合查询薪酬项目集合，过滤条件
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection salaryItems =
                salaryItemHelper.queryOriginalCollection("id,number,datatype.storagetype,areatype,country.number", getItemFilter(salaryitemnumbers).toArray());
        // 根据组织编号集合查询组织
        SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("bos_org");
        // Orgs are matched by number only, with no status condition.
        DynamicObjectCollection orgs = orgHelper.queryOriginalCollection("id,number",
               new QFilter("number", QCP.in, orgNumbers).toArray());
        // 用于保存组织编号对应的有权限的薪酬项目的id集合
        Map<String, Set<Long>> orgSalaryItemMap = new HashMap<>(16);

        Map<String, DynamicObject> salaryitemMap =
                salaryItems.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o, (v1, v2) -> v1));
        Map<String, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o, (v1, v2) -> v1));

        // In this pass, country and org numbers come from the bill header and apply to every entry
        // of that bill.
        for (ImportBillData billData : list) {
            JSONObject data = billData.getData().getJSONObject("hsbs_insurproscheme");
            JSONObject country = data.getJSONObject("country");
            String countryNumber = country == null ? null : country.getString("number");
            JSONObject org = data.getJSONObject("org");
            String orgNumber = org == null ? null : org.getString("number");
            JSONArray entityentity = data.getJSONArray("entityentity");
            // The set is rebuilt for each bill, so the duplicate check compares entries within one
            // bill only. For example, two entries with salary item "S1" in one bill make the
            // second fail, while "S1" in two different bills passes.
            Set<String> existSalaryNumbers = new HashSet<>(16);
            if (entityentity != null) {
                for (int i = 0; i < entityentity.size(); i++) {
                    JSONObject entryData = entityentity.getJSONObject(i);
                    // errMap holds the errors already logged for this bill's sheet, keyed by Excel
                    // row index; it is null when the sheet has none yet.
                    ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importLog.getRowErrors();
                    ConcurrentHashMap<Integer, ImportRowErrorLog> errMap = rowErrors.get(billData.getSheetName());

                    JSONObject salaryitem = entryData.getJSONObject("salaryitem");
                    String salaryitemNumber = null;
                    if (salaryitem != null) {
                        salaryitemNumber = salaryitem.getString("number");
                    }
                    // 校验薪酬项目
                    if (!SWCStringUtils.isEmpty(salaryitemNumber)) {
                        DynamicObject salaryItem = salaryitemMap.get(salaryitemNumber);
                        // A number missing from the map either does not exist or failed a
                        // getItemFilter condition.
                        if (salaryItem == null) {
                            // 该行尚无错误记录时才写入
                            if (errMap == null || errMap.get(entryData.getInteger("$excelIndex")) == null) {
                                String errorMsg =
                                        ResManager.loadKDString("薪酬项目不存在。可能的原因有：1.无已审核、可用的薪酬项目；2.薪酬项目类别非“社会保险扣减”；3.薪酬项目数据类型不为金额或数值类型。", "InsuranMappingItemValidateHandle_0", "swc-hsbs-formplugin");
                                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), entryData.getInteger("$excelIndex"), errorMsg);
                            }
                            // The entry is skipped whether or not a message was logged.
                            continue;
                        }
                        // Set.add returns false for a number already seen in this bill, which
                        // marks the repeat. The first occurrence passes, and numbers rejected by
                        // the checks above are never added.
                        if (!existSalaryNumbers.add(salaryitemNumber)) {
                            String errorMsg =
                                    ResManager.loadKDString("{0}：薪酬项目重复，请调整。", "InsuranMappingItemValidateHandle_1", "swc-hsbs-formplugin", new Object[]{salaryitemNumber});
                            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), entryData.getInteger("$excelIndex"), errorMsg);
                            continue;
                        }

                        Set<Long> canUseItems = orgSalaryItemMap.get(orgNumber);
                        DynamicObject orgObj = orgMap.get(orgNumber);
                        // If the bill has no org, or its number matched no org, the entry is
                        // skipped without an error. The remaining checks and the insurance item
                        // assignment do not run.
                        if (orgObj == null) {
                            continue;
                        }
                        // The usable ids are queried once per org number and reused for later
                        // entries and bills in this call.
                        if (canUseItems == null) {
                            //  查询当前组织 有权限的薪酬项目
                            QFilter salaryItemFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgObj.getLong("id"));
                            DynamicObjectCollection canUseItemObjs = salaryItemHelper.queryOriginalCollection("id", salaryItemFilter.toArray());
                            canUseItems = canUseItemObjs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                            orgSalaryItemMap.put(orgNumber, canUseItems);
                        }
                        long salaryItemId = salaryItem.getLong("id");
                        // The salary item must be among the ids the base-data filter returns for
                        // this org.
                        if (!canUseItems.contains(salaryItemId)) {
                            String errorMsg =
                                    ResManager.loadKDString("薪酬项目不在当前算发薪管理组织范围内。", "InsuranMappingItemValidateHandle_6", "swc-hsbs-formplugin", new Object[]{salaryitemNumber});
                            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), entryData.getInteger("$excelIndex"), errorMsg);
                            continue;
                        }

                        String areatype = salaryItem.getString("areatype");
                        // Only areatype "2" requires the salary item's country to equal the bill's
                        // country; other area types skip this check.
                        if (SWCStringUtils.equals(areatype, "2")) {
                            String salaryItemCountryNumber = salaryItem.getString("country.number");
                            if (!SWCStringUtils.equals(salaryItemCountryNumber, countryNumber)) {
                                String errorMsg =
                                        ResManager.loadKDString("薪酬项目的国家地区类型不为通用或指定时，不在维护的国家地区内。国家地区不在用户权限范围内。", "InsuranMappingItemValidateHandle_2", "swc-hsbs-formplugin",
                                                new Object[]{salaryitemNumber});
                                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), entryData.getInteger("$excelIndex"), errorMsg);
                                continue;
                            }
                        }

                        String insuranceitemnumber = entryData.getString("insuranceitemnumber");
                        // With no insurance item number, the entry passes without an
                        // "insuranceitem" value being set.
                        if (SWCStringUtils.isNotEmpty(insuranceitemnumber)) {
                            DynamicObject insuranceitem = insuranceitemMap.get(insuranceitemnumber);
                            if (insuranceitem == null) {
                                String errorMsg =
                                        ResManager.loadKDString("不存在已审核且可用的险种项目。", "InsuranMappingItemValidateHandle_3", "swc-hsbs-formplugin", new Object[]{salaryitemNumber});
                                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), entryData.getInteger("$excelIndex"), errorMsg);
                                continue;
                            }
                            // Storage types must match; for example, an "amount" insurance item
                            // paired with a "num" salary item fails.
                            if (!SWCStringUtils.equals(insuranceitem.getString("datatype.storagetype"), salaryItem.getString("datatype.storagetype"))) {
                                String errorMsg =
                                        ResManager.loadKDString("险种项目的数据类型与薪酬项目的数据类型不同，需保持一致。", "InsuranMappingItemValidateHandle_4", "swc-hsbs-formplugin", new Object[]{salaryitemNumber});
                                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), entryData.getInteger("$excelIndex"), errorMsg);
                                continue;
                            }
                            // The insurance item's country number must equal the bill header's
                            // country number; a bill with no country fails unless the item's
                            // country number is also empty.
                            if (!SWCStringUtils.equals(insuranceitem.getString("country.number"), countryNumber)) {
                                String errorMsg =
                                        ResManager.loadKDString("险种项目的国家地区不在维护的国家地区内，或国家地区不在用户权限范围内。", "InsuranMappingItemValidateHandle_5", "swc-hsbs-formplugin", new Object[]{salaryitemNumber});
                                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), entryData.getInteger("$excelIndex"), errorMsg);
                                continue;
                            }
                            // 数据校验没问题，开始赋值
                            entryData.put("insuranceitem", insuranceitem.getLong("id"));
                        }
                    }
                }
            }
        }

    }
}
