/*
 * Builds the open parameters for two forms: the period-type form, opened for editing in a new main
 * tab, and the batch period-generation form, opened as a modal dialog. Values handed to the batch
 * form go through toParam first, which turns each Date into yyyy-MM-dd text, also inside nested
 * maps and collections, and leaves other values as they are.
 */
package kd.swc.hsbs.business.calperiod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 期间类型相关页面的打开参数
 */
public final class CalShowFormServiceHelper {

    /** 期间类型（含期间分录）编辑页面 */
    public static final String CAL_PERIOD_TYPE_FORM = "hsbs_calperiodtype";

    /** 批量生成期间页面 */
    public static final String BATCH_GENERATE_FORM = "hsbs_calperiodgenerate";

    private CalShowFormServiceHelper() {
    }

    /**
     * 以编辑状态打开期间类型，维护其期间
     *
     * @param pkId   期间类型主键
     * @param pageId 页面id
     */
    public static BaseShowParameter getCalPeriodForm(Object pkId, String pageId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(CAL_PERIOD_TYPE_FORM);
        parameter.setPkId(pkId);
        parameter.setPageId(pageId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 以模态方式打开批量生成期间页面。参数随页面参数传递，其中的日期以 yyyy-MM-dd 文本传递。
     *
     * @param params        页面参数
     * @param closeCallBack 关闭回调
     */
    public static FormShowParameter getBatchGenerateForm(Map<String, Object> params, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BATCH_GENERATE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // params must not be null. Each entry becomes one custom param under the same key, so an
        // empty map adds none.
        params.forEach((key, value) -> parameter.setCustomParam(key, toParam(value)));
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * Recursive: maps and collections are rebuilt with each value converted, so a Date at any
     * depth is formatted. For example, a map {start: Date, days: [Date, Date]} comes back with
     * three text dates. Maps keep their iteration order through LinkedHashMap, and any collection,
     * sets included, becomes a List.
     */
    private static Object toParam(Object value) {
        if (value instanceof Date) {
            return SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, toParam(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(toParam(v)));
            return list;
        }
        return value;
    }
}
