/*
 * A frequency subclass, chosen by the factory, overrides the rule panel and fields, the
 * completeness test, the batch page parameters and nextStartDate. The base class drives generation
 * on its own. batchGenerateCalPeriod writes one entry row per period between beginInit and
 * endInit, and ends each period the day before the next start. Each row gets its dates, year,
 * period month, rate and pay dates, and a code built from the header settings. The plugin and
 * model given to the constructor are the only state, and all methods read or write through them.
 */
package kd.swc.hsbs.business.calperiod;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;

/**
 * 期间规则服务：频度的期间起始规则（必录、显隐、批量生成参数）与连续期间的批量生成。
 * 本类为没有频度或频度没有起始规则（其他）时的默认服务：不显示规则，不能批量生成。
 */
public class CalPeriodFrequencyService {

    protected static final String ENTRY = "entryentity";
    /**
     * These arrays list the controls of every frequency, so setVisible can hide all but the
     * current subclass's. A new frequency's panel or fields must be added here.
     */
    private static final String[] RULE_PANELS = {"monthfrequencyrule", "weekfrequencyrule", "salfmonthfrequencyrule"};
    private static final String[] RULE_FIELDS = {"monthday", "weekday", "halfmonthfirstday", "halfmonthsecday"};
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    protected final AbstractFormPlugin plugin;
    protected final IDataModel model;

    public CalPeriodFrequencyService(AbstractFormPlugin plugin, IDataModel model) {
        this.plugin = plugin;
        this.model = model;
    }

    /**
     * @return true 表示频度为空
     */
    public boolean frequencyNotNull(String frequency) {
        return SWCStringUtils.isEmpty(frequency);
    }

    /**
     * @return true 表示期间起始规则未填写完整
     */
    public boolean parametersMandatory() {
        // The base service has no rule fields, so nothing is ever reported as missing.
        return false;
    }

    /** 本频度的起始规则面板，无则为 null */
    protected String rulePanel() {
        return null;
    }

    /** 本频度的起始规则字段 */
    protected String[] ruleFields() {
        return new String[0];
    }

    /**
     * 显示本频度的起始规则面板及字段（必录），隐藏其他频度的面板
     */
    public void setVisible(IDataModel model) {
        IFormView view = plugin.getView();
        for (String panel : RULE_PANELS) {
            // The comparison is with rulePanel(), which is null in the base class, so every panel
            // is hidden there.
            view.setVisible(panel.equals(rulePanel()), panel);
        }
        for (String field : RULE_FIELDS) {
            // A field is required and shown only when the current subclass lists it. All others
            // are hidden and made optional, so switching frequency drops the previous rule's
            // requirement.
            boolean own = java.util.Arrays.asList(ruleFields()).contains(field);
            FieldEdit fieldEdit = view.getControl(field);
            fieldEdit.setMustInput(own);
            fieldEdit.setVisible(field, own);
        }
    }

    /**
     * 批量生成前检查起始规则，并把规则值放入生成页面的参数
     *
     * @return true 可打开批量生成页面；false 且 map 含 "code" 表示规则值需确认，否则规则未填写完整
     */
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        // The base service always refuses, so the batch page never opens without a frequency rule.
        return false;
    }

    /**
     * 从开始日期起连续生成期间分录
     *
     * @return 新增分录行的索引
     */
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo info) {
        // A negative row count is treated as zero, which produces no rows and an empty array.
        int count = Math.max(info.getCreateRowCount(), 0);
        int[] rows = new int[count];
        DynamicObject header = model.getDataEntity();
        Date start = info.getStartDate();
        // All setValue calls sit between beginInit and endInit. The finally block runs endInit
        // even if a step throws, and the grid is refreshed once afterwards.
        model.beginInit();
        try {
            for (int i = 0; i < count; i++) {
                // Each period ends one day before the next start, so periods are contiguous.
                // Example for Month with day 1: a start on the 1st gives a next start on the 1st
                // of the following month and an end on the last day of the starting month.
                Date next = nextStartDate(start, info);
                Date end = SWCDateTimeUtils.addDay(next, -1L);
                int row = model.createNewEntryRow(ENTRY);
                rows[i] = row;
                // The year and period month come from the start date when the period date field is
                // startdate, and from the end date otherwise.
                Date periodBase = "startdate".equals(info.getPeriodDateUseField()) ? start : end;
                Date periodDate = truncate(periodBase, "yyyy-MM");
                model.setValue("startdate", start, row);
                model.setValue("enddate", end, row);
                model.setValue("periodcalfrequency", info.getCalFrequencyPkValue(), row);
                model.setValue("periodyear", truncate(periodBase, "yyyy"), row);
                model.setValue("perioddate", periodDate, row);
                model.setValue("ratedate", ruleDate(start, end, info.getRateDateUseField(), info.getRateDateRule(),
                        info.getRateDateDay()), row);
                model.setValue("paydate", ruleDate(start, end, info.getPayDateUseField(), info.getPayDateRule(),
                        info.getPayDateDay()), row);
                // The number is built before this row's own number is set, so periodNumber counts
                // only earlier rows.
                String number = periodNumber(header, start, periodDate, row);
                model.setValue("periodnumber", number, row);
                model.setValue("periodname", number, row);
                // The first and last generated periods are reported back through info. With one
                // row, both hold the same period.
                if (i == 0) {
                    info.setFirstPeriod(period(start, end));
                }
                info.setLastPeriod(period(start, end));
                // The next row starts on the date nextStartDate computed for this one.
                start = next;
            }
        } finally {
            model.endInit();
        }
        plugin.getView().updateView(ENTRY);
        return rows;
    }

    /** 下一期间的开始日期 */
    protected Date nextStartDate(Date start, BatchGenerateReturnInfo info) {
        // The base step is one day.
        return SWCDateTimeUtils.addDay(start, 1L);
    }

    /** 期间起始规则是否需要确认（如半月起始日间隔），带 operation 标记的二次操作视为已确认 */
    protected static boolean confirmed(BeforeDoOperationEventArgs args) {
        // Only the presence of the "operation" variable is tested; its value is not read.
        return ((FormOperate) args.getSource()).getOption().tryGetVariableValue("operation", new RefObject<>());
    }

    /** 某月的规则日：超过当月天数（如 31）取当月最后一天 */
    protected static Date ruleDay(Date inMonth, int monthOffset, int day) {
        // Moving to day 1 before adding months stops Calendar from spilling a day such as the 31st
        // into the next month. The day is clamped afterwards, and the time of day from inMonth is
        // kept. Example: day 31 with offset 1 from a January date gives the last day of February.
        Calendar cal = Calendar.getInstance();
        cal.setTime(inMonth);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, monthOffset);
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return cal.getTime();
    }

    private static Date truncate(Date date, String pattern) {
        try {
            // On a parse failure the date is returned uncut, so generation continues.
            return SWCDateTimeUtils.formatDateToDate(date, pattern);
        } catch (ParseException e) {
            return date;
        }
    }

    /** 计薪/发薪日期：取期间开始或结束日期，按规则提前（before）或推后若干天 */
    private static Date ruleDate(Date start, Date end, String useField, String rule, int day) {
        // Any useField other than startdate uses the end date, and any rule other than before adds
        // days. Example: end on the 31st, rule before, day 5 gives the 26th.
        Date base = "startdate".equals(useField) ? start : end;
        return SWCDateTimeUtils.addDay(base, "before".equals(rule) ? -day : day);
    }

    /** 期间编码：前缀 + 所属年月(yyyyMM)或开始日期(yyyyMMdd) + 后缀 + 流水号 */
    private String periodNumber(DynamicObject header, Date start, Date periodDate, int row) {
        // An empty or null prefix or suffix becomes an empty string, so the word null never enters
        // the code.
        String prefix = SWCStringUtils.isEmpty(header.getString("periodnumberprefix")) ? ""
                : header.getString("periodnumberprefix");
        String suffix = SWCStringUtils.isEmpty(header.getString("periodnumbersuffix")) ? ""
                : header.getString("periodnumbersuffix");
        String subject = "perioddate".equals(header.getString("periodnumbersubject"))
                ? SWCDateTimeUtils.format(periodDate, "yyyyMM") : SWCDateTimeUtils.format(start, "yyyyMMdd");
        String base = prefix + subject + suffix;
        int serialNumber = header.getInt("serialnumber");
        // serialnumber 1 appends a plain counter, 2 appends a two-digit one, and any other value
        // gives the code with no serial.
        if (serialNumber != 1 && serialNumber != 2) {
            return base;
        }
        int serial = 1;
        // Counts earlier rows whose number starts with the same base and is exactly serial-width
        // longer. Example: base B with width 2, and earlier rows B01 and B02, gives serial 3, so
        // B03.
        for (int index = 0; index < row; index++) {
            String other = model.getEntryRowEntity(ENTRY, index).getString("periodnumber");
            if (other != null && other.startsWith(base) && other.length() == base.length() + serialNumber) {
                serial++;
            }
        }
        return base + String.format(Locale.ROOT, serialNumber == 1 ? "%d" : "%02d", serial);
    }

    private static Map<String, String> period(Date start, Date end) {
        Map<String, String> period = new HashMap<>(4);
        period.put("startdate", SWCDateTimeUtils.format(start, DATE_PATTERN));
        period.put("enddate", SWCDateTimeUtils.format(end, DATE_PATTERN));
        return period;
    }

    /** 月：每月的起始日（31 表示月末）开始 */
    static class Month extends CalPeriodFrequencyService {
        Month(AbstractFormPlugin plugin, IDataModel model) {
            super(plugin, model);
        }

        @Override
        public boolean parametersMandatory() {
            // A value of 0 means no start day has been chosen.
            return model.getDataEntity().getInt("monthday") == 0;
        }

        @Override
        protected String rulePanel() {
            return "monthfrequencyrule";
        }

        @Override
        protected String[] ruleFields() {
            return new String[] {"monthday"};
        }

        @Override
        public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
            if (parametersMandatory()) {
                return false;
            }
            map.put("monthday", model.getDataEntity().getInt("monthday"));
            return true;
        }

        @Override
        protected Date nextStartDate(Date start, BatchGenerateReturnInfo info) {
            // The next start is the rule day in the following month. The 31st, or any day past the
            // month's length, clamps to that month's last day.
            return ruleDay(start, 1, info.getMonthDay());
        }
    }

    /** 周、双周：每 7 或 14 天，从起始星期开始 */
    static class Week extends CalPeriodFrequencyService {
        private final int days;

        Week(AbstractFormPlugin plugin, IDataModel model, int days) {
            super(plugin, model);
            this.days = days;
        }

        @Override
        public boolean parametersMandatory() {
            // The weekday is stored as a string; empty means it has not been chosen.
            return SWCStringUtils.isEmpty(model.getDataEntity().getString("weekday"));
        }

        @Override
        protected String rulePanel() {
            return "weekfrequencyrule";
        }

        @Override
        protected String[] ruleFields() {
            return new String[] {"weekday"};
        }

        @Override
        public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
            if (parametersMandatory()) {
                return false;
            }
            // The weekday string is parsed and passed to the batch page as an Integer.
            map.put("weekday", Integer.valueOf(model.getDataEntity().getString("weekday")));
            return true;
        }

        @Override
        protected Date nextStartDate(Date start, BatchGenerateReturnInfo info) {
            // Steps by the fixed 7 or 14 days set by the factory; the weekday itself is not read
            // here.
            return SWCDateTimeUtils.addDay(start, days);
        }
    }

    /** 半月：每月两个起始日（31 表示月末）分段 */
    static class HalfMonth extends CalPeriodFrequencyService {
        HalfMonth(AbstractFormPlugin plugin, IDataModel model) {
            super(plugin, model);
        }

        @Override
        public boolean parametersMandatory() {
            DynamicObject header = model.getDataEntity();
            return header.getInt("halfmonthfirstday") == 0 || header.getInt("halfmonthsecday") == 0;
        }

        @Override
        protected String rulePanel() {
            return "salfmonthfrequencyrule";
        }

        @Override
        protected String[] ruleFields() {
            return new String[] {"halfmonthfirstday", "halfmonthsecday"};
        }

        @Override
        public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
            if (parametersMandatory()) {
                return false;
            }
            int first = model.getDataEntity().getInt("halfmonthfirstday");
            int sec = model.getDataEntity().getInt("halfmonthsecday");
            // An interval of 13 to 16 days inclusive passes, and any other needs confirmation
            // first. Example: days 1 and 16 give 15 and pass. Days 1 and 10 give 9, which returns
            // the code halfmonthinterval until the confirmed re-run.
            int interval = Math.abs(sec - first);
            if ((interval < 13 || interval > 16) && !confirmed(args)) {
                map.put("code", "halfmonthinterval");
                return false;
            }
            map.put("halfmonthfirstday", first);
            map.put("halfmonthsecday", sec);
            return true;
        }

        @Override
        protected Date nextStartDate(Date start, BatchGenerateReturnInfo info) {
            // The two days may be entered in either order; min and max sort them.
            int low = Math.min(info.getHalfMonthFirstDay(), info.getHalfMonthSecDay());
            int high = Math.max(info.getHalfMonthFirstDay(), info.getHalfMonthSecDay());
            Date lowDay = ruleDay(start, 0, low);
            Date highDay = ruleDay(start, 0, high);
            // Goes to the first of the month's two rule days that falls strictly after start,
            // otherwise to the lower day of the next month. Example with days 1 and 16: a start on
            // the 1st gives the 16th, and a start on the 16th gives the 1st of next month.
            if (start.before(lowDay)) {
                return lowDay;
            }
            if (start.before(highDay)) {
                return highDay;
            }
            return ruleDay(start, 1, low);
        }
    }

    /** 日：每天一个期间 */
    static class Day extends CalPeriodFrequencyService {
        Day(AbstractFormPlugin plugin, IDataModel model) {
            super(plugin, model);
        }

        @Override
        public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
            // Always allowed and puts no rule parameters in the map. Generation uses the base
            // one-day step.
            return true;
        }
    }
}
