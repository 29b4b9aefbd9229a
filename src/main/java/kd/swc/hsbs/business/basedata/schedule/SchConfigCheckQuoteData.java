/*
 * Decides whether a schedule plan config is still referenced by looking for its id in the entity
 * and field named on its applicable object. It loads the config, stops with an error notification
 * when the config or those settings are missing, and runs one existence query. Only when a
 * reference exists does it show an OK/Cancel confirm, whose callback id ties the user's answer
 * back to the calling operation.
 */
package kd.swc.hsbs.business.basedata.schedule;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 调度计划配置是否被业务数据引用（按适用对象的实体与字段查询）
 */
public final class SchConfigCheckQuoteData {

    private SchConfigCheckQuoteData() {
    }

    /**
     * 被引用时弹出确认（回调标识为 opKey + "_schConfig"，由 pluginName 插件处理）并返回 false；未被引用返回 true
     *
     * @param view       当前页面
     * @param opKey      操作：unaudit、disable
     * @param pkId       调度计划配置主键
     * @param pluginName 处理确认回调的插件
     */
    public static boolean checkQuoteDataById(IFormView view, String opKey, Object pkId, String pluginName) {
        DynamicObject schConfig = new SWCDataServiceHelper("hsbs_schplancfg").queryOne("id,useobj.entity,useobj.fieldkey",
                new QFilter[] {new QFilter("id", "=", pkId)});
        // A deleted config also returns false, the same value as the referenced case, so false
        // alone does not tell the two outcomes apart.
        if (schConfig == null) {
            view.showErrorNotification(ResManager.loadKDString("数据已不存在。", "SchConfigCheckQuoteData_0",
                    "swc-hsbs-business"));
            return false;
        }
        String entity = schConfig.getString("useobj.entity");
        String fieldKey = schConfig.getString("useobj.fieldkey");
        // Both values are needed to build the existence filter. The message shows the entity,
        // which prints as null if the entity is the missing value.
        if (SWCStringUtils.isEmpty(entity) || SWCStringUtils.isEmpty(fieldKey)) {
            view.showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString(
                    "检查到实体标识为%s的适用对象配置异常，无法查询引用状态，请联系管理员。", "SchConfigCheckQuoteData_1",
                    "swc-hsbs-business"), entity));
            return false;
        }
        // The filter compares the configured field with pkId itself, so that field must hold the
        // config's primary key.
        boolean quoted = new SWCDataServiceHelper(entity).isExists(new QFilter[] {new QFilter(fieldKey, "=", pkId)});
        if (!quoted) {
            return true;
        }
        // Any opKey other than disable is named as unaudit in the message.
        String opName = "disable".equals(opKey)
                ? ResManager.loadKDString("禁用", "SchConfigCheckQuoteData_2", "swc-hsbs-business")
                : ResManager.loadKDString("反审核", "SchConfigCheckQuoteData_3", "swc-hsbs-business");
        view.showConfirm(String.format(Locale.ROOT, ResManager.loadKDString(
                "调度计划配置已被业务数据引用，%s后引用它的业务将不再按计划执行，是否继续？", "SchConfigCheckQuoteData_4",
                "swc-hsbs-business"), opName), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(opKey + "_schConfig", pluginName));
        return false;
    }
}
