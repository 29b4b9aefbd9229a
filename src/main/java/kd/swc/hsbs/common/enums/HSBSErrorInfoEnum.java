/*
 * Pairs each basic-settings message with an error code, a default Chinese text and a resource id,
 * and loads the localized text through ResManager whenever getInfo is called. The first three
 * constants are validation errors for the base-fetch configuration. The last three are its
 * numbered help notices.
 */
package kd.swc.hsbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础设置的提示信息：错误码与多语言文本
 */
public enum HSBSErrorInfoEnum {

    BASE_FETCH_CFG_FOR_MUST_INPUT_CREATE_ORG_FIRST("HSBS_BFC_001", "请先填写“创建组织”。", "HSBSErrorInfoEnum_0"),
    BASE_FETCH_CFG_FOR_ITEM_NOT_EXISTS("HSBS_BFC_002", "基数提取项目“{0}”不存在。", "HSBSErrorInfoEnum_1"),
    BASE_FETCH_CFG_FOR_ITEM_NOT_EXISTS_OR_UNAUDITED_DISABLED("HSBS_BFC_003", "基数提取项目“{0}”不存在、未审核或已禁用。", "HSBSErrorInfoEnum_2"),
    BASE_FETCH_CFG_FOR_CFG_NOTICE_01("HSBS_BFC_004", "1.基数提取配置用于指定社保基数提取项目的取数来源。", "HSBSErrorInfoEnum_3"),
    BASE_FETCH_CFG_FOR_CFG_NOTICE_02("HSBS_BFC_005", "2.取数来源为累加器时，需先填写创建组织再选择累加器。", "HSBSErrorInfoEnum_4"),
    BASE_FETCH_CFG_FOR_CFG_NOTICE_03("HSBS_BFC_006", "3.同一基数提取项目只能被一个已启用的配置引用。", "HSBSErrorInfoEnum_5");

    private final String errCode;
    private final String info;
    private final String resId;

    HSBSErrorInfoEnum(String errCode, String info, String resId) {
        this.errCode = errCode;
        this.info = info;
        this.resId = resId;
    }

    public String getErrCode() {
        return errCode;
    }

    /**
     * 多语言文本，{0}等占位符由参数依次替换
     */
    public String getInfo(Object... args) {
        // Only BASE_FETCH_CFG_FOR_ITEM_NOT_EXISTS and
        // BASE_FETCH_CFG_FOR_ITEM_NOT_EXISTS_OR_UNAUDITED_DISABLED carry a {0} placeholder, filled
        // for example with the item name; the other constants need no args.
        return ResManager.loadKDString(info, resId, "swc-hsbs-common", args);
    }
}
