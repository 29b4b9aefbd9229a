/*
 * Maps a frequency type name to the CalPeriodFrequencyService subclass that holds its start rule
 * and its step from one period to the next. Weekly and biweekly share one class and differ only in
 * the step, 7 or 14 days.
 */
package kd.swc.hsbs.business.calperiod;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 按频度类型取期间规则服务
 */
public final class CalPeriodFrequencyFactory {

    private CalPeriodFrequencyFactory() {
    }

    /**
     * @param frequencyType 频度类型（CalFrequencyEnum 的名称），为空时取默认服务
     * @param plugin        期间类型表单插件
     * @param model         期间类型数据模型
     */
    public static CalPeriodFrequencyService getCalPeriodFrequencyService(String frequencyType, AbstractFormPlugin plugin,
            IDataModel model) {
        // This check comes first because CalFrequencyEnum.valueOf throws IllegalArgumentException
        // for an empty name or any name not in the enum. A non-empty unknown name is not caught
        // here.
        if (SWCStringUtils.isEmpty(frequencyType)) {
            return new CalPeriodFrequencyService(plugin, model);
        }
        switch (CalFrequencyEnum.valueOf(frequencyType)) {
            case MONTH:
                return new CalPeriodFrequencyService.Month(plugin, model);
            case WEEK:
                return new CalPeriodFrequencyService.Week(plugin, model, 7);
            case BIWEEKLY:
                return new CalPeriodFrequencyService.Week(plugin, model, 14);
            case HALF_MONTH:
                return new CalPeriodFrequencyService.HalfMonth(plugin, model);
            case DAY:
                return new CalPeriodFrequencyService.Day(plugin, model);
            default:
                return new CalPeriodFrequencyService(plugin, model);
        }
    }
}
