package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.enums.ConditionLogicTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Edit form plugin for fetch configuration. It validates fetch fields, relation rows and the
 * condition expression, and reports problems as tip notifications.
 */
public class FetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    private void assembleFetchAndSpItemIdList(DynamicObjectCollection fetchEntry,
        DynamicObjectCollection relationEntity, List<String> fetchItemIdList, List<String> spItemIdList) {

        // Appends to the caller's lists without clearing them. fetchEntry may be empty, while
        // relationEntity is iterated directly.
        if (!SWCListUtils.isEmpty(fetchEntry)){
            // Rows without a fetch item are skipped. The item's uniquecode is collected, not its
            // id.
            List<String> collect =
                (List) fetchEntry.stream().filter(value -> value.getDynamicObject("fetchitem") != null)
                    .map(field -> field.getDynamicObject("fetchitem").getString("uniquecode"))
                    .collect(Collectors.toList());
            if (!SWCListUtils.isEmpty(collect)){
                fetchItemIdList.addAll(collect);
            }
        }

        for (DynamicObject dynamicObject : relationEntity) {
            String valueType = dynamicObject.getString("valuetype");
            String filtervalue = dynamicObject.getString("comparevalue");
            // comparevalue is added whole here, without the ";" split done in
            // checkFetchItemConfig.
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(),valueType) && SWCStringUtils.isNotEmpty(filtervalue)){
                fetchItemIdList.add(filtervalue);
            }
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(),valueType) && SWCStringUtils.isNotEmpty(filtervalue)){
                spItemIdList.add(filtervalue);
            }
        }

    }

    /**
     * 检查当前取数参数的地域类型和国家是否可操作
     */
    private boolean checkAreaTypeAndCountryMatch (DynamicObject newValue, List<DynamicObject> fetchItemDyObjList) {
        // newValue is compared by id with each item's country. Returns false at the first failing
        // item. An empty list, or items whose area type is not "2", pass.
        String newAreaType = this.getModel().getDataEntity().getString("areatype");

        for (DynamicObject dyObj : fetchItemDyObjList) {
            String itemAreaType = dyObj.getString("areatype");
            long itemCountryId = dyObj.getLong("country.id");

            // 判断地域类型是否一致
            // 取数参数地域类型为“1”时，取数项目地域类型不能为“2”
            // 否则地域类型为“2”的取数项目，其国家必须与当前国家一致
            if (SWCStringUtils.equals("1", newAreaType)) {
                if(SWCStringUtils.equals("2",itemAreaType)){
                    return false;
                }
            } else {
                if (SWCStringUtils.equals("2",itemAreaType)){
                    // With no country chosen, any item of area type "2" fails.
                    if (newValue == null){
                        return false;
                    }
                    long newItemCountryId = newValue.getLong("id");
                    if (itemCountryId != newItemCountryId) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 因地域类型的改变而改变界面需要的数据
     */
    private void changeAreaTypeData(){
        String selectType = (String)this.getModel().getValue("areatype");
        FieldEdit control = (FieldEdit) this.getControl("country");
        boolean flag = SWCStringUtils.equals(selectType, "1");
        // Fetch fields are cleared only for area type "1". That type also hides country and makes
        // it optional.
        if (flag){
            // 清空取数字段
            this.clearFetchField();
        }
        this.getView().setVisible(!flag, "country");
        control.setMustInput(!flag);
        // Country is cleared on every area type change. The write is wrapped in beginInit/endInit,
        // and the control is then refreshed explicitly.
        this.getModel().beginInit();
        this.getView().getModel().setValue("country", null);
        this.getModel().endInit();
        this.getView().updateView("country");
    }

    /**
     * 取数项目配置检查
     */
    private boolean checkFetchItemConfig(String opType){
        // Returns true when a check fails, after its message has been shown. It stops at the first
        // failure.
        final IFormView view = this.getView();
        final DynamicObjectCollection calItemMatchEntry = getModel().getEntryEntity("fetchfieldentry");
        if(CollectionUtils.isEmpty(calItemMatchEntry)){
            final String errMsg = ResManager.loadKDString("取数字段不能为空，至少需要一条数据。", "FetchConfigEdit_31",
                    "swc-hsbs-formplugin", new Object[0]);
            view.showTipNotification(errMsg);
            return true;
        }

        final DynamicObjectCollection relationEntry = this.getModel().getEntryEntity("relationentity");
        if(CollectionUtils.isEmpty(relationEntry)){
            final String errMsg = ResManager.loadKDString("请填写“关联信息”。", "FetchConfigEdit_74",
                    "swc-hsbs-formplugin", new Object[0]);
            view.showTipNotification(errMsg);
            return true;
        }

        // 取数字段分录检查，并校验取数项目是否已被引用
        List<Long> fetchItemIds = new ArrayList<>(10);

        // checkFetchFieldEntry fills fetchItemIds, so it must run before checkFetchItemUsed.
        if (this.checkFetchFieldEntry(view, calItemMatchEntry, relationEntry, fetchItemIds)) {
            return true;
        }

        long configId = this.getModel().getDataEntity().getLong("id");
        if(this.checkFetchItemUsed(view, fetchItemIds, configId)){
            return true;
        }

        //校验取数项目互相引用（成环）
        List<String> relationItemCodeList = new ArrayList<>(10);
        for (DynamicObject param : relationEntry) {
            if(StringUtils.equals(param.getString("valuetype"),ConditionValueTypeEnum.TYPE_FTITEM.getCode())){
                String fetchItemCode = param.getString("comparevalue");
                if(SWCStringUtils.isEmpty(fetchItemCode)){
                    continue;
                }
                // One comparevalue may hold several fetch item codes separated by ";".
                if(fetchItemCode.contains(";")){
                    String[] itemsArr = fetchItemCode.split(";");
                    Collections.addAll(relationItemCodeList,itemsArr);
                }else{
                    relationItemCodeList.add(fetchItemCode);
                }
            }
        }

        String enable = this.getModel().getDataEntity().getString("enable");
        // The cycle check runs only when enabling, or when saving a config whose enable is "1". A
        // config saved while not enabled skips it.
        boolean enableFlag = SWCStringUtils.equals(opType, "enable")
            || (SWCStringUtils.equals(opType, "save") && SWCStringUtils.equals("1", enable));
        if (enableFlag && !CollectionUtils.isEmpty(relationItemCodeList)){
            boolean itemCycle = this.checkFetchItemCycle(view, relationItemCodeList, configId);
            if(itemCycle){
                return true;
            }
        }

        boolean quoteStatus = this.checkChangeCalOrDimensionality();
        if(quoteStatus){
            return quoteStatus;
        }
        return false;
    }

    /**
     * 格式化条件表达式：在括号及字符“T”前、右括号后补充空格
     */
    private void formatConditionLogicCode(){
        String conditionLogicText = this.getModel().getDataEntity().getString("conditionlogictext").trim();
        StringBuilder sb = new StringBuilder();
        char[] chars = conditionLogicText.toCharArray();

        // Example: "(1 AND 2)OR 3" becomes "(1 AND 2 ) OR 3". The first character is never
        // prefixed, and no space is added after "(".
        int i = 0;
        while(i < chars.length){
            boolean check = chars[i] == '(' || chars[i] == ')' || chars[i] == 'T';
            if(i == 0){
                sb.append(chars[i]);
            } else {
                if (check && chars[i-1] != ' '){
                    sb.append(' ').append(chars[i]);
                } else{
                    sb.append(chars[i]);
                }
                // No space is appended after the last character.
                if (i != chars.length-1 && chars[i] == ')' && chars[i+1] != ' '){
                    sb.append(' ');
                }
            }
            i++;
        }
        conditionLogicText = sb.toString();
        this.getModel().setValue("conditionlogictext", conditionLogicText);
    }


    /**
     * 条件表达式合法性校验
     */
    private boolean checkConditionEntry(DynamicObjectCollection relationEntry, IFormView view, String dimensionality){
        // 维度为“0”时关联信息不能为空
        if (SWCListUtils.isEmpty(relationEntry) && SWCStringUtils.equals("0", dimensionality)){
            view.showTipNotification(ResManager.loadKDString(
                    "关联信息中至少需要一个人员参数或者人员维度的取数项目，且判断条件必须为“等于”。", "FetchConfigEdit_46",
                    "swc-hsbs-formplugin", new Object[0]));
            return true;
        }

        // When the entry is empty and dimensionality is not "0", checking goes on here with the
        // empty entry.
        if (checkConditionEntryMustImput(view, relationEntry)){
            return true;
        }

        // The expression text is validated only for condition logic type "3".
        String conditionLogicType = this.getModel().getDataEntity().getString("conditionlogictype");
        if (SWCStringUtils.equals("3", conditionLogicType)
                && checkConditionLogic(view, relationEntry)){
            return true;
        }
        return false;
    }

    /**
     * 条件表达式校验
     */
    private boolean checkConditionLogic(IFormView view, DynamicObjectCollection relationEntry) {
        // Tokens are matched against these numbers exactly, except in the presence check in
        // checkHasNoExistNumber.
        List<String> conditionNumberList = relationEntry.stream().map(single -> single.getString("conditionnumber")).collect(Collectors.toList());
        String conditionLogicText = this.getModel().getDataEntity().getString("conditionlogictext");
        // 条件表达式不能为空
        if (SWCStringUtils.isEmpty(conditionLogicText)){
            String errMsg = ResManager.loadKDString("请填写条件表达式。", "FetchConfigEdit_51", "swc-hsbs-formplugin", new Object[0]);
            view.showTipNotification(errMsg);
            return true;
        }

        // 依次校验：非法关键词及分录编码、括号匹配、首尾关键词、相邻词条及括号位置
        if (!checkHasNoExistNumber(view, conditionLogicText, conditionNumberList)
                || !checkBacketValid(view, conditionLogicText, conditionNumberList)
                || !checkKeyWordStartOrEnd(view, conditionLogicText)
                || !checkMultiKeyWordNeighbor(view, conditionLogicText, conditionNumberList)){
            // The four checks return true when valid, the reverse of this method, and each shows
            // its own message. Order matters: checkHasNoExistNumber rejects an empty token list,
            // and the later checks read the first and last token without a size check.
            return true;
        }
        return false;
    }

    /**
     *  条件表达式中任意两个关键字之间必须有条件编码
     */
    private boolean checkMultiKeyWordNeighbor(IFormView view, String conditionLogicText, List<String> conditionNumberList) {
        List<String> splitStrList = Arrays.asList("\\(", "\\)", " " );
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        List<String> wordList = Arrays.asList(ConditionLogicTypeEnum.AND.getDesc(),ConditionLogicTypeEnum.OR.getDesc());

        // Brackets are not tokens here, so "1 AND (OR 2)" still counts as two adjacent keywords.
        for (int i = 0; i < keyWordList.size() -1 ; i ++){
            // 词条之间有无词条验证
            boolean wordFlag = wordList.contains(keyWordList.get(i)) && wordList.contains(keyWordList.get(i + 1));
            if (wordFlag) {
                view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，连接关键词之间没有条件编码。",
                        "FetchConfigEdit_54", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }

            // 条件编码之间是否有关键字连接
            if (conditionNumberList.contains(keyWordList.get(i)) && conditionNumberList.contains(keyWordList.get(i + 1))) {
                view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，条件编码之间没有连接关键词。",
                        "FetchConfigEdit_55", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }
        }

        // 按空格切分后校验首尾括号位置
        keyWordList = splitKeyWordList(Collections.singletonList(" "), conditionLogicText);
        boolean bracketFlag = SWCStringUtils.equals(keyWordList.get(0), ")") || SWCStringUtils.equals(keyWordList.get(keyWordList.size() - 1), "(");
        if (bracketFlag) {
            view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，括号位置有误。",
                    "FetchConfigEdit_56", "swc-hsbs-formplugin", new Object[0]));
            return false;
        }

        // 词条与括号位置验证
        for (int j = 0; j < keyWordList.size() -1 ; j ++){
            boolean bracketFlag1 = SWCStringUtils.equals(keyWordList.get(j), "(") && SWCStringUtils.equals(keyWordList.get(j + 1), ")");
            boolean bracketFlag2 = SWCStringUtils.equals(keyWordList.get(j), ")") && SWCStringUtils.equals(keyWordList.get(j + 1), "(");
            // This catches a keyword directly before ")", e.g. "OR )". It is reported after the
            // bracket cases, so their message wins when both apply.
            boolean flag1 = wordList.contains(keyWordList.get(j)) && SWCStringUtils.equals(keyWordList.get(j + 1), ")");
            // This rejects a pair enclosing a single token, e.g. "( 1 )". The j < size-2 guard
            // keeps j+2 in range.
            boolean bracketFlag3 = j < keyWordList.size() -2 && SWCStringUtils.equals(keyWordList.get(j), "(") && SWCStringUtils.equals(keyWordList.get(j + 2), ")");
            if (bracketFlag1 || bracketFlag2 || bracketFlag3){
                view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，括号位置有误。",
                        "FetchConfigEdit_56", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }

            if (flag1) {
                view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，括号不能和连接关键词相邻。",
                        "FetchConfigEdit_60", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 不允许以关键字开头结尾
     */
    private boolean checkKeyWordStartOrEnd(IFormView view, String conditionLogicText) {
        List<String> splitStrList = Arrays.asList("\\(", "\\)", " " );
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        List<String> wordList = Arrays.asList(ConditionLogicTypeEnum.AND.getDesc(),ConditionLogicTypeEnum.OR.getDesc());
        // Only AND and OR are checked at the ends. Brackets are dropped first, so "(AND 1)" fails.
        boolean bracketFlag = wordList.contains(keyWordList.get(0)) || wordList.contains(keyWordList.get(keyWordList.size() -1));
        if (bracketFlag) {
            view.showTipNotification(ResManager.loadKDString("条件表达式不得以关键词开头或结尾。",
                    "FetchConfigEdit_52", "swc-hsbs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验括号位置
     */
    private boolean checkBacketValid(IFormView view, String conditionLogicText, List<String> conditionNumberList){
        List<String> splitStrList = new ArrayList<>(Arrays.asList(ConditionLogicTypeEnum.AND.getDesc(),ConditionLogicTypeEnum.OR.getDesc(),
                " " ));
        splitStrList.addAll(conditionNumberList);
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        // Splitting on keywords, spaces and every condition number leaves only the other
        // characters, which are then split one per character. E.g. "(1 AND (2 OR 3))" gives (, (,
        // ), ).
        List<String> bracketList = Stream.of(keyWordList.stream().map(String::valueOf).collect(Collectors.joining()).split(""))
                .collect(Collectors.toList());
        int leftBrackCount = 0;
        int rightBrackCount = 0;
        for (String brack : bracketList) {
            if (SWCStringUtils.equals("(", brack)){
                leftBrackCount++;
            }else if (SWCStringUtils.equals(")", brack)){
                rightBrackCount++;
                // This fails as soon as closings outnumber openings so far, so ") 1 (" fails even
                // though the totals match.
                if (leftBrackCount < rightBrackCount) {
                    view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，括号位置有误。",
                            "FetchConfigEdit_56", "swc-hsbs-formplugin", new Object[0]));
                    return false;
                }
            }
        }

        if (bracketList.contains("(") || bracketList.contains(")")) {
            Map<String, Long> collect =
                    bracketList.stream().collect(Collectors.groupingBy(key -> key, Collectors.counting()));
            // A ")" can only reach here after a "(", since the loop above fails otherwise. So the
            // only key that can be missing is ")", and equals(null) then reports the mismatch,
            // e.g. for "(1".
            if (!collect.get("(").equals(collect.get(")"))) {
                view.showTipNotification(ResManager.loadKDString("条件表达式中的括号数量不匹配。",
                        "FetchConfigEdit_53", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 将表达式通过指定分隔符切分为多个关键字
     */
    private List<String> splitKeyWordList(List<String> splitStrList, String conditionLogicText){
        // Entries are joined as regex alternatives, so literal brackets must be passed escaped.
        // Condition numbers are passed as they stand. Empty pieces from adjacent separators are
        // dropped.
        String splitStr = splitStrList.stream().map(String::valueOf).collect(Collectors.joining("|"));
        List<String> keyWordList = Stream.of(conditionLogicText.split(splitStr)).collect(Collectors.toList());
        keyWordList.removeIf(word -> SWCStringUtils.isEmpty(word));
        return keyWordList;
    }

    /**
     * 判断条件逻辑字符串中是否存在非法关键词
     * 条件逻辑字符串是否包含所有条件分录
     */
    private boolean checkHasNoExistNumber(IFormView view, String conditionLogicText, List<String> conditionNumberList) {
        // 按括号和空格切分表达式为关键词列表
        List<String> splitStrList = Arrays.asList("\\(", "\\)", " ");
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        List<String> wordList = ConditionLogicTypeEnum.getKeyWordList();
        StringBuilder errMsgSb = new StringBuilder();
        // Full-width brackets are rejected before tokenising, because the split only knows ASCII
        // brackets.
        boolean existSymbol = conditionLogicText.contains("（") || conditionLogicText.contains("）");
        if (existSymbol){
            view.showTipNotification(ResManager.loadKDString("请使用英文括号，条件表达式有误。",
                    "FetchConfigEdit_58", "swc-hsbs-formplugin", new Object[0]));
            return false;
        }

        // E.g. text made only of brackets and spaces, "( )".
        if (SWCListUtils.isEmpty(keyWordList)){
            view.showTipNotification(ResManager.loadKDString("条件表达式有误，不包含条件编码。",
                    "FetchConfigEdit_57", "swc-hsbs-formplugin", new Object[0]));
            return false;
        }

        // 去掉表达式中的合法数据后剩下的都是非法关键词
        for (String word : keyWordList) {
            if (!wordList.contains(word) && !conditionNumberList.contains(word)) {
                if (errMsgSb.length() == 0) {
                    errMsgSb.append(word);
                } else {
                    errMsgSb.append(',').append(word);
                }
            }
        }

        if (errMsgSb.length() > 0) {
            view.showTipNotification(MessageFormat
                    .format(ResManager.loadKDString("以下关键词或条件分录编码不存在：{0}。", "FetchConfigEdit_50",
                            "swc-hsbs-formplugin", new Object[0]), errMsgSb.toString()));
            return false;
        }

        // This is a substring test on the raw text: with numbers 1 and 10, the text "10" satisfies
        // both.
        List<String> notContainNumberList = conditionNumberList.stream().filter(single -> !conditionLogicText.contains(single)).collect(Collectors.toList());
        if (!SWCListUtils.isEmpty(notContainNumberList)){
            StringBuilder numberSb = new StringBuilder();
            for (String number : notContainNumberList) {
                if (numberSb.length() > 0){
                    numberSb.append(ResManager.loadKDString("、", "FetchConfigEdit_70",
                            "swc-hsbs-formplugin", new Object[0]));
                }
                numberSb.append(number);
            }
            view.showTipNotification(MessageFormat
                    .format(ResManager.loadKDString("条件逻辑表达式有误，未包含以下分录编码：{0}。", "FetchConfigEdit_64",
                            "swc-hsbs-formplugin", new Object[0]), numberSb.toString()));
            return false;
        }
        return true;
    }
}
