/*
 * Backs a dialog that batch-generates calculation periods. On new data it copies the frequency and
 * start-rule day values passed by the opener and shows only the rule panel that matches the
 * frequency. If the parent page cached a previous batch result, it also prefills the form from
 * that result. When the batchgenerate operation runs, it checks the row count, then the start date
 * against the frequency's start rule, then against the opener's existing periods, and cancels on
 * the first failure. Otherwise it packs the form into a BatchGenerateReturnInfo, hands it to the
 * parent view and closes.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;

/**
 * @Description 计算期间-批量生成 Formplugin
 */
public class CalPeriodGeneratePlugin extends AbstractFormPlugin {

    /**
     * Used only to log date-parse failures, which are logged and otherwise swallowed.
     */
    private static final Log LOGGER = LogFactory.getLog(CalPeriodGeneratePlugin.class);

    private static final String CAL_FREQUENCY = "calfrequency";

    private static final String RATE_RULE = "raterule";

    private static final String RATE_DAY = "rateday";

    private static final String PAY_RULE = "payrule";

    private static final String PAY_DAY = "payday";

    /**
     * Key read from the parent view's page cache; the JSON stored under it must deserialize to
     * BatchGenerateReturnInfo.
     */
    public static final String BATCH_GENERATE_RETURN_INFO ="batchGenerateReturnInfo";
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getFormShowPamarter();
        // The frequency name comes from the custom parameter "calfrequency.type"; the enum valueOf
        // below throws if it is null or not a constant name.
        String frequency = (String)formShowParameter.getCustomParam(CAL_FREQUENCY + ".type");
        IDataModel model = this.getModel();
        model.setValue(CAL_FREQUENCY,formShowParameter.getCustomParam(CAL_FREQUENCY));
        // Starts the count empty; the cached-result block further down may refill it.
        model.setValue("rowcount","");
        IFormView view = getView();
        // Each branch fills the start-rule day field for its frequency, shows that rule panel and
        // hides the other two; DAY has no start day, so all three panels are hidden.
        switch (CalFrequencyEnum.valueOf(frequency)) {
            case MONTH:
                // The Integer is unboxed into an int parameter, so a missing monthday parameter
                // throws here.
                Integer monthDay = (Integer)formShowParameter.getCustomParam("monthday");
                initMonthFlex(monthDay,view);
                break;
            case WEEK:
            case BIWEEKLY:
                Integer weekDay = (Integer)formShowParameter.getCustomParam("weekday");
                initWeekFlex(weekDay,view);
                break;
            case HALF_MONTH:
                Integer halfMonthFirstDay = (Integer)formShowParameter.getCustomParam("halfmonthfirstday");
                Integer halfMonthSecDay = (Integer)formShowParameter.getCustomParam("halfmonthsecday");
                initHalfMonthFlex(halfMonthFirstDay, halfMonthSecDay,view);
                break;
            case DAY:
                view.setVisible(false,new String[] {"monthfrequencyrule","weekfrequencyrule","salfmonthfrequencyrule"});
                break;
            default: break;

        }
        //父页面缓存了上次批量生成的信息时，按其回填本单据
        String batchGenerateReturnInfoJson = this.getView().getParentView().getPageCache().get(BATCH_GENERATE_RETURN_INFO);
        if(SWCStringUtils.isNotEmpty(batchGenerateReturnInfoJson)){
            BatchGenerateReturnInfo batchGenerateReturnInfo = SerializationUtils.fromJsonString(batchGenerateReturnInfoJson, BatchGenerateReturnInfo.class);
            Map<String, String> lastPeriod = batchGenerateReturnInfo.getLastPeriod();
            try {
                // The new start date is the day after the previous batch's last end date, so a
                // batch ending on the last day of a month continues from the first of the next
                // month. On a parse failure startdate keeps its value and the other fields are
                // still filled.
                model.setValue("startdate", SWCDateTimeUtils.addDay(SWCDateTimeUtils.parseDate(lastPeriod.get("enddate"), "yyyy-MM-dd"),1L));
            } catch (ParseException parseException) {
                LOGGER.error("日期转换异常");
            }
            model.setValue("rowcount", batchGenerateReturnInfo.getCreateRowCount());
            model.setValue("ratedate", batchGenerateReturnInfo.getRateDateUseField());
            model.setValue(RATE_RULE, batchGenerateReturnInfo.getRateDateRule());
            model.setValue(RATE_DAY, batchGenerateReturnInfo.getRateDateDay());

            model.setValue("paydate", batchGenerateReturnInfo.getPayDateUseField());
            model.setValue(PAY_RULE, batchGenerateReturnInfo.getPayDateRule());
            model.setValue(PAY_DAY, batchGenerateReturnInfo.getPayDateDay());

            model.setValue("perioddate",batchGenerateReturnInfo.getPeriodDateUseField());

        }

    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only batchgenerate is intercepted; other operations pass through unchanged.
        switch (operateKey) {
            case "batchgenerate":
                // 生成期数不填提醒
                if (validateRowCount()) {
                    args.setCancel(true);
                }else  if(validateStartDate()){
                    args.setCancel(true);
                }else if(validateStartDateOverlap()){
                    showErrorNotification(ResManager.loadKDString("填写的日期与分录所在期间的起止日期重叠，请重新填写。","CalPeriodGeneratePlugin_0", "swc-hsbs-formplugin"));
                    args.setCancel(true);
                }else {
                    returnDataToParent();
                }
                break;
            default:break;
        }
    }

    /**
     * @Description 验证生成期数字段校验
     */
    private boolean validateRowCount() {
        int rowCount = getModel().getDataEntity().getInt("rowcount");
        boolean flag = false;
        // Valid range is 1 to 120 inclusive: 0 or -1 is rejected, 120 is accepted and 121 is
        // rejected.
        if (rowCount <=0 || rowCount > 120  ) {
            showErrorNotification(ResManager.loadKDString("生成期数：请填写（0,120]范围内的整数。","CalPeriodGeneratePlugin_5", "swc-hsbs-formplugin"));
            flag = true;
        }

        return flag;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if("rowcount".equals(fieldKey)) {
            IDataModel model = getModel();
            model.beginInit();
            // Only the first entry of the change set is examined.
            ChangeData changeData = e.getChangeSet()[0];

            Object newValue= changeData.getNewValue();
            //输入非数字，会走此分支
            if(newValue instanceof String ){
                model.setValue("rowcount", "");
                model.endInit();
                return;
            }else {
                //新值为0，清空
                if(Integer.valueOf(0).equals(changeData.getNewValue())){
                    model.setValue("rowcount", "");
                }
            }

            // Reached only on the numeric path; the String branch ends init itself before
            // returning.
            model.endInit();
        }else if(RATE_DAY.equals(fieldKey)) {
            //计薪天数小于0时置为0
            largeZero(e, RATE_DAY);

        }else if(PAY_DAY.equals(fieldKey)) {
            //发薪天数小于0时置为0
            largeZero(e, PAY_DAY);
        }


    }
    /**
     * Clamps a negative decimal to zero, so -3 becomes 0. Null and non-negative values are left as
     * entered.
     */
    private void largeZero(PropertyChangedArgs e, String fieldKey) {
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal value = (BigDecimal)changeData.getNewValue();
        //小于0时置为0
        if( value != null && BigDecimal.ZERO.compareTo( value) > 0){
            // The reset is wrapped in beginInit/endInit, the same pattern used for rowcount above.
            getModel().beginInit();
            getModel().setValue(fieldKey, BigDecimal.ZERO);
            getModel().endInit();
        }
    }


    /**
     * With no parent view nothing is returned and the dialog stays open. Otherwise the data is
     * set, sent to the parent and only then is the dialog closed.
     */
    private void returnDataToParent() {
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        view.returnDataToParent(getDataToParent());
        view.sendFormAction(parentView);
        view.close();
    }

    private BatchGenerateReturnInfo getDataToParent() {
        DynamicObject dataEntity = getModel().getDataEntity();
        BatchGenerateReturnInfo info = new BatchGenerateReturnInfo();
        // The frequency type is read through the "calfrequency.type" property path of the
        // frequency field.
        info.setCalFrequencyType(dataEntity.getString("calfrequency.type"));
        info.setCreateRowCount(dataEntity.getInt("rowcount"));
        info.setMonthDay(dataEntity.getInt("monthday"));
        info.setHalfMonthFirstDay(dataEntity.getInt("halfmonthfirstday"));
        info.setHalfMonthSecDay(dataEntity.getInt("halfmonthsecday"));
        info.setStartDate(dataEntity.getDate("startdate"));
        info.setPeriodDateUseField(dataEntity.getString("perioddate"));
        info.setRateDateUseField(dataEntity.getString("ratedate"));
        info.setRateDateRule(dataEntity.getString(RATE_RULE));
        info.setRateDateDay(dataEntity.getInt(RATE_DAY));

        info.setPayDateUseField(dataEntity.getString("paydate"));
        info.setPayDateRule(dataEntity.getString(PAY_RULE));
        info.setPayDateDay(dataEntity.getInt(PAY_DAY));

        return info;
    }

    /**
     * @Description 返回是否有重叠期间
     */
    private boolean validateStartDateOverlap() {


        // Compares the form's start date against every period the opener passed in "calPeriod".
        FormShowParameter formShowParameter = getFormShowPamarter();
        // 待比较日期
        Date source = getStartDate();
        //算薪期间明细（“开始日期”、“结束日期”组成）
        List<Map<String, String>> result =
                (List<Map<String, String>>)formShowParameter.getCustomParam("calPeriod");
        //没有算薪期间明细时不校验
        if(result == null) {
            return false;
        }

        for(Map<String, String> period : result) {
            Date start = null;
            Date end = null;
            try {
                // Parsed with SWCDateTimeUtils' single-argument parseDate, unlike the "yyyy-MM-dd"
                // pattern given in afterCreateNewData.
                start = SWCDateTimeUtils.parseDate(period.get("startdate"));
                end = SWCDateTimeUtils.parseDate(period.get("enddate"));

                // Both bounds are inclusive, so a start date equal to an existing period's first
                // or last day counts as overlapping. A period whose dates fail to parse is logged
                // and skipped.
                if(source.getTime() >= start.getTime() && source.getTime() <= end.getTime()) {
                    return true;
                }
            } catch (ParseException e) {
                LOGGER.error("日期转换出错：{}",e.getMessage());
            }

        }

        return false;
    }

    /**
     * @Description 批量生成前，验证算薪期间的开始时间,并提示
     * @return true 表示错误 ，false 校验通过通过.
     */
    private boolean validateStartDate() {

        // Re-reads the frequency from the form, not from the show parameters. An enum constant
        // other than the five handled cases reaches default and blocks generation without showing
        // a message.
        String frequency = getModel().getDataEntity().getString("calfrequency.type");
        boolean flag = false;
        switch (CalFrequencyEnum.valueOf(frequency)) {
            case MONTH:
                Integer monthday = getModel().getDataEntity().getInt("monthday");
                flag = validateMonthStartDate(monthday);
                break;
            case WEEK:
            case BIWEEKLY:
                String weekday = getModel().getDataEntity().getString("weekday");
                flag = validateWeekStartDate(weekday);
                break;
            case HALF_MONTH:
                int halfmonthfirstday = getModel().getDataEntity().getInt("halfmonthfirstday");
                int halfmonthsecday = getModel().getDataEntity().getInt("halfmonthsecday");
                flag = validateHalfMonthStartDate(halfmonthfirstday, halfmonthsecday);
                break;
            case DAY:
                flag = false;
                break;
            default:
                flag = true;
                break;
        }
        return flag;

    }

    /**
     * 验证半月期间的开始时间
     */
    private boolean validateHalfMonthStartDate(Integer halfmonthfirstday, Integer halfmonthsecday) {
        // Days are compared as two-digit strings, matching the "dd" format of the start date.
        String startDate = SWCDateTimeUtils.format(getStartDate(), "dd");
        String halfmonthsecdayFormat = String.format(Locale.ROOT, "%02d", halfmonthsecday);
        String halfmonthfirstdayFormat = String.format(Locale.ROOT, "%02d", halfmonthfirstday);
        // A rule day of 31 is taken as the month's last day, so in a 30-day month it becomes "30"
        // and in a non-leap February "28". Other rule days are compared as they stand.
        if ("31".equals(halfmonthfirstdayFormat)) {
            Date lastDayOfMonth = getLastDayOfMonth(getStartDate());
            halfmonthfirstdayFormat = SWCDateTimeUtils.format(lastDayOfMonth, "dd");
        }
        if ("31".equals(halfmonthsecdayFormat)) {
            Date lastDayOfMonth = getLastDayOfMonth(getStartDate());
            halfmonthsecdayFormat = SWCDateTimeUtils.format(lastDayOfMonth, "dd");
        }
        // Passes if the start day matches either rule day. With rule days 1 and 16, a start on the
        // 16th passes and one on the 15th fails.
        if (!SWCStringUtils.equals(startDate, halfmonthfirstdayFormat)
                && !SWCStringUtils.equals(startDate, halfmonthsecdayFormat)) {
            showErrorNotification(ResManager.loadKDString("请确保填写的日期与“期间起始规则”的首起始日或次起始日一致。","CalPeriodGeneratePlugin_1", "swc-hsbs-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 验证周期间开始时间
     */
    private boolean validateWeekStartDate(String weekday) {
        // The week-day number from getWeekDay is turned into a string and must equal the weekday
        // field's string value exactly.
        String week = SWCDateTimeUtils.getWeekDay(getStartDate()) + "";
        boolean flag = !SWCStringUtils.equals(week, weekday);
        if (flag) {
            showErrorNotification(ResManager.loadKDString("填入的日期所属星期与所属期间起始规则的星期不符，请重新填写。","CalPeriodGeneratePlugin_2", "swc-hsbs-formplugin"));
        }
        return flag;
    }

    /**
     * 验证月期间开始时间
     */
    private boolean validateMonthStartDate(Integer monthday) {
        String startDate = SWCDateTimeUtils.format(getStartDate(), "dd");
        // A monthday of 5 becomes "05" so it compares equal to the "dd" form of a start on the
        // 5th.
        String monthdayFormat = String.format(Locale.ROOT, "%02d", monthday);
        if ("31".equals(monthdayFormat)) {
            Date lastDayOfMonth = getLastDayOfMonth(getStartDate());
            monthdayFormat = SWCDateTimeUtils.format(lastDayOfMonth, "dd");
        }

        boolean flag = !SWCStringUtils.equals(startDate, monthdayFormat);
        if (flag) {
            showErrorNotification(ResManager.loadKDString("填入的日期与所属期间起始规则的起始日不符，请重新填写。","CalPeriodGeneratePlugin_3", "swc-hsbs-formplugin"));
        }
        return flag;
    }

    //最后一天的获取方法
    public static Date getLastDayOfMonth(Date date) {
        // Uses the default time zone and keeps the input's time of day. getActualMaximum gives 28
        // to 31 depending on the month and leap year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, lastDay);
        return cal.getTime();
    }

    /**
     * 初始化半月期间起始规则
     */
    private void initHalfMonthFlex(int halfMonthFirstDay, int halfMonthSecDay,IFormView view) {
        // The Integer arguments from afterCreateNewData are already unboxed here, so these fields
        // get plain int values.
        getModel().setValue("halfmonthfirstday", halfMonthFirstDay);
        getModel().setValue("halfmonthsecday", halfMonthSecDay);
        // Panel keys are used as they stand, including "salfmonthfrequencyrule" for the half-month
        // rule.
        view.setVisible(true,new String[] {"salfmonthfrequencyrule"});
        view.setVisible(false,new String[] {"monthfrequencyrule","weekfrequencyrule"});
    }

    /**
     * 初始化周期间起始规则
     */
    private void initWeekFlex(int weekDay,IFormView view) {
        getModel().setValue("weekday", weekDay);
        view.setVisible(true,new String[] {"weekfrequencyrule"});
        view.setVisible(false,new String[] {"monthfrequencyrule","salfmonthfrequencyrule"});
    }

    /**
     * 初始化月期间起始规则
     */
    private void initMonthFlex(int monthDay,IFormView view) {
        getModel().setValue("monthday", monthDay);
        view.setVisible(true,new String[] {"monthfrequencyrule"});
        view.setVisible(false,new String[] {"salfmonthfrequencyrule","weekfrequencyrule"});
    }

    /**
     * 获取页面显示参数
     */
    private FormShowParameter getFormShowPamarter() {
        return getView().getFormShowParameter();
    }

    /**
     * 获取开始时间
     */
    private Date getStartDate() {
        // Returns null while the start date is unfilled; every start-date check above calls this.
        return getModel().getDataEntity().getDate("startdate");
    }

    private void showErrorNotification(String errorMsg) {
        getView().showErrorNotification(errorMsg);
    }

}
