/*
 * Validates imported pay-subject rows after they are parsed. Rows that carry a primary key are
 * loaded from hsbs_paysubject in a single batch query, and each row is then compared with its
 * stored record. A stored record with status "B" is rejected. So is any change to the create
 * organization, number, country, control strategy or cash integration. Each entry in the
 * payment-organization grid is checked against the row's cash-integration value, and the fields
 * that value does not allow are cleared in the JSON data. Every problem is written to the
 * ImportLog against a sheet row, and no exception is thrown.
 */
package kd.swc.hsbs.formplugin.web.basedata.paysubject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.common.enums.CashIntergrationEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬主体业务档案引入时业务校验器
 */
public class PaySubjectImportHrValidatorHandler extends AbstractValidateHandler {

    private static final Log logger = LogFactory.getLog(PaySubjectImportHrValidatorHandler.class);

    /**
     * Gives the AFTER order to the import framework, which uses it to place this handler among its
     * validators.
     */
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        logger.info("PaySubjectImportHrValidatorHandler validate");
        if(null != billDataList)
            logger.info("PaySubjectImportHrValidatorHandler billDataList :{}",billDataList.size());
        // With a null or empty list the method writes no row logs.
        if(CollectionUtils.isEmpty(billDataList)){
            return;
        }
        // Keys are converted through String.valueOf, so a number or a numeric string both parse.
        // This runs outside the per-row try, so a key that does not parse throws out of validate.
        List<Long> pkIds = billDataList.stream().filter(billData -> !Objects.isNull(billData.getPkId()))
                .map(billData -> Long.parseLong(String.valueOf(billData.getPkId()))).collect(Collectors.toList());
        Map<Long, DynamicObject> paySubjectMap = Maps.newHashMapWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(pkIds)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paysubject");
            DynamicObject[] dynamicObjects = helper.query(pkIds.toArray());
            // If the query returns the same id twice, the merge function keeps the later object.
            paySubjectMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(object -> object.getLong("id"), Function.identity(), (o1,o2)->o2));
        }
        for (ImportBillData billData : billDataList) {
            // A null result means there is no stored record for this key. The row is then treated
            // as new, the consistency checks are skipped, and only the cash-integration rules run.
            DynamicObject dynamicObject = paySubjectMap.get(billData.getPkId());
            try {
                // A missing entity node or a missing "$excelIndex" throws at this point. The catch
                // below turns that into the generic row error.
                JSONObject data = (JSONObject)billData.getData().get("hsbs_paysubject");
                // The row index locates header errors in the sheet. If it is missing, unboxing
                // throws and the catch below logs it and records a row error.
                int excelIndex = data.getInteger("$excelIndex");
                if(!SWCObjectUtils.isEmpty(dynamicObject)){
                    // This row is rejected with the cannot-update-submitted message. The continue
                    // skips all later checks and the clearing of fields.
                    if(SWCStringUtils.equals("B",dynamicObject.getString("status"))){
                        String errorMsg = ResManager.loadKDString("无法更新已提交的数据。",
                                "PaySubjectImportHrValidatorHandler_5","swc-hsbs-formplugin", new Object[0]);
                        importLog.writeRowLog(billData.getSheetName(),
                                billData.getStartIndex(),billData.getEndIndex(),excelIndex,errorMsg);
                        continue;
                    }
                    long createOrgId = dynamicObject.getLong("createorg.id");
                    JSONObject createorg = data.getJSONObject("createorg");
                    long billCreateOrgId = createorg.getLong("id");
                    String number = dynamicObject.getString("number");
                    String billNumber = data.getString("number");
                    long countryId = dynamicObject.getLong("country.id");
                    JSONObject country = data.getJSONObject("country");
                    long billcountryId = country.getLong("id");
                    // The stored combo value is passed through the ctrlstrategy property's
                    // getItemByName, and the stored cash-integration code through
                    // CashIntergrationEnum.getDesc. Both are then compared with the imported text
                    // as it was written in the sheet.
                    ComboProp strategy =  (ComboProp)EntityMetadataCache.getDataEntityType("hsbs_paysubject").getProperty("ctrlstrategy");
                    String ctrlStrategy = strategy.getItemByName(dynamicObject.getString("ctrlstrategy"));
                    String billCtrlStrategy = data.getString("ctrlstrategy");
                    String billCashintergration = data.getString("cashintergration");
                    String cashintergration = dynamicObject.getString("cashintergration");
                    // A mismatch in any one of the five fields writes a single error for the row
                    // and skips the entry checks. Only the first line of the condition is
                    // long-typed; the rest compare strings that may be null.
                    if(createOrgId != billCreateOrgId
                            || !SWCStringUtils.equals(number,billNumber)
                            || countryId != billcountryId
                            || !SWCStringUtils.equals(ctrlStrategy,billCtrlStrategy)
                            || !SWCStringUtils.equals(CashIntergrationEnum.getDesc(cashintergration),billCashintergration)){
                        logger.info("PaySubjectImportHrValidatorHandler billDataList errorMsg:{}=={};{}=={},{}=={},{}=={},{}=={}",
                                createOrgId,billCreateOrgId,number,billNumber,countryId,billcountryId,ctrlStrategy,billCtrlStrategy,cashintergration,billCashintergration);
                        String errorMsg = ResManager.loadKDString("创建组织、编码、国家/地区、对接出纳系统、控制策略不允许变更，需与被更新数据保持一致，请调整确认。",
                                "PaySubjectImportHrValidatorHandler_0","swc-hsbs-formplugin", new Object[0]);
                        importLog.writeRowLog(billData.getSheetName(),
                                billData.getStartIndex(),billData.getEndIndex(),excelIndex,errorMsg);
                        continue;
                    }
                }
                String cashintergration = data.getString("cashintergration");
                // An empty cash-integration string is stored as an explicit null. The local
                // variable keeps the empty value, and the entry rules below key off it.
                if(StringUtils.isEmpty(cashintergration)){
                    data.put("cashintergration",null);
                }
                JSONArray payOrgEnt = (JSONArray) data.get("payorgent");
                if(null != payOrgEnt && !payOrgEnt.isEmpty()){
                    // Each entry carries its own "$excelIndex", so errors land on the entry's
                    // sheet row and not on the header row. Errors do not stop the loop, so one
                    // entry can collect several messages.
                    for (int i = 0; i < payOrgEnt.size(); i++) {
                        JSONObject entJsonObject = payOrgEnt.getJSONObject(i);
                        Object agentpayorg = entJsonObject.get("agentpayorg");
                        int excelEntIndex = entJsonObject.getInteger("$excelIndex");
                        Object agentpayaccount = entJsonObject.get("agentpayaccount");
                        Object agentpaybank = entJsonObject.get("agentpaybank");
                        // With no cash integration, account and bank must both be present or both
                        // be absent, and the paying organization must be empty. For example, an
                        // entry with an account, no bank and an organization gets two errors. The
                        // organization is cleared in every case.
                        if(StringUtils.isEmpty(cashintergration)){
                            if(Objects.isNull(agentpayaccount) && !Objects.isNull(agentpaybank)
                                    || !Objects.isNull(agentpayaccount) && Objects.isNull(agentpaybank)){
                                String errorMsg = ResManager.loadKDString("当对接出纳系统为空时，付款账号及付款银行需同时维护，请确认。",
                                        "PaySubjectImportHrValidatorHandler_1","swc-hsbs-formplugin", new Object[0]);
                                importLog.writeRowLog(billData.getSheetName(),
                                        billData.getStartIndex(),billData.getEndIndex(),excelEntIndex,errorMsg);
                            }

                            if(!Objects.isNull(agentpayorg)){
                                String errorMsg = ResManager.loadKDString("当对接出纳系统为空时，可选维护付款账号、付款银行，无需维护付款资金组织，请确认。",
                                        "PaySubjectImportHrValidatorHandler_2","swc-hsbs-formplugin", new Object[0]);
                                importLog.writeRowLog(billData.getSheetName(),
                                        billData.getStartIndex(),billData.getEndIndex(),excelEntIndex,errorMsg);
                            }
                            entJsonObject.put("agentpayorg",null);
                        }

                        // When the value matches the KINGDEE description, the organization is
                        // required and account and bank must be empty, and both are then cleared.
                        // Any other non-empty value gets no entry checks.
                        if(SWCStringUtils.equals(cashintergration, CashIntergrationEnum.KINGDEE.getDesc())){
                            if(Objects.isNull(agentpayorg)) {
                                String errorMsg = ResManager.loadKDString("当对接出纳系统为金蝶云星瀚时，需填写“付款资金组织”，请确认。",
                                        "PaySubjectImportHrValidatorHandler_3","swc-hsbs-formplugin", new Object[0]);
                                importLog.writeRowLog(billData.getSheetName(),
                                        billData.getStartIndex(),billData.getEndIndex(),excelEntIndex,errorMsg);
                            }

                            if(!Objects.isNull(agentpayaccount) || !Objects.isNull(agentpaybank)){
                                String errorMsg = ResManager.loadKDString("当对接出纳系统为金蝶云星瀚时，需填写“付款资金组织”，无需维护付款账号、付款银行，请确认。",
                                        "PaySubjectImportHrValidatorHandler_4","swc-hsbs-formplugin", new Object[0]);
                                importLog.writeRowLog(billData.getSheetName(),
                                        billData.getStartIndex(),billData.getEndIndex(),excelEntIndex,errorMsg);
                            }
                            entJsonObject.put("agentpayaccount",null);
                            entJsonObject.put("agentpaybank",null);
                        }
                    }
                }
            }catch (Throwable e){
                logger.error(e);
                String errorMsg = ResManager.loadKDString("数据校验异常，请检查该行数据。",
                        "PaySubjectImportHrValidatorHandler_6","swc-hsbs-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(),
                        billData.getStartIndex(),billData.getEndIndex(),billData.getStartIndex(),errorMsg);
            }
        }
    }
}
