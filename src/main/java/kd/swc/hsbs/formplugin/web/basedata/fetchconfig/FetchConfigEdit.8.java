package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.FetchConditionEntryFieldEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

public class FetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Returns true when a message was shown. Rows using the IS_NULL or IS_NOT_NULL operators need
     * no value but still advance the counter, so reported row numbers match the 1-based grid rows.
     */
    private boolean checkConditionEntryMustImput(IFormView view, DynamicObjectCollection relationEntry){
        int index  = 1;

        List<String> errMsgList = new ArrayList<>(10);
        for (DynamicObject entryObj : relationEntry) {
            String compareType = entryObj.getString("comparetype");
            if(SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(), compareType)
                    || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(), compareType)){
                index++;
                continue;
            }

            Map<String, String> entryFieldMap = assembleEntryFieldMap(entryObj);

            String errMsg = checkIsNull(entryFieldMap, index++);
            if(SWCStringUtils.isNotEmpty(errMsg)){
                errMsgList.add(errMsg);
            }

        }

        if(!SWCListUtils.isEmpty(errMsgList)){
            StringBuilder msgSb = new StringBuilder();
            for (String msg: errMsgList) {
                if(msgSb.length() == 0){
                    msgSb.append(msg);
                } else {
                    // Each row's error goes on its own line.
                    msgSb.append("\r\n").append(msg);
                }
            }
            view.showTipNotification(msgSb.toString());
            return true;
        }

        return false;
    }

    /**
     * A LinkedHashMap keeps insertion order, so missing fields are always listed as condition,
     * value type, compare value.
     */
    private Map<String, String> assembleEntryFieldMap(DynamicObject entryObj) {
        LinkedHashMap<String, String> dataMap = new LinkedHashMap<>(16);
        dataMap.put("condition", entryObj.getString("condition"));
        dataMap.put("valuetype", entryObj.getString("valuetype"));
        dataMap.put("comparevalue", entryObj.getString("comparevalue"));
        return dataMap;
    }

    /**
     * Returns an empty string when all fields are filled. Otherwise the missing field names are
     * joined by a full-width comma. Example: row 3 missing value type and compare value gives one
     * message naming both.
     */
    private String checkIsNull(Map<String, String> entryFieldMap, int index) {
        StringBuilder errMsgSb = new StringBuilder();
        for (Map.Entry<String, String> entry : entryFieldMap.entrySet()){
            if(SWCStringUtils.isEmpty(entry.getValue())){
                if(errMsgSb.length() == 0){
                    errMsgSb.append(FetchConditionEntryFieldEnum.getDesc(entry.getKey()));
                } else {
                    errMsgSb.append('，').append(FetchConditionEntryFieldEnum.getDesc(entry.getKey()));
                }
            }
        }
        if(errMsgSb.length() > 0){
            return MessageFormat.format(ResManager.loadKDString("请填写关联信息第{0}行以下字段：{1}。", "FetchConfigEdit_49", "swc-hsbs-formplugin", new Object[0]), index, errMsgSb.toString());
        }
        return errMsgSb.toString();
    }


    /**
     * 组装各关系条件集合
     */
    private void assembleConditionTypeList(DynamicObjectCollection relationEntry, List<DynamicObject> personConditionList, List<DynamicObject> personFTConditionList,
                                           List<DynamicObject> taskConditionList, List<DynamicObject> taskFTConditionList, List<DynamicObject> allConditionList) {
        // Dimensionality is looked up by unique code for every fetch-item row, whatever its
        // condition. A blank dimensionality counts as "0", and duplicate codes keep the first
        // value.
        List<String> fetchItemList = relationEntry.stream()
                .filter(single -> SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), single.getString("valuetype")))
                .map(obj -> obj.getString("comparevalue")).collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] fetchItemObjs = fetchConfigHelper.selectFetchItemListByCode(fetchItemList);

        Map<String, String> fetchItemDimensionMap = new HashMap<>(16);
        if (fetchItemObjs != null && fetchItemObjs.length > 0){
            fetchItemDimensionMap = Arrays.stream(fetchItemObjs).collect(Collectors.toMap(key -> key.getString("fetchitem.uniquecode"),
                    value -> SWCStringUtils.isEmpty(value.getString("fetchconfig.dimensionality")) ? "0" : value.getString("fetchconfig.dimensionality"), (v1, v2) -> v1));
        }

        for (DynamicObject single : relationEntry) {
            String valueType = single.getString("valuetype");
            String condition = single.getString("condition");
            //非等于规则，排除
            if(!SWCStringUtils.equals(condition, RuleOperatorEnum.EQUAL.getValue())){
                continue;
            }

            if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(),valueType)){
                // 人员属性是个人维度
                personConditionList.add(single);
                continue;
            }

            if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(),valueType)){
                String itemCode = single.getString("comparevalue");
                // "0" means person dimension and "1" means task dimension. Codes missing from the
                // map, or with any other value, go into neither list.
                if(SWCStringUtils.equals("0", fetchItemDimensionMap.get(itemCode))){
                    personFTConditionList.add(single);
                } else if(SWCStringUtils.equals("1", fetchItemDimensionMap.get(itemCode))){
                    taskFTConditionList.add(single);
                }
                continue;
            }

            if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_TASK.getCode(), valueType)){
                taskConditionList.add(single);
            }
        }

        // This appends rather than replaces, in a fixed order: person, person fetch-item, task,
        // task fetch-item.
        allConditionList.addAll(personConditionList);
        allConditionList.addAll(personFTConditionList);
        allConditionList.addAll(taskConditionList);
        allConditionList.addAll(taskFTConditionList);
    }

    private boolean checkFetchItemUsed(IFormView view, List<Long> fetchItemIds, long configId) {
        FetchItemCheckResultVo fetchItemCheckResultVo = FetchConfigHelper.checkBatchFetchItemEnableByIds(fetchItemIds, configId);
        // Result "3" means some fetch items are already in use. The message lists them.
        if (SWCStringUtils.equals("3", fetchItemCheckResultVo.getResult())) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("存在以下取数项目已经被使用：{0}，请确认后重试。", "FetchConfigEdit_75", "swc-hsbs-formplugin", new Object[0]),
                    fetchItemCheckResultVo.getFetchItemList()));
            return true;
        }
        return false;
    }

    /**
     * 检查取数配置之间的循环依赖
     */
    private boolean checkFetchItemCycle(IFormView view, List<String> relationItemCodeList, long configId) {
        FetchItemCheckResultVo result = FetchConfigHelper.checkFetchConfigItemCycle(configId, relationItemCodeList);
        if (SWCStringUtils.equals("1", result.getResult())) {
            String fetchItemStr = assembleFetchItemStr(result.getFetchItemList());
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("取数配置{0}存在循环依赖，请检查取数配置，并修改。", "FetchConfigEdit_42", "swc-hsbs-formplugin", new Object[0]), fetchItemStr));
            return true;
        }
        if (SWCStringUtils.equals("2", result.getResult())) {
            view.showConfirm(ResManager.loadKDString("取数项目依赖层次将超过5层，可能增大计算框架复杂度以及计算性能损耗，确认继续？", "FetchConfigEdit_43", "swc-hsbs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("fetch_too_many_notify", this));
            return true;
        }
        return false;
    }

    /**
     * Returns true after showing the first error. Ids of rows checked before that point stay in
     * fetchItemIds, so the list is only complete when this returns false.
     */
    private boolean checkFetchFieldEntry(IFormView view, DynamicObjectCollection calItemMatchEntry, DynamicObjectCollection relationEntry, List<Long> fetchItemIds){
        boolean flag = false;
        String message = "";
        for(DynamicObject dynamicObject : calItemMatchEntry){
            for(DynamicObject relationObject : relationEntry){
                long fetchItem = dynamicObject.getLong("fetchitem.id");
                String filterFetchItem = relationObject.getString("comparevalue");
                // A fetch-item relation row whose compare value parses to this row's fetch item id
                // is a self-reference. A non-numeric compare value makes parseLong throw.
                if(StringUtils.equals(relationObject.getString("comparevaluetype"), ConditionValueTypeEnum.TYPE_FTITEM.getCode())
                        && SWCStringUtils.isNotEmpty(filterFetchItem) && fetchItem == Long.parseLong((filterFetchItem))){
                    message = dynamicObject.getString("comparevaluetext");
                    flag = true;
                    break;
                }
            }
            if(flag){
                view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("取数项目:{0}，循环依赖的数据不能进行保存。", "FetchConfigEdit_33", "swc-hsbs-formplugin", new Object[0]), message));
                return true;
            }
            fetchItemIds.add(dynamicObject.getLong("fetchitem.id"));
            String srcType = dynamicObject.getString("srctype");
            // srctype "1" needs both source entity and source field. srctype "2" needs a source
            // enum.
            if (StringUtils.equals(srcType, "1")){
                String srcEntity = dynamicObject.getString("srcentity");
                String srcFieldNum = dynamicObject.getString("srcfieldnum");
                if (StringUtils.isBlank(srcEntity) || StringUtils.isBlank(srcFieldNum)) {
                    message = dynamicObject.getString("fetchitem.name");
                    view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("取数项目:{0}，请填写值来源实体和值来源字段。", "FetchConfigEdit_30", "swc-hsbs-formplugin", new Object[0]), message));
                    return true;
                }
            }
            if (StringUtils.equals(srcType, "2")){
                String srcenum = dynamicObject.getString("srcenum");
                if (StringUtils.isBlank(srcenum)) {
                    message = dynamicObject.getString("fetchitem.name");
                    view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("取数项目:{0}，请填写“值来源枚举”。", "FetchConfigEdit_29", "swc-hsbs-formplugin", new Object[0]), message));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查取数项目是否被引用
     */
    private boolean checkFetchItemConfigList() {
        // 取数配置ID
        List<Long> fetchConfigIds = new ArrayList<>();
        // The three reference checks are concatenated. Any non-empty text asks for confirmation
        // under key "checkFetchItemQuoteDisable".
        long id = getModel().getDataEntity().getLong("id");
        fetchConfigIds.add(id);
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        // 取数项目ID
        DynamicObject[] fetchItems =fetchConfigHelper.selectFetchItemList(fetchConfigIds);
        List<Long> fetchItemList =
                Arrays.stream(fetchItems).map(param -> param.getLong("fetchitem.id")).collect(Collectors.toList());
        String message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
        message += fetchConfigHelper.checkCustFetchConfigQuote(fetchItemList);
        message += fetchConfigHelper.checkResultFetchConfigQuote(fetchItemList);
        if (SWCStringUtils.isNotEmpty(message)) {
            getView().showConfirm(ResManager.loadKDString("存在取数项目被其他配置关联，如果禁用会影响计算取数，确认继续？", "FetchConfigEdit_37", "swc-hsbs-formplugin", new Object[0]), message,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("checkFetchItemQuoteDisable", this));
            return true;
        }
        return false;
    }

    /**
     * 检查取维度，取值来源是否被引用,取数配置是否是个当前配置 true是
     */
    private boolean checkChangeCalOrDimensionality() {
        String enable = getModel().getDataEntity().getString("enable");
        if(!SWCStringUtils.equals("1",enable)){
            return false;
        }
        // 取数配置，是否是过程取数
        String calculationFetch = getModel().getDataEntity().getString("calculationfetch");
        // 维度
        String dimensionality = getModel().getDataEntity().getString("dimensionality");
        // 取数配置ID
        List<Long> ids = new ArrayList<>();
        long id = getModel().getDataEntity().getLong("id");
        ids.add(id);
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] fetchConfigObjs = fetchConfigHelper.selectFetchConfigList(ids);
        // A non-null result is expected to hold the stored record at index 0.
        if (fetchConfigObjs == null) {
            return false;
        }
        DynamicObject[] fetchItems =fetchConfigHelper.selectFetchItemList(ids);
        List<Long> fetchItemList =
                Arrays.stream(fetchItems).map(param -> param.getLong("fetchitem.id")).collect(Collectors.toList());
        String oldCalculationfetch = fetchConfigObjs[0].getString("calculationfetch");
        String message = "";
        boolean flag = true;
        // Leaving "true" only needs the first reference check. Any other change runs all three,
        // and the flag is cleared so the dimensionality step below does not repeat them.
        if (!SWCStringUtils.equals(calculationFetch, oldCalculationfetch)) {
            if (SWCStringUtils.equals("true", oldCalculationfetch)) {
                message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
            } else {
                message = selectFetchCOnfigQuote(message, fetchConfigHelper, fetchItemList, flag);
                flag = false;
            }
        }
        String oldDimensionality = fetchConfigObjs[0].getString("dimensionality");
        // This only matters when dimensionality moves away from "1". If the three checks already
        // ran, the message passes through unchanged.
        if (!SWCStringUtils.equals(dimensionality, fetchConfigObjs[0].getString("dimensionality"))
                && SWCStringUtils.equals("1", oldDimensionality)) {
            message = selectFetchCOnfigQuote(message, fetchConfigHelper, fetchItemList, flag);
        }

        if (SWCStringUtils.isNotEmpty(message)) {
            getView().showConfirm(ResManager.loadKDString("对取数维度、计算中取数、取数字段的调整，会影响存在关联关系的其他配置，请调整后重试。", "FetchConfigEdit_36", "swc-hsbs-formplugin", new Object[0]), message,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("checkFetchItemQuote", this));
            return true;
        }
        return false;
    }

    /**
     * When flag is false, the incoming message is returned as is. When true, it is replaced by the
     * three reference checks joined in order.
     */
    private String selectFetchCOnfigQuote(String message, FetchConfigHelper fetchConfigHelper, List<Long> fetchItemList,
                                boolean flag) {
        if (flag) {
            message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
            message += fetchConfigHelper.checkCustFetchConfigQuote(fetchItemList);
            message += fetchConfigHelper.checkResultFetchConfigQuote(fetchItemList);
        }
        return message;
    }

    /**
     * Example: ["A", "B"] gives "【A】【B】". A null or empty list gives "".
     */
    private String assembleFetchItemStr(List<String> fetchItemList) {
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(fetchItemList)) {
            fetchItemList.stream().forEach(item -> sb.append("【").append(item).append("】"));
        }
        return sb.toString();
    }

    /**
     * The first event for a given field and row sets a page-cache flag and writes the value back.
     * The next event for that pair finds the flag and clears it instead, so a write-back never
     * triggers a second write-back. Example: seq "3" gives row index 2 and cache key
     * "fetchitem_filterCheck_2".
     */
    private void setFetchItemDataStatus(PropertyChangedArgs args, String fieldMark) {
        // seq is 1-based, so subtract one to get the model row index. Only the first change set is
        // used. A blank or non-numeric seq makes parseInt throw.
        final int seq =
                Integer.parseInt(args.getChangeSet()[0].getDataEntity().getString("seq")) - 1;
        String filterCheck = getView().getPageCache().get(fieldMark + "_filterCheck_" + seq);
        if ( !SWCStringUtils.equals(filterCheck, "1")) {
            getView().getPageCache().put(fieldMark + "_filterCheck_" + seq, "1");
            // The write is bracketed by beginInit/endInit, and the two calls must stay paired. For
            // "fetchitem" the new value is written again; for any other field the old value is
            // restored.
            getModel().beginInit();
            if (StringUtils.equals(fieldMark, "fetchitem")){
                getModel().setValue(fieldMark, args.getChangeSet()[0].getNewValue(),
                        seq);
            }else {
                getModel().setValue(fieldMark, args.getChangeSet()[0].getOldValue(),
                        seq);
            }
            getModel().endInit();
        } else {
            getView().getPageCache().put(fieldMark + "_filterCheck_" + seq, null);
        }
    }

}
