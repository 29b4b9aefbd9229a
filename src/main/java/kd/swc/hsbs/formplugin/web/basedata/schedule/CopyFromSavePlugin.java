/*
 * Edits a schedule record on a form, keeping three things in step: the repeat settings on screen
 * (mode, cycle count and check boxes for hours, weekdays, days and months), the Quartz cron
 * expression in the plan field, and the readable text in txtdesc. When a setting changes,
 * propertyChanged calls genDesc, which pins an expression to the start time, lets the chosen mode
 * and the repeatBy* helpers loosen or fill its fields while writing matching text, then stores the
 * expression in plan. When an existing or copied record is bound, afterBindData runs the reverse
 * path: adjustByCron and parseCron expand the stored expression and tick the matching controls.
 * checkData and checkCron validate the record before save, and the LOAD_DATA page-cache flag marks
 * binding, which changes how propertyChanged and repeatByHour behave.
 */
package kd.swc.hsbs.formplugin.web.basedata.schedule;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.field.CronField;
import com.cronutils.model.field.CronFieldName;
import com.cronutils.model.field.expression.On;
import com.cronutils.model.field.value.SpecialChar;
import com.cronutils.model.field.value.SpecialCharFieldValue;
import com.cronutils.model.time.generator.FieldValueGeneratorFactory;
import com.cronutils.parser.CronParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.formplugin.web.basedata.schedule.bean.SchConfigCkBean;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Of the overridden lifecycle methods, initialize, beforeClosed and afterBindData call the super
 * method first, while the operation, property-change and new-data handlers do not.
 */
public class CopyFromSavePlugin extends SWCDataBaseEdit {

    /**
     * Model key of the by-day or by-week choice used in month mode; it holds DAY ("d") or WEEK
     * ("w"), is set by the tab listener and is read by repeatByMonthDay and adjustByDayOrWeek.
     */
    private static final String COMBDORW = "combdorw";
    private static final String SWC_HSBS_FORMPLUGIN = "swc-hsbs-formplugin";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Page-cache key whose presence marks that data is being bound rather than edited; while it is
     * present propertyChanged skips the ordinal and weekday mirroring, and repeatByHour copies the
     * hour field of plan onto the hour boxes.
     */
    private static final String LOAD_DATA = "loadData";
    private static final String COMNO = "comno";
    private static final String REPEAT_MODE = "repeatmode";
    private static final String COM_WEEK = "comweek";
    private static final String COMNOBY_MONTH = "comnobymonth";
    private static final String COM_WEEKBY_MONTH = "comweekbymonth";
    private static final String TXTDESC = "txtdesc";
    private static final String SKDP = "_SKDP";
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    private static final String CYCLE_NUM = "cyclenum";
    private static final String SAVE_PLUGIN_13 = "CopyFromSavePlugin_13";
    private static final String SAVE_PLUGIN_19 = "CopyFromSavePlugin_19";
    /**
     * Prefix of the 24 hour check box keys; hours below 10 use CKHOUR_0 instead, so hour 7 maps to
     * "ckhour_07" and hour 17 to "ckhour_17".
     */
    private static final String CKHOUR = "ckhour_";
    private static final String CKHOUR_0 = "ckhour_0";
    private static final String SAVE_PLUGIN_22 = "CopyFromSavePlugin_22";
    private static final String CKBY_WEEK = "ckbyweek";
    private static final String FLEXPBY_WEEK = "flexpbyweek";
    private static final String FLEXP_HOUR = "flexphour";
    private static final String JOBNUMBER = "jobnumber";
    private static final String JOB_STATUS = "jobstatus";
    private static final String RE_SCHEDULE = "reschedule";
    private static final String RUN_ORDER = "runorder";
    private static final String RUN_LANG = "runlang";
    private static final String RUN_ORG = "runorg";
    private static final String RUN_USER = "runuser";
    private static final String APPID = "appId";
    private static final String FLEXPDAYS = "flexpdays";
    private static final Log log = LogFactory.getLog("kd.swc.hsbs.formplugin.web.basedata.schedule.CopyFromSavePlugin");
    /**
     * Shared parser for Quartz-style expressions (seconds, minutes, hours, day of month, month,
     * day of week, optional year); checkData, checkCron and genDesc use it only to reject
     * malformed text, while parseCron builds its own parser of the same type.
     */
    private static final CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    // 各月对应标签数组
    private static final String[] CKMONTH = { "ckjan", "ckfeb", "ckmar", "ckapr", "ckmay", "ckjun", "ckjul", "ckaug",
            "cksep", "ckoct", "cknov", "ckdec" };

    // 各日对应标签数组
    private static final String[] CKDATE = { "ckone", "cktwo", "ckthree", "ckfour", "ckfive", "cksix", "ckseven",
            "ckeight", "cknine", "ckten", "ckeleven", "cktwelve", "ckthirteen", "ckfourteen", "ckfifteen", "cksixteen",
            "ckseventeen", "ckeighteen", "cknineteen", "cktwenty", "cktwentyone", "cktwentytwo", "cktwentythree",
            "cktwentyfour", "cktwentyfive", "cktwentysix", "cktwentyseven", "cktwentyeight", "cktwentynine",
            "ckthirty", "ckthirtyone" };

    /**
     * Weekday check box keys, Sunday first, so index n-1 matches both Quartz day of week n and
     * Calendar.DAY_OF_WEEK n, which initWeekValue and adjustByWeekMode rely on.
     */
    private static final String[] CKWEEK = { "cksun", "ckmon", "cktues", "ckwed", "ckthur", "ckfri", "cksat" };

    /**
     * Pattern of the start time shown at the head of every generated description.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Values of the repeatmode field: DEFINE means the user types plan directly; each of the
     * others makes genDesc build plan from the controls.
     */
    private static final String DEFINE = "def";

    private static final String NOREPEAT = "n";

    private static final String YEAR = "y";

    private static final String MONTH = "m";

    private static final String WEEK = "w";

    private static final String DAY = "d";

    private static final String HOUR = "h";

    private static final String MINUTE = "mi";

    /**
     * Passed as the last argument of every ScheduleServiceHelper.genPlanDesc call in this class.
     */
    private static final int GEN_DESC_TIME_NUM = 10;

    @Override
    public void initialize() {
        super.initialize();
        // Keeps COMBDORW in step with the tab shown: the week tab stores WEEK and any other tab
        // stores DAY. Unlike setModelValue, this write is not wrapped in beginInit/endInit, and
        // propertyChanged answers a COMBDORW change by clearing the other side's settings through
        // adjustByDayOrWeek.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabselectevent) {
                String key = tabselectevent.getTabKey();
                if ("tabweekpage".equals(key)) {
                    CopyFromSavePlugin.this.getModel().setValue(COMBDORW, WEEK);
                } else {
                    CopyFromSavePlugin.this.getModel().setValue(COMBDORW, DAY);
                }
            }
        });
    }

    /**
     * 关闭时不需要处理未保存的数据
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        event.setSkipNoField(true);
    }

    /**
     * 绑定数据后拼凑计划描述
     **/
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // Restoring controls from the stored expression runs for every status other than add-new,
        // and for add-new pages opened as copies (iscopy parameter true); a plain new record keeps
        // the defaults filled in by afterCreateNewData.
        if (dealCopyPage()) {
            // Runs before LOAD_DATA is set, so the group visibility and the cycle field range for
            // the stored mode are in place before the expression is read back.
            adjustByRepeatMode();

            // 数据加载标记，用于区分是用户主动操作，还是在数据加载时带动的界面操作
            getPageCache().put(LOAD_DATA, "true");
            // 对于复制初始新增或者重复模式编辑类型，导入cron表达式到重复模式
            Tab tab = this.getControl("tabap");
            Object combdorw = this.getModel().getValue(COMBDORW);
            // Reopens the week tab when the record was saved with the by-week option of month
            // mode.
            if (combdorw != null && WEEK.equals(combdorw.toString())) {
                tab.activeTab("tabweekpage");
            }

            Object repeatmode = getModel().getValue(REPEAT_MODE);
            // A record without a mode is treated as custom here, the same default
            // adjustByRepeatMode applies to a blank mode.
            if (repeatmode == null) {
                repeatmode = DEFINE;
            }

            String cron = (String) getModel().getValue("plan");
            // Quartz fields are separated by spaces, so index 2 is the hour field; for "0 0 0/2 *
            // * ?" that is "0/2".
            String[] cronTemp = cron.split(" ");
            if (cronTemp.length > 2) {
                String hourTemp = cronTemp[2];
                // Among the expressions genDesc builds, only hour mode writes a step such as "0/2"
                // into the hour field; the hour boxes cannot show a step, so under any other mode
                // the stored mode is switched to custom.
                if (hourTemp.contains("/") && !HOUR.equals(repeatmode)) {
                    getModel().beginInit();
                    getModel().setValue(REPEAT_MODE, DEFINE);
                    getModel().endInit();
                    getView().updateView(REPEAT_MODE);
                }
            }

            // In custom mode no controls are restored: the description comes straight from plan
            // and the form is marked unchanged, so the regenerated text does not count as an edit.
            if (DEFINE.equals(repeatmode.toString())) {
                getPageCache().remove(LOAD_DATA);
                this.getModel().setValue(TXTDESC, genDefDesc(repeatmode.toString(), GEN_DESC_TIME_NUM));
                getModel().setDataChanged(false);
                return;
            }

            // LOAD_DATA is dropped before the restore and regeneration below, so repeatByHour does
            // not copy plan's hour field onto the boxes during them.
            getPageCache().remove(LOAD_DATA);

            // 若为重复模式，则根据cron表达式回填各控件
            adjustByCron();
            // 根据cron表达式重新生成计划描述
            String cronFromDB = (String) getModel().getValue("plan");
            // plan is read just before this call and again after it so the two values can be
            // compared; passing false keeps genDesc from writing its rebuilt expression into plan
            // and makes it list fire times of the stored plan.
            String txtDesc = genDesc(false, GEN_DESC_TIME_NUM);

            getModel().beginInit();
            getModel().setValue(TXTDESC, txtDesc);
            getModel().endInit();
            getView().updateView(TXTDESC);

            // The notice appears only when plan differs between the two reads, that is when one of
            // the steps in between wrote a new value into it.
            String cronFromConfiguration = (String) getModel().getValue("plan");
            // plan值不一致时才进行提醒
            if (!StringUtils.equals(cronFromDB, cronFromConfiguration)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("cron表达式与计划时间不一致，请保存更新数据。", "CopyFromSavePlugin_123", SWC_HSBS_FORMPLUGIN));
            }
        }

        // 仅自定义模式下可查看和编辑plan字段
        String repeatMode = (String) getModel().getValue(REPEAT_MODE);
        // Runs for every status, plain new records included, so plan is editable and visible only
        // in custom mode.
        if (DEFINE.equals(repeatMode)) {
            getView().setEnable(Boolean.TRUE, new String[] { "plan" });
            getView().setVisible(Boolean.TRUE, new String[] { "plan" });
        } else {
            getView().setEnable(Boolean.FALSE, new String[] { "plan" });
            getView().setVisible(Boolean.FALSE, new String[] { "plan" });
        }
        // Final reset so none of the writes made while binding leave the form flagged as modified.
        getModel().setDataChanged(false);
    }

    /**
     * 保存前校验数据并截断计划描述
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "save" operation is checked; any other operation passes through untouched.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            if (oper.getOperateKey().equals("save")) {

                // 检查数据合法性
                if (!checkData()) {
                    // Cancelling does not return early: the description is still trimmed below
                    // even when the save is refused.
                    args.setCancel(true);
                }
                Object descObj = getModel().getValue(TXTDESC);
                if (descObj != null) {
                    String desc = (String) descObj;
                    // The description is cut to its first 300 characters; a 450-character text
                    // keeps characters 0 to 299 and loses the rest.
                    if (desc.length() > 300) {
                        desc = desc.substring(0, 300);
                        getModel().setValue(TXTDESC, desc);
                    }
                }
            }
        }
    }

    /**
     * 字段值改变后，更改各个控件状态并重新生成计划描述
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();

        // 年，月按周重复切换
        if ((name.startsWith("comnoby") || name.startsWith("comweekby"))
                && getPageCache().get(LOAD_DATA) == null) {
            // The four combos whose keys start with "comnoby" or "comweekby" are per-tab copies
            // (by month, by week) of the ordinal and weekday; user edits are mirrored into COMNO
            // and COM_WEEK below, while edits made during binding, with LOAD_DATA set, are not.
            if (name.startsWith("comweekby")) {
                // getComnoOrWeekValue turns null into "", so the StringUtils.equals checks below
                // compare plain strings.
                String week = this.getComnoOrWeekValue(name);
                String no = this.getComnoOrWeekValue(COMNO);
                // Ordinal "L" with weekday "8" is refused and the changed combo is cleared before
                // anything is mirrored; a new weekday is paired with the current COMNO, and a new
                // ordinal (below) with the current COM_WEEK.
                if (StringUtils.equals(no, "L") && StringUtils.equals(week, "8")) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不支持设置最后一个自然日。", "CopyFromSavePlugin_131", SWC_HSBS_FORMPLUGIN));
                    this.setModelValue(name, "");
                    return;
                }
            }

            if (name.startsWith("comnoby")) {
                String week = this.getComnoOrWeekValue(COM_WEEK);
                String no = this.getComnoOrWeekValue(name);
                if (StringUtils.equals(no, "L") && StringUtils.equals(week, "8")) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不支持设置最后一个自然日。", "CopyFromSavePlugin_131", SWC_HSBS_FORMPLUGIN));
                    this.setModelValue(name, "");
                    return;
                }
            }
            getModel().beginInit();
            // The replace calls map either combo of a pair onto its partner: for "comweekbymonth"
            // the first line reads "comnobymonth" and the second reads "comweekbymonth" itself;
            // for "comnobyweek" the first reads "comnobyweek" itself and the second
            // "comweekbyweek". Both writes are made in init mode.
            getModel().setValue(COMNO, getModel().getValue(name.replace(COM_WEEK, COMNO)));
            getModel().setValue(COM_WEEK, getModel().getValue(name.replace(COMNO, COM_WEEK)));
            getModel().endInit();

            Object commo = getModel().getValue(COMNO);
            Object comweek = getModel().getValue(COM_WEEK);
            // Only the month-tab pair, shown in year mode, drives CKBY_WEEK: it is ticked when
            // both ordinal and weekday are non-blank and cleared otherwise.
            if (name.endsWith("bymonth")) {
                if (commo != null && comweek != null && StringUtils.isNotBlank(commo.toString())
                        && StringUtils.isNotBlank(comweek.toString())) {
                    this.setModelValue(CKBY_WEEK, Boolean.TRUE);
                } else {
                    this.setModelValue(CKBY_WEEK, Boolean.FALSE);
                }
            }
        }

        // A plan edit only refreshes the description; the early return keeps genDesc from
        // rebuilding plan from the controls and overwriting what the user typed.
        if (name.equals("plan")) {
            String repeatmode = (String) this.getView().getModel().getValue(REPEAT_MODE);
            // In custom mode genDefDesc gets "plan" as its mode, which makes it validate the
            // expression first and return an empty description if checkCron rejects it; in other
            // modes it gets DEFINE, which returns just the start sentence when plan is blank.
            if (DEFINE.equalsIgnoreCase(repeatmode)) {
                this.setModelValue(TXTDESC, genDefDesc(name, GEN_DESC_TIME_NUM));
            } else {
                this.setModelValue(TXTDESC, genDefDesc(DEFINE, GEN_DESC_TIME_NUM));
            }
            return;
        } else if (property.getName().equals(TXTDESC)) {
            // Changes to the description itself stop here, so writing it from this handler does
            // not start another round of regeneration.
            return;
        }

        // repeatMode stays "" unless the mode field itself changed, so the DEFINE branch at the
        // end is taken only when switching into custom mode.
        String repeatMode = "";
        if (name.equals(REPEAT_MODE)) {
            adjustByRepeatMode();
            repeatMode = (String) getModel().getValue(name);
        } else if (name.equals(COMBDORW)) {
            adjustByDayOrWeek();
        }
        // Detects whether the changed field is one of the twelve month boxes by matching its key
        // against CKMONTH.
        boolean isMonth = false;
        for (String propMonth : CKMONTH) {
            if (name.equals(propMonth)) {
                isMonth = true;
                break;
            }
        }

        // The month-tab ordinal and weekday combos are shown only while at least one month box is
        // ticked; the loop stops at the first ticked month.
        if (isMonth) {
            boolean changeMonth = false;
            for (String month : CKMONTH) {
                boolean isChangeMonth = Boolean.parseBoolean(this.getModel().getValue(month).toString());
                if (isChangeMonth) {
                    changeMonth = isChangeMonth;
                    break;
                }
            }
            this.getView().setVisible(changeMonth, new String[] { COMNOBY_MONTH });
            this.getView().setVisible(changeMonth, new String[] { COM_WEEKBY_MONTH });
        }

        // 重新生成计划描述
        if (repeatMode.equals(DEFINE)) {
            this.setModelValue(TXTDESC, genDefDesc(repeatMode, GEN_DESC_TIME_NUM));
        } else {

            // Every other change, including ones made in custom mode that are not to plan or the
            // mode, goes through genDesc with true, which writes the expression it ends with back
            // into plan (in custom mode that is plan's own value).
            this.setModelValue(TXTDESC, genDesc(true, GEN_DESC_TIME_NUM));
        }

    }

    /**
     * 新增时调用 自动填充开始时间等必录项
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {

        // Defaults are filled only when the form opens in add-new status.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.ADDNEW) {
            // Start and creation time share one instant, taken from this Calendar before it is
            // moved to the end time.
            Calendar instance = Calendar.getInstance();
            this.getView().getModel().setValue(STARTTIME, instance.getTime());
            this.getView().getModel().setValue("createtime", instance.getTime());
            // Calendar months count from 0, so 11 is the last month; the end time becomes the last
            // second of the last day of the given year.
            instance.set(2099, 11, 31, 23, 59, 59);
            this.getView().getModel().setValue(ENDTIME, instance.getTime());
            // genDesc with true also fills plan from the default controls, so a new record starts
            // with an expression matching its description.
            this.getModel().setValue(TXTDESC, this.genDesc(true, GEN_DESC_TIME_NUM));
        }
    }

    /**
     * 保存完成之后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // No result means nothing is refreshed.
        if (operationResult == null) {
            return;
        }
        // Only a successful operation whose object id is "save" rebuilds the description; genDesc
        // with false leaves the saved plan untouched.
        if (operationResult.isSuccess() && afterDoOperationEventArgs.getObjectId().equals("save")) {
            String repeatMode = (String) getModel().getValue(REPEAT_MODE);
            if (DEFINE.equals(repeatMode)) {
                this.setModelValue(TXTDESC, genDefDesc(repeatMode, GEN_DESC_TIME_NUM));
            } else {
                this.setModelValue(TXTDESC, genDesc(false, GEN_DESC_TIME_NUM));
            }
        }
    }

    /**
     * 检查数据的合法性
     *
     * @return 若合法，返回 true，否则为 false
     */
    private boolean checkData() {
        // Blank checks come first; the first missing field is reported by its display name through
        // the "%s" placeholder.
        String blankField = checkBlank();
        if (StringUtils.isNotEmpty(blankField)) {
            this.getView().showErrorNotification(String.format(Locale.ROOT,
                    ResManager.loadKDString("请按要求填写“%s”。", "CopyFromSavePlugin_4", SWC_HSBS_FORMPLUGIN), blankField));
            return false;
        }

        // 生效时间晚于失效时间
        Date startTime = (Date) getView().getModel().getValue(STARTTIME);
        Date endTime = (Date) getView().getModel().getValue(ENDTIME);
        String repeatmode = (String) getView().getModel().getValue(REPEAT_MODE);

        // Equal start and end times pass; only a start strictly after the end is refused.
        if (startTime != null && endTime != null && startTime.after(endTime)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("生效时间不能晚于失效时间。", "CopyFromSavePlugin_5", SWC_HSBS_FORMPLUGIN));
            return false;
        }

        // 获取计划时间
        String plan = getModel().getValue("plan").toString();
        try {

            // Custom mode gets checkCron, which also requires at least one minute between fire
            // times; other repeating modes only need a non-blank plan that parses, and no-repeat
            // skips parsing.
            if (DEFINE.equalsIgnoreCase(repeatmode)) {
                return checkCron(plan);
            }

            if (!StringUtils.equals(NOREPEAT, repeatmode)) {
                if (StringUtils.isNotBlank(plan)) {
                    // 解析 cron 表达式，用于校验 cron 表达式是否合法
                    parser.parse(plan);
                }
            }
            return true;
        } catch (Throwable e) {
            // Throwable is caught, so any failure from the parser is reported as a settings error
            // and logged instead of escaping the save handler.
            this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。", "CopyFromSavePlugin_6", SWC_HSBS_FORMPLUGIN));
            log.error("Schedule***save schedule error", e);
            return false;
        }
    }

    /**
     * 检查必填项
     */
    private String checkBlank() {
        // Fields are checked in a fixed order (number, name, start, end, cycle count) and the
        // display name of the first blank one is returned; "" means all are present.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        BasedataEntityType dataEntityType = (BasedataEntityType) getModel().getDataEntityType();

        if (StringUtils.isBlank(dataEntity.getString(NUMBER))) {
            return appendBlankField(dataEntityType, NUMBER);
        }
        if (StringUtils.isBlank(dataEntity.getString(NAME))) {
            return appendBlankField(dataEntityType, NAME);
        }

        if (StringUtils.isBlank(dataEntity.getString(STARTTIME))) {
            return appendBlankField(dataEntityType, STARTTIME);
        }
        if (StringUtils.isBlank(dataEntity.getString(ENDTIME))) {
            return appendBlankField(dataEntityType, ENDTIME);
        }
        // A cycle count of 0 counts as missing, the same value genDesc answers with an empty
        // description.
        if (StringUtils.isBlank(dataEntity.getString(CYCLE_NUM)) || 0 == dataEntity.getInt(CYCLE_NUM)) {
            return appendBlankField(dataEntityType, CYCLE_NUM);
        }

        return "";
    }

    /**
     * Returns the localized display name of the field, falling back to the raw key when the
     * property or its display name is absent.
     */
    private String appendBlankField(BasedataEntityType entityType, String fieldKey) {
        IDataEntityProperty property = entityType.findProperty(fieldKey);
        if (property != null) {
            return property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : fieldKey;
        } else {
            return fieldKey;
        }
    }

    /**
     * 获取事件的开始时间
     *
     * @return 开始时间
     */
    private Calendar getStartTime() {
        // A fresh Calendar is built on each call, so callers may move it freely; when start time
        // is empty the current time is both returned and written into the model.
        Date startTime = (Date) getView().getModel().getValue(STARTTIME);
        Calendar crStartTime = Calendar.getInstance();
        if (startTime != null) {
            crStartTime.setTimeInMillis(startTime.getTime());
        } else {
            getView().getModel().setValue(STARTTIME, crStartTime.getTime());
        }
        return crStartTime;
    }

    /**
     * 根据自定义cron生成计划描述
     *
     */
    private String genDefDesc(String repeatMode, int genDescTimeNum) {

        // Every result begins with the start sentence and a full-width comma; the fire-time text
        // from genPlanDesc, when reached, is appended after it.
        String cron = (String) getModel().getValue("plan");
        Calendar crStartTime = getStartTime();
        StringBuilder descBuilder = new StringBuilder();
        String startTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime());
        String beginStr = String.format(Locale.ROOT,
                ResManager.loadKDString("事件将于%s起开始。", "CopyFromSavePlugin_82", SWC_HSBS_FORMPLUGIN), startTime, "");
        descBuilder.append(beginStr).append('，');

        // A blank plan in custom mode yields only the start sentence, without calling genPlanDesc.
        if (StringUtils.isBlank(cron) && DEFINE.equals(repeatMode)) {

            return descBuilder.toString();
        }

        // 根据cron规则生成计划描述
        if ("plan".equals(repeatMode) && !checkCron(cron)) {

            // Only propertyChanged passes "plan" as the mode; an expression checkCron rejects
            // gives "", after checkCron has shown its own error.
            return "";
        }

        // The end time is passed to genPlanDesc with the start time; a KDException from it is
        // shown to the user and the text built so far is still returned.
        Date endTime = getModel().getDataEntity().getDate(ENDTIME);

        try {
            descBuilder.append(ScheduleServiceHelper.genPlanDesc(cron, crStartTime.getTime(), endTime, genDescTimeNum));
        } catch (KDException exception) {
            getView().showErrorNotification(exception.getErrorCode().getMessage());
        }

        return descBuilder.toString();
    }

    /**
     * 检查用户自定义cron合法性
     *
     * @return 若合法，返回 true，否则为 false
     */
    private boolean checkCron(String cron) {
        // Two checks: syntax through cron-utils, then Quartz computes the first two fire times
        // from now. Fewer than two fire times means the expression is accepted without a gap
        // check.
        try {
            // 校验 cron 表达式语法
            parser.parse(cron);
            // 创建 CronTriggerImpl 对象
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            // 计算最近两次执行时间点
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
            // An expression with one or no future fire time has no interval to measure and is
            // accepted.
            if (dates.size() <= 1) {

                return true;
            }

            // 比较最近两次执行时间点间隔，若小于1分钟，拒绝操作
            long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
            // Example: "0/30 * * * * ?" fires every 30 seconds, a gap of 30000 ms, and is refused;
            // "0 0/5 * * * ?" has a gap of 300000 ms and passes.
            if (leadTime >= 60 * 1000L) {

                return true;
            }

            this.getView()
                    .showErrorNotification(ResManager.loadKDString("\"cron表达式\"的周期设置有误，只支持分钟级别的周期。",
                            "CopyFromSavePlugin_94", SWC_HSBS_FORMPLUGIN));
            return false;
        } catch (Exception e) {
            // Any exception, from either parser or from computing fire times, is reported as an
            // invalid expression and gives false.
            this.getView().showErrorNotification(
                    ResManager.loadKDString("\"cron表达式\"设置错误，请修改。", "CopyFromSavePlugin_93", SWC_HSBS_FORMPLUGIN));
            return false;
        }
    }

    /**
     * 根据当前时间和各个模式生成对应的计划描述
     * 
     * @param isCallByPropertyChanged
     *            是否属性改变事件触发
     */
    private String genDesc(boolean isCallByPropertyChanged, int genDescTimeNum) {

        // A missing or zero cycle count gives an empty description and leaves plan unchanged.
        Object cyclenumObj = getView().getModel().getValue(CYCLE_NUM);
        if (StringUtils.isBlank(cyclenumObj) || Long.parseLong(cyclenumObj.toString()) == 0L) {

            return "";
        }
        // 获取计划时间
        CronStruct cron = new CronStruct();
        // 事件起始时间
        Calendar crStartTime = getStartTime();
        // The defaults pin the expression to the start moment: a start at 14:05 on day 3 of month
        // 6 gives seconds "0", minutes "5", hours "14", day "3", month "6", weekday "?" and the
        // start year; each mode below then loosens the fields it repeats over.
        cron.setSeconds("0");
        cron.setMinutes(String.valueOf(crStartTime.get(Calendar.MINUTE)));
        cron.setHours(String.valueOf(crStartTime.get(Calendar.HOUR_OF_DAY)));
        cron.setDayOfMonth(String.valueOf(crStartTime.get(Calendar.DAY_OF_MONTH)));
        cron.setMonth(String.valueOf(crStartTime.get(Calendar.MONTH) + 1));
        cron.setDayOfWeek("?");
        cron.setYear(String.valueOf(crStartTime.get(Calendar.YEAR)));

        // 获取重复模式的值
        String repeatMode = (String) getView().getModel().getValue(REPEAT_MODE);
        // 获取重复周期
        int cyclenum = (int) getView().getModel().getValue(CYCLE_NUM);
        String startTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime());
        String beginStr = String.format(Locale.ROOT,
                ResManager.loadKDString("事件将于%s起开始。", "CopyFromSavePlugin_82", SWC_HSBS_FORMPLUGIN), startTime);
        // Every mode except no-repeat keeps this opening sentence before its own text.
        cron.getDescBuf().append(beginStr).append('，');
        // 根据设置项更改对应的cron以及描述
        switch (repeatMode) {
            // No-repeat replaces the opening with a one-time sentence whose time shows seconds as
            // 00; the expression stays pinned to the start moment and no fire-time text is added.
            case NOREPEAT:
                // 不重复模式
                cron.getDescBuf().setLength(0);
                crStartTime.set(Calendar.SECOND, 0);
                cron.getDescBuf().append(ResManager.loadKDString("事件于", "CopyFromSavePlugin_125", SWC_HSBS_FORMPLUGIN))
                        .append(new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime()))
                        .append(ResManager.loadKDString("执行一次。", "CopyFromSavePlugin_126", SWC_HSBS_FORMPLUGIN));
                break;
            // Hours come from the hour boxes first; in minute mode an empty selection becomes "*",
            // every hour.
            case MINUTE:
                // 配置小时cron
                cron = repeatByHour(cron, repeatMode);
                // 分钟模式
                if (cyclenum > 1) {
                    // 周期超过59分钟时按每59分钟重复处理
                    if (cyclenum > 59) {
                        cyclenum = 59;
                        this.setModelValue(CYCLE_NUM, 59);
                        this.getView().showErrorNotification(ResManager.loadKDString("周期为分钟，最多每59分钟重复一次。",
                                "CopyFromSavePlugin_134", SWC_HSBS_FORMPLUGIN));
                    }
                    // Cycle 15 gives "0/15", firing at minutes 0, 15, 30 and 45; values above 59
                    // are cut to 59 and written back, 1 gives "*", and negative values become 1.
                    cron.setMinutes("0/" + cyclenum);
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。",
                                "CopyFromSavePlugin_135", SWC_HSBS_FORMPLUGIN));
                    }
                    cron.setMinutes("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SWC_HSBS_FORMPLUGIN))
                        .append(cyclenum)
                        .append(ResManager.loadKDString("分钟重复。", "CopyFromSavePlugin_14", SWC_HSBS_FORMPLUGIN));
                // Day, month and year are opened up so only the hour and minute fields restrict
                // firing.
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            // Hour mode: cycle 6 gives "0/6" (hours 0, 6, 12 and 18) and values above 23 become
            // 23; the minute stays at the start minute and the hour boxes are not consulted.
            case HOUR:
                // 小时模式
                if (cyclenum > 1) {
                    // 周期超过23小时时按每23小时重复处理
                    if (cyclenum > 23) {
                        cyclenum = 23;
                        this.getModel().setValue(CYCLE_NUM, 23);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("周期为小时，最多每24小时重复一次。", "CopyFromSavePlugin_16", SWC_HSBS_FORMPLUGIN));
                    }
                    cron.setHours("0/" + cyclenum);
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。",
                                "CopyFromSavePlugin_135", SWC_HSBS_FORMPLUGIN));
                    }
                    cron.setHours("*");
                }

                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SWC_HSBS_FORMPLUGIN))
                        .append(cyclenum)
                        .append(ResManager.loadKDString("小时重复。", "CopyFromSavePlugin_15", SWC_HSBS_FORMPLUGIN));
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            case DAY:
                // 天模式
                if (cyclenum > 1) {
                    // 周期超过31天时按每31天重复处理
                    if (cyclenum > 31) {
                        cyclenum = 31;
                        this.getModel().setValue(CYCLE_NUM, 31);
                        this.getView().showErrorNotification(ResManager.loadKDString("周期为天，每31天重复一次。",
                                "CopyFromSavePlugin_99", SWC_HSBS_FORMPLUGIN));
                    }
                    cron.setDayOfMonth("*/" + cyclenum);
                    cron.getDescBuf().append(ResManager.loadKDString("每月1日开始", "CopyFromSavePlugin_88",
                            SWC_HSBS_FORMPLUGIN));
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。",
                                "CopyFromSavePlugin_135", SWC_HSBS_FORMPLUGIN));
                    }
                    cron.setDayOfMonth("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SWC_HSBS_FORMPLUGIN))
                        .append(cyclenum)
                        .append(ResManager.loadKDString("天", "CopyFromSavePlugin_115", SWC_HSBS_FORMPLUGIN));
                // 重复设置按小时
                cron = repeatByHour(cron, repeatMode);

                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, SWC_HSBS_FORMPLUGIN));
                break;
            // Week mode puts the cycle count only into the text; the weekday boxes then set day of
            // week, and repeatByWeek clears day of month to "?" when a weekday list is used.
            case WEEK:
                // 周模式
                // 重复周期
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SWC_HSBS_FORMPLUGIN))
                        .append(cyclenum)
                        .append(ResManager.loadKDString("周", "CopyFromSavePlugin_18", SWC_HSBS_FORMPLUGIN));
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setYear(null);
                // 配置星期cron
                cron = repeatByWeek(cron);
                // 配置小时cron
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, SWC_HSBS_FORMPLUGIN));
                break;
            case MONTH:
                // 月模式
                if (cyclenum > 1) {
                    // 周期超过12个月时按每12月重复处理
                    if (cyclenum > 12) {
                        cyclenum = 12;
                        this.getModel().setValue(CYCLE_NUM, 12);
                        this.getView().showErrorNotification(ResManager.loadKDString("周期为月，最多每12月重复一次。",
                                "CopyFromSavePlugin_100", SWC_HSBS_FORMPLUGIN));
                    }
                    // The month step is written before the day and hour helpers run, so they keep
                    // it.
                    cron.setMonth("*/" + cyclenum);
                    cron.getDescBuf().append(ResManager.loadKDString("从每年1月开始", "CopyFromSavePlugin_91",
                            SWC_HSBS_FORMPLUGIN));
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(ResManager.loadKDString("重复周期必须大于0。",
                                "CopyFromSavePlugin_135", SWC_HSBS_FORMPLUGIN));
                    }
                    cron.setMonth("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SWC_HSBS_FORMPLUGIN))
                        .append(cyclenum)
                        .append(ResManager.loadKDString("月", "CopyFromSavePlugin_20", SWC_HSBS_FORMPLUGIN));
                // 月天小时
                cron.setYear(null);
                cron = repeatByMonthDay(cron, repeatMode);
                cron = repeatByHour(cron, repeatMode);
                // 重复模式
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, SWC_HSBS_FORMPLUGIN));
                break;
            // Year mode accepts only a cycle of 1; any other non-zero value is reset to 1 with a
            // notice.
            case YEAR:
                // 年模式
                if (cyclenum > 1 || cyclenum < 0) {
                    cyclenum = 1;
                    this.setModelValue(CYCLE_NUM, 1);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("暂只支持周期为每年", "CopyFromSavePlugin_87", SWC_HSBS_FORMPLUGIN));
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, SWC_HSBS_FORMPLUGIN))
                        .append(cyclenum)
                        .append(ResManager.loadKDString("年", "CopyFromSavePlugin_21", SWC_HSBS_FORMPLUGIN));
                cron.setYear(null);
                // 年的月天小时
                cron = repeatByMonthly(cron, isCallByPropertyChanged);
                // The day phrase is added by repeatByMonthly for property-change calls and here
                // for the others, so the text gets exactly one day phrase in each case; with
                // by-week ticked repeatByNoWeek writes it instead.
                if (!isCallByPropertyChanged && !(Boolean) getView().getModel().getValue(CKBY_WEEK)) {
                    cron = repeatByStartTimeDayOfMonth(cron, cron.getDayOfMonth());
                }
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, SWC_HSBS_FORMPLUGIN));
                break;
            default:
                break;
        }
        // In custom mode the expression is the user's plan, checked through checkCron; in every
        // other mode it is the text built in cron and only its syntax is checked. Errors are shown
        // and logged, but the description is still built.
        String cronStr = "";
        if (DEFINE.equals(repeatMode)) {
            cronStr = (String) getModel().getValue("plan");
            checkCron(cronStr);

        } else {
            cronStr = cron.toString();

            try {
                // 解析 cron 表达式，用于校验 cron 表达式是否合法
                parser.parse(cronStr);
            } catch (Throwable e) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("计划时间设置错误。", "CopyFromSavePlugin_6", SWC_HSBS_FORMPLUGIN));
                log.error("Schedule***save schedule error", e);
            }
        }

        // Only property-change calls store the expression; binding and after-save calls leave the
        // saved plan as it is.
        if (isCallByPropertyChanged) {

            this.setModelValue("plan", cronStr);
        }

        // For repeating modes the fire-time text is appended; when not called from a property
        // change it describes the saved plan rather than the one just built.
        if (!NOREPEAT.equals(repeatMode)) {
            if (!isCallByPropertyChanged) {
                cronStr = String.valueOf(getModel().getValue("plan"));
            }
            Date endTime = getModel().getDataEntity().getDate(ENDTIME);
            try {
                cron.getDescBuf()
                        .append(ScheduleServiceHelper.genPlanDesc(cronStr, crStartTime.getTime(), endTime,
                                genDescTimeNum));
            } catch (KDException exception) {
                getView().showErrorNotification(exception.getErrorCode().getMessage());
            }
        }

        return cron.getDescBuf().toString();
    }

    /**
     * 生成 hour 部分的 cron 和计划描述
     */
    private CronStruct repeatByHour(CronStruct cron, String repeatMode) {
        // Ticked hours are gathered in order 0 to 23: boxes 8 and 14 give the hour list "8,14" and
        // the text "8时,14时".
        IDataModel dataModel = this.getView().getModel();
        StringBuilder cronExp = new StringBuilder();// cron中的小时
        StringBuilder cronDesc = new StringBuilder();// 计划描述中的小时
        // 开始循环获取小时的cron
        Stream.iterate(0, vx -> vx += 1).limit(24).forEachOrdered(hourOfDay -> {
            String hour = hourOfDay < 10 ? CKHOUR_0 + hourOfDay : CKHOUR + hourOfDay;
            boolean checked = (boolean) dataModel.getValue(hour);
            if (checked) {
                cronExp.append(hourOfDay).append(',');
                cronDesc.append(hourOfDay).append(ResManager.loadKDString("时", "CopyFromSavePlugin_92", SWC_HSBS_FORMPLUGIN))
                        .append(',');
            }
        });

        // While LOAD_DATA is set, the hour field of plan is copied onto the boxes, except in hour
        // mode or for "*"; cronExp was already read above, so the copied boxes count from the next
        // call.
        if (getPageCache().get(LOAD_DATA) != null) {

            String plan = (String) this.getModel().getValue("plan");
            if (StringUtils.isNotBlank(plan)) {
                String[] crons = plan.trim().split(" +");
                // 秒 分 时 日(每月表示第几日) 月(哪几个月) 周 年 --Quartz
                if (crons.length >= 6) {
                    String hourCron = crons[2];
                    // 将cron表达式中的小时回填到勾选框
                    if (StringUtils.isNotEmpty(hourCron) &&

                            !HOUR.equalsIgnoreCase(repeatMode) && !"*".equals(hourCron)) {
                        String[] hours = hourCron.split(",");
                        Arrays.stream(hours).forEach(hourValue -> {
                            this.getModel().beginInit();
                            String hour = Integer.parseInt(hourValue) < 10 ? CKHOUR_0 + hourValue : CKHOUR + hourValue;
                            this.getModel().setValue(hour, "1");
                            this.getModel().endInit();
                            this.getView().updateView(hour);
                        });
                    }
                }
            }
        }

        String cronExpStr = cronExp.toString();
        String cronDescStr = cronDesc.toString();

        // 没有选择任何小时时，分钟模式改成*，其他模式沿用原cron中的小时
        if (cronExpStr.length() > 0) {
            // The trailing comma added after each hour is removed.
            cronExpStr = cronExpStr.substring(0, cronExpStr.length() - 1);
        } else {

            // With nothing ticked, minute mode uses "*" and every other mode keeps the hour
            // already in cron, which genDesc set from the start time.
            cronExpStr = MINUTE.equals(repeatMode) ? "*" : cron.getHours();
        }

        // 描述中没有选择具体的小时时，使用cron中的第一个小时
        if (cronDescStr.length() > 0) {
            // The text names the ticked hours; when none are ticked and the hour field is not "*",
            // repeatByStartTimeHours names its first hour.
            cron.getDescBuf().append(cronDescStr.substring(0, cronDescStr.length() - 1));
        } else if (!StringUtils.equals("*", cronExpStr)) {
            cron = repeatByStartTimeHours(cron, cronExpStr);
        }

        cron.setHours(cronExpStr);

        return cron;
    }

    /**
     * 设置默认小时时间
     */
    private CronStruct repeatByStartTimeHours(CronStruct cron, String hoursStr) {
        // Appends only the first entry of a comma list: "8,14" gives "8时".
        String[] hours = hoursStr.split(",");
        cron.getDescBuf().append(hours[0]).append(ResManager.loadKDString("时", "CopyFromSavePlugin_92", SWC_HSBS_FORMPLUGIN));
        return cron;
    }

    /**
     * 生成 week 部分的 cron 和计划描述
     */
    private CronStruct repeatByWeek(CronStruct cron) {
        // The first ticked day is prefixed with the "的" connector and later ones with a comma; day
        // numbers follow Quartz, 1 for Sunday up to 7 for Saturday.
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, SWC_HSBS_FORMPLUGIN);
        String weekDays = "";
        if ((Boolean) dataModel.getValue("cksun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期日", "CopyFromSavePlugin_23", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            weekDays = "1,";
        }
        if ((Boolean) dataModel.getValue("ckmon")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期一", "CopyFromSavePlugin_24", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "2,";
        }
        if ((Boolean) dataModel.getValue("cktues")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期二", "CopyFromSavePlugin_25", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "3,";
        }
        if ((Boolean) dataModel.getValue("ckwed")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期三", "CopyFromSavePlugin_26", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "4,";
        }
        if ((Boolean) dataModel.getValue("ckthur")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期四", "CopyFromSavePlugin_27", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "5,";
        }
        if ((Boolean) dataModel.getValue("ckfri")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期五", "CopyFromSavePlugin_28", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            weekDays += "6,";
        }
        if ((Boolean) dataModel.getValue("cksat")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期六", "CopyFromSavePlugin_29", SWC_HSBS_FORMPLUGIN));
            weekDays += "7,";
        }
        // With no day ticked, the day-of-week field already in cron is kept; from genDesc that is
        // "?", which leaves day of month at "*", so the plan fires every day, as the text says.
        if (weekDays.length() == 0) {

            if (StringUtils.isEmpty(cron.getDayOfWeek())) {
                weekDays = String.valueOf(this.getStartTime().get(Calendar.DAY_OF_WEEK));
            } else {
                weekDays = cron.getDayOfWeek();
            }

            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("每一天", "CopyFromSavePlugin_124", SWC_HSBS_FORMPLUGIN));
        } else {
            weekDays = weekDays.substring(0, weekDays.length() - 1);
        }
        // Quartz needs "?" in one of day of month and day of week, so a concrete weekday list
        // clears day of month.
        if (!"?".equals(weekDays)) {
            cron.setDayOfMonth("?");
        }

        cron.setDayOfWeek(weekDays);

        return cron;
    }

    /**
     * 生成month模式 天 部分的 cron 和计划描述
     */
    private CronStruct repeatByMonthDay(CronStruct cron, String repeatMode) {
        // Month mode set to by-week takes its day from repeatByNoWeek; otherwise the ticked day
        // boxes or the last-day box decide the day of month.
        IDataModel dataModel = getView().getModel();
        String byDayOrWeek = (String) dataModel.getValue(COMBDORW);

        if (WEEK.equals(byDayOrWeek)) {
            cron = repeatByNoWeek(cron);
        } else {

            String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, SWC_HSBS_FORMPLUGIN);
            String days = "";

            Map<String, SchConfigCkBean> keyTips = initCkTipMap();

            // 获取每个日期对应的标签和天数
            if (!StringUtils.equals(repeatMode, YEAR)) {
                // Days are gathered only outside year mode; otherwise days stays empty and the
                // fallback below applies.
                StringBuilder sbDays = new StringBuilder();
                // The last-day box overrides every day box and gives "L".
                if ((Boolean) dataModel.getValue("cklastday")) {
                    // 选中了最后一日
                    cron.getDescBuf().append(conStr)
                            .append(ResManager.loadKDString("最后一日", "CopyFromSavePlugin_81", SWC_HSBS_FORMPLUGIN));
                    sbDays.append("L,");
                } else {

                    // keyTips keeps insertion order, so ticked days appear ascending: days 1, 15
                    // and 31 give "1,15,31" and the matching text.
                    for (Map.Entry<String, SchConfigCkBean> entry : keyTips.entrySet()) {

                        String key = entry.getKey();
                        SchConfigCkBean bean = entry.getValue();

                        if ((Boolean) dataModel.getValue(key)) {
                            cron.getDescBuf().append(conStr).append(bean.getTip());
                            conStr = ",";
                            sbDays.append(bean.getDays());
                        }
                    }
                }
                days = sbDays.toString();
            }
            // 如果全都没选，默认从开始时间
            if (days.length() == 0) {

                // With no day chosen, the day already in cron, the start day set by genDesc, is
                // kept and only its first entry is named in the text.
                if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                    days = String.valueOf(getStartTime().get(Calendar.DAY_OF_MONTH));
                } else {

                    days = cron.getDayOfMonth();
                }

                cron = repeatByStartTimeDayOfMonth(cron, days);
            } else {
                // 去掉末尾的逗号
                days = days.substring(0, days.length() - 1);
            }

            cron.setDayOfMonth(days);
            // As in repeatByWeek, a concrete day list forces day of week to "?".
            if (!"?".equals(days)) {
                cron.setDayOfWeek("?");
            }
        }

        return cron;
    }

    /**
     * 初始化匹配月中具体日期的标签-提示语-值集合
     */
    private Map<String, SchConfigCkBean> initCkTipMap() {
        // Insertion-ordered map from each day check box to its label and cron fragment with
        // trailing comma; capacity 48 holds the 31 entries under the default 0.75 load factor
        // (threshold 36) without resizing.
        Map<String, SchConfigCkBean> keyTips = new LinkedHashMap<>(48);
        keyTips.put("ckone", new SchConfigCkBean(ResManager.loadKDString("1日", "CopyFromSavePlugin_30", SWC_HSBS_FORMPLUGIN),
                "1,"));
        keyTips.put("cktwo", new SchConfigCkBean(ResManager.loadKDString("2日", "CopyFromSavePlugin_31", SWC_HSBS_FORMPLUGIN),
                "2,"));
        keyTips.put("ckthree", new SchConfigCkBean(
                ResManager.loadKDString("3日", "CopyFromSavePlugin_32", SWC_HSBS_FORMPLUGIN), "3,"));
        keyTips.put("ckfour", new SchConfigCkBean(
                ResManager.loadKDString("4日", "CopyFromSavePlugin_33", SWC_HSBS_FORMPLUGIN), "4,"));
        keyTips.put("ckfive", new SchConfigCkBean(
                ResManager.loadKDString("5日", "CopyFromSavePlugin_34", SWC_HSBS_FORMPLUGIN), "5,"));
        keyTips.put("cksix", new SchConfigCkBean(ResManager.loadKDString("6日", "CopyFromSavePlugin_35", SWC_HSBS_FORMPLUGIN),
                "6,"));
        keyTips.put("ckseven", new SchConfigCkBean(
                ResManager.loadKDString("7日", "CopyFromSavePlugin_36", SWC_HSBS_FORMPLUGIN), "7,"));
        keyTips.put("ckeight", new SchConfigCkBean(
                ResManager.loadKDString("8日", "CopyFromSavePlugin_37", SWC_HSBS_FORMPLUGIN), "8,"));
        keyTips.put("cknine", new SchConfigCkBean(
                ResManager.loadKDString("9日", "CopyFromSavePlugin_38", SWC_HSBS_FORMPLUGIN), "9,"));
        keyTips.put("ckten", new SchConfigCkBean(
                ResManager.loadKDString("10日", "CopyFromSavePlugin_39", SWC_HSBS_FORMPLUGIN), "10,"));
        keyTips.put("ckeleven", new SchConfigCkBean(
                ResManager.loadKDString("11日", "CopyFromSavePlugin_40", SWC_HSBS_FORMPLUGIN), "11,"));
        keyTips.put("cktwelve", new SchConfigCkBean(
                ResManager.loadKDString("12日", "CopyFromSavePlugin_41", SWC_HSBS_FORMPLUGIN), "12,"));
        keyTips.put("ckthirteen", new SchConfigCkBean(
                ResManager.loadKDString("13日", "CopyFromSavePlugin_42", SWC_HSBS_FORMPLUGIN), "13,"));
        keyTips.put("ckfourteen", new SchConfigCkBean(
                ResManager.loadKDString("14日", "CopyFromSavePlugin_43", SWC_HSBS_FORMPLUGIN), "14,"));
        keyTips.put("ckfifteen", new SchConfigCkBean(
                ResManager.loadKDString("15日", "CopyFromSavePlugin_44", SWC_HSBS_FORMPLUGIN), "15,"));
        keyTips.put("cksixteen", new SchConfigCkBean(
                ResManager.loadKDString("16日", "CopyFromSavePlugin_45", SWC_HSBS_FORMPLUGIN), "16,"));
        keyTips.put("ckseventeen", new SchConfigCkBean(
                ResManager.loadKDString("17日", "CopyFromSavePlugin_46", SWC_HSBS_FORMPLUGIN), "17,"));
        keyTips.put("ckeighteen", new SchConfigCkBean(
                ResManager.loadKDString("18日", "CopyFromSavePlugin_47", SWC_HSBS_FORMPLUGIN), "18,"));
        keyTips.put("cknineteen", new SchConfigCkBean(
                ResManager.loadKDString("19日", "CopyFromSavePlugin_48", SWC_HSBS_FORMPLUGIN), "19,"));
        keyTips.put("cktwenty", new SchConfigCkBean(
                ResManager.loadKDString("20日", "CopyFromSavePlugin_49", SWC_HSBS_FORMPLUGIN), "20,"));
        keyTips.put("cktwentyone", new SchConfigCkBean(
                ResManager.loadKDString("21日", "CopyFromSavePlugin_50", SWC_HSBS_FORMPLUGIN), "21,"));
        keyTips.put("cktwentytwo", new SchConfigCkBean(
                ResManager.loadKDString("22日", "CopyFromSavePlugin_51", SWC_HSBS_FORMPLUGIN), "22,"));
        keyTips.put("cktwentythree", new SchConfigCkBean(
                ResManager.loadKDString("23日", "CopyFromSavePlugin_52", SWC_HSBS_FORMPLUGIN), "23,"));
        keyTips.put("cktwentyfour", new SchConfigCkBean(
                ResManager.loadKDString("24日", "CopyFromSavePlugin_53", SWC_HSBS_FORMPLUGIN), "24,"));
        keyTips.put("cktwentyfive", new SchConfigCkBean(
                ResManager.loadKDString("25日", "CopyFromSavePlugin_54", SWC_HSBS_FORMPLUGIN), "25,"));
        keyTips.put("cktwentysix", new SchConfigCkBean(
                ResManager.loadKDString("26日", "CopyFromSavePlugin_55", SWC_HSBS_FORMPLUGIN), "26,"));
        keyTips.put("cktwentyseven", new SchConfigCkBean(
                ResManager.loadKDString("27日", "CopyFromSavePlugin_56", SWC_HSBS_FORMPLUGIN), "27,"));
        keyTips.put("cktwentyeight", new SchConfigCkBean(
                ResManager.loadKDString("28日", "CopyFromSavePlugin_57", SWC_HSBS_FORMPLUGIN), "28,"));
        keyTips.put("cktwentynine", new SchConfigCkBean(
                ResManager.loadKDString("29日", "CopyFromSavePlugin_58", SWC_HSBS_FORMPLUGIN), "29,"));
        keyTips.put("ckthirty", new SchConfigCkBean(
                ResManager.loadKDString("30日", "CopyFromSavePlugin_59", SWC_HSBS_FORMPLUGIN), "30,"));
        keyTips.put("ckthirtyone", new SchConfigCkBean(
                ResManager.loadKDString("31日", "CopyFromSavePlugin_60", SWC_HSBS_FORMPLUGIN), "31,"));

        return keyTips;
    }

    /**
     * 按第几个星期几的方式重复
     */
    private CronStruct repeatByNoWeek(CronStruct cron) {
        // no is the ordinal ("1" to "5" or "L") and noWeek the weekday ("1" to "7" for Sunday to
        // Saturday, "8" natural day, "9" working day); both must be set, otherwise the day already
        // in cron is kept.
        IDataModel dataModel = this.getView().getModel();
        String no = (String) dataModel.getValue(COMNO);
        String noWeek = (String) dataModel.getValue(COM_WEEK);

        if (StringUtils.isNotBlank(no) && StringUtils.isNotBlank(noWeek)) {
            // The text gets the ordinal word and then the weekday word; an unknown code adds
            // nothing.
            switch (no) {
                case "1":
                    cron.getDescBuf().append(ResManager.loadKDString("第一个", "CopyFromSavePlugin_61", SWC_HSBS_FORMPLUGIN));
                    break;
                case "2":
                    cron.getDescBuf().append(ResManager.loadKDString("第二个", "CopyFromSavePlugin_62", SWC_HSBS_FORMPLUGIN));
                    break;
                case "3":
                    cron.getDescBuf().append(ResManager.loadKDString("第三个", "CopyFromSavePlugin_63", SWC_HSBS_FORMPLUGIN));
                    break;
                case "4":
                    cron.getDescBuf().append(ResManager.loadKDString("第四个", "CopyFromSavePlugin_64", SWC_HSBS_FORMPLUGIN));
                    break;
                case "5":
                    cron.getDescBuf().append(ResManager.loadKDString("第五个", "CopyFromSavePlugin_65", SWC_HSBS_FORMPLUGIN));
                    break;
                case "L":
                    cron.getDescBuf().append(ResManager.loadKDString("最后一个", "CopyFromSavePlugin_66", SWC_HSBS_FORMPLUGIN));
                    break;
                default:
                    break;
            }
            switch (noWeek) {
                case "1":
                    cron.getDescBuf().append(ResManager.loadKDString("星期日", "CopyFromSavePlugin_23", SWC_HSBS_FORMPLUGIN));
                    break;
                case "2":
                    cron.getDescBuf().append(ResManager.loadKDString("星期一", "CopyFromSavePlugin_24", SWC_HSBS_FORMPLUGIN));
                    break;
                case "3":
                    cron.getDescBuf().append(ResManager.loadKDString("星期二", "CopyFromSavePlugin_25", SWC_HSBS_FORMPLUGIN));
                    break;
                case "4":
                    cron.getDescBuf().append(ResManager.loadKDString("星期三", "CopyFromSavePlugin_26", SWC_HSBS_FORMPLUGIN));
                    break;
                case "5":
                    cron.getDescBuf().append(ResManager.loadKDString("星期四", "CopyFromSavePlugin_27", SWC_HSBS_FORMPLUGIN));
                    break;
                case "6":
                    cron.getDescBuf().append(ResManager.loadKDString("星期五", "CopyFromSavePlugin_28", SWC_HSBS_FORMPLUGIN));
                    break;
                case "7":
                    cron.getDescBuf().append(ResManager.loadKDString("星期六", "CopyFromSavePlugin_29", SWC_HSBS_FORMPLUGIN));
                    break;
                case "8":
                    cron.getDescBuf().append(ResManager.loadKDString("自然日", "CopyFromSavePlugin_67", SWC_HSBS_FORMPLUGIN));
                    break;
                case "9":
                    cron.getDescBuf().append(ResManager.loadKDString("工作日", "CopyFromSavePlugin_68", SWC_HSBS_FORMPLUGIN));
                    break;
                default:
                    break;
            }

            // Comparisons are on strings, so "1" to "7" fall in the weekday range. Ordinal "2"
            // with weekday "2" gives "2#2", the second Monday; "L" with "6" gives "6L", the last
            // Friday; day of month becomes "?".
            if (noWeek.compareTo("1") >= 0 && noWeek.compareTo("8") < 0) {
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    cron.setDayOfWeek(noWeek + '#' + no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfWeek(noWeek + "L");
                }
                cron.setDayOfMonth("?");
            } else if (noWeek.equals("8")) {
                // For a natural day the ordinal is the day of the month itself, so ordinal "3"
                // gives day "3"; ordinal "L" gives "1L". propertyChanged refuses "L" with "8" when
                // set through the combos.
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    // 第n个自然日即当月第n日
                    cron.setDayOfMonth(no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfMonth("1L");
                }
                cron.setDayOfWeek("?");

            } else if (noWeek.equals("9")) {
                // Quartz's "W" keeps to the month, so "1W" is its first working day and "LW" its
                // last. Quartz has no form for the second to fifth working day.
                if (no.compareTo("2") >= 0 && no.compareTo("5") <= 0) {
                    // Traced: ordinal "3" gives day of week "4#3" with day of month "?".
                    String workday = String.valueOf(Integer.parseInt(no) + 1);
                    cron.setDayOfWeek(workday + '#' + no);
                    cron.setDayOfMonth("?");
                } else if (no.compareTo("1") == 0 || no.compareTo("L") == 0) {
                    cron.setDayOfMonth(no + 'W');
                    cron.setDayOfWeek("?");
                }
            }

        } else {
            // With the ordinal or weekday missing, the day already in cron is kept and only named
            // in the text.
            String days = "";

            if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                days = String.valueOf(this.getStartTime().get(Calendar.DAY_OF_MONTH));
            } else {
                days = cron.getDayOfMonth();
            }

            cron = repeatByStartTimeDayOfMonth(cron, days);
        }
        return cron;
    }

    /**
     * 生成 month 部分的 cron 和计划描述
     */
    private CronStruct repeatByMonthly(CronStruct cron, boolean isCallByProperyChanged) {
        // Same pattern as repeatByWeek for the twelve month boxes: "的" before the first ticked
        // month, commas after, values 1 to 12.
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, SWC_HSBS_FORMPLUGIN);
        String months = "";
        if ((Boolean) dataModel.getValue("ckjan")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("一月", "CopyFromSavePlugin_69", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months = "1,";
        }
        if ((Boolean) dataModel.getValue("ckfeb")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("二月", "CopyFromSavePlugin_70", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "2,";
        }
        if ((Boolean) dataModel.getValue("ckmar")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("三月", "CopyFromSavePlugin_71", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "3,";
        }
        if ((Boolean) dataModel.getValue("ckapr")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("四月", "CopyFromSavePlugin_72", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "4,";
        }
        if ((Boolean) dataModel.getValue("ckmay")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("五月", "CopyFromSavePlugin_73", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "5,";
        }
        if ((Boolean) dataModel.getValue("ckjun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("六月", "CopyFromSavePlugin_74", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "6,";
        }
        if ((Boolean) dataModel.getValue("ckjul")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("七月", "CopyFromSavePlugin_75", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "7,";
        }
        if ((Boolean) dataModel.getValue("ckaug")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("八月", "CopyFromSavePlugin_76", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "8,";
        }
        if ((Boolean) dataModel.getValue("cksep")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("九月", "CopyFromSavePlugin_77", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "9,";
        }
        if ((Boolean) dataModel.getValue("ckoct")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十月", "CopyFromSavePlugin_78", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "10,";
        }
        if ((Boolean) dataModel.getValue("cknov")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十一月", "CopyFromSavePlugin_79", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "11,";
        }
        if ((Boolean) dataModel.getValue("ckdec")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十二月", "CopyFromSavePlugin_80", SWC_HSBS_FORMPLUGIN));
            conStr = ",";
            months += "12,";
        }
        // 如果全都没选，默认从开始时间
        if (months.length() == 0) {
            // With no month ticked, the month in cron, which genDesc set to the start month, is
            // kept and named in the text.
            if (StringUtils.isEmpty(cron.getMonth())) {
                months = String.valueOf(this.getStartTime().get(Calendar.MONTH) + 1);
            } else {
                months = cron.getMonth();
            }

            cron = repeatByStartTimeMonth(cron, months);
        } else {
            months = months.substring(0, months.length() - 1);
        }

        cron.setMonth(months);

        // By-week year plans take their day from the ordinal and weekday; otherwise the day phrase
        // is written here only for property-change calls, and genDesc writes it for the others.
        if ((Boolean) dataModel.getValue(CKBY_WEEK)) {
            cron = repeatByNoWeek(cron);
        } else if (isCallByProperyChanged) {
            String days = "";

            if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                days = String.valueOf(this.getStartTime().get(Calendar.DAY_OF_MONTH));
            } else {
                days = cron.getDayOfMonth();
            }

            cron = repeatByStartTimeDayOfMonth(cron, days);
        }
        return cron;
    }

    /**
     * 设置默认月份
     */
    private CronStruct repeatByStartTimeMonth(CronStruct cron, String monthsStr) {
        String[] months = monthsStr.split(",");
        cron.getDescBuf().append(ResManager.loadKDString("的", SAVE_PLUGIN_22, SWC_HSBS_FORMPLUGIN)).append(months[0])
                .append(ResManager.loadKDString("月", "CopyFromSavePlugin_20", SWC_HSBS_FORMPLUGIN));
        return cron;
    }

    /**
     * 设置默认天
     */
    private CronStruct repeatByStartTimeDayOfMonth(CronStruct cron, String daysStr) {
        // "3,15" gives "的3日"; only the text changes, the day-of-month field stays as it is.
        String[] days = daysStr.split(",");
        cron.getDescBuf().append(ResManager.loadKDString("的", SAVE_PLUGIN_22, SWC_HSBS_FORMPLUGIN)).append(days[0])
                .append(ResManager.loadKDString("日", "CopyFromSavePlugin_90", SWC_HSBS_FORMPLUGIN));
        return cron;
    }

    /**
     * Reads a model value as a string, giving "" for null.
     */
    private String getComnoOrWeekValue(String key) {
        String value = "";
        Object valueObj = this.getModel().getValue(key);
        if (valueObj != null) {
            value = String.valueOf(valueObj);
        }
        return value;
    }

    /**
     * 切换按日/周时显隐处理
     */
    private void adjustByDayOrWeek() {
        // Switching to week unticks all 31 day boxes; switching to day clears both by-week combos
        // and writes "" into COMNO and COM_WEEK on the data entity directly, without an updateView
        // call.
        String byDayOrWeek = (String) getModel().getValue(COMBDORW);
        DynamicObject planObj = getModel().getDataEntity();
        // 按周时清空日期勾选，按日时清空按周设置
        if (WEEK.equals(byDayOrWeek)) {
            for (String ckDay : CKDATE) {
                setModelValue(ckDay, "0");
            }
        } else {
            this.setModelValue("comnobyweek", "");
            this.setModelValue("comweekbyweek", "");
            planObj.set(COMNO, "");
            planObj.set(COM_WEEK, "");
        }
    }

    /**
     * 点击按周后显隐处理
     */
    private void adjustByWeek() {
        // Shows the by-week panel exactly when the by-week box is ticked.
        boolean byWeek = (boolean) this.getModel().getValue(CKBY_WEEK);
        this.getView().setVisible(byWeek, new String[] { FLEXPBY_WEEK });
    }

    /**
     * 切换重复类型模板后，各个控件默认值处理
     */
    private void adjustByRepeatMode() {
        // 下拉框类型
        String repeatMode = (String) getModel().getValue(REPEAT_MODE);
        if (repeatMode == null) {
            repeatMode = "";
        }

        IFormView formView = this.getView();

        // Every group is hidden first, so each mode below only lists what it shows.
        formView.setVisible(Boolean.FALSE, new String[] { "flexpweek", "flexpworday", "flexpmonths", FLEXPDAYS,
                FLEXPBY_WEEK, FLEXP_HOUR, CYCLE_NUM });

        boolean enableEditPlan = false;
        FieldEdit txtCycleNum = (FieldEdit) formView.getControl(CYCLE_NUM);
        // The cycle field is enabled here and disabled again only by the week, no-repeat and
        // custom branches.
        txtCycleNum.setEnable("", true, -1);
        // A blank mode is stored as custom in init mode and the local value follows, so the switch
        // below takes the custom branch.
        if ("".equals(repeatMode)) {
            getModel().beginInit();
            getModel().setValue(REPEAT_MODE, DEFINE);
            getModel().endInit();
            this.getView().updateView(REPEAT_MODE);
            repeatMode = DEFINE;
        }

        Calendar startTime = getStartTime();
        DynamicObject planObj = getModel().getDataEntity();
        // The status is handed to the init*Value helpers, which preset check boxes from the start
        // time only for add-new.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 根据重复模式调分组
        switch (repeatMode) {
            case MINUTE:
                // 分钟

                formView.setVisible(Boolean.TRUE, new String[] { FLEXP_HOUR, CYCLE_NUM });
                initHourValue(planObj, startTime, status);
                // Each repeating mode sets the cycle field's min and max; the maxima for minute
                // (59), hour (23), day (31) and month (12) equal the caps genDesc applies.
                updateCycleNumRangeByRepeatMode(0, 59);
                break;
            case HOUR:
                // 小时
                formView.setVisible(Boolean.FALSE, new String[] { FLEXP_HOUR });
                formView.setVisible(Boolean.TRUE, new String[] { CYCLE_NUM });
                updateCycleNumRangeByRepeatMode(0, 23);
                break;
            case DAY:
                // 天
                formView.setVisible(Boolean.TRUE, new String[] { FLEXP_HOUR, CYCLE_NUM });

                initHourValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(0, 31);
                break;
            // Week mode stores a cycle of 1 and disables the field; genDesc uses the week cycle
            // only in the description.
            case WEEK:
                // 周
                formView.setVisible(Boolean.TRUE, new String[] { "flexpweek", FLEXP_HOUR, CYCLE_NUM });

                // 默认值
                getModel().setValue(CYCLE_NUM, 1);
                // 禁止编辑
                txtCycleNum.setEnable("", false, -1);

                initHourValue(planObj, startTime, status);
                initWeekValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(0, 3);
                break;
            case MONTH:
                // 月
                formView.setVisible(Boolean.TRUE, new String[] { "flexpworday", FLEXPDAYS, FLEXP_HOUR, CYCLE_NUM });

                // Clears whichever of the by-day or by-week settings does not match COMBDORW.
                this.adjustByDayOrWeek();

                initHourValue(planObj, startTime, status);
                initDayValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(0, 12);
                break;
            // Year mode stores a cycle of 1, the only year cycle genDesc keeps, and leaves the
            // field editable.
            case YEAR:
                // 年

                // 默认值
                getModel().setValue(CYCLE_NUM, 1);

                // 允许编辑
                txtCycleNum.setEnable("", true, -1);

                formView.setVisible(Boolean.TRUE,
                        new String[] { "flexpmonths", FLEXP_HOUR, CYCLE_NUM, COMNOBY_MONTH, COM_WEEKBY_MONTH });

                initMonthValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(0, 59);

                break;
            case NOREPEAT:
                // 不重复
                txtCycleNum.setEnable("", false, -1);
                break;
            case DEFINE:
                // 按时间定义

                enableEditPlan = true;
                txtCycleNum.setEnable("", false, -1);
                break;
            default:
                break;
        }

        // plan is editable and visible only in custom mode; the last setEnable repeats that choice
        // through enableEditPlan.
        if (DEFINE.equals(repeatMode)) {
            getView().setEnable(Boolean.TRUE, new String[] { "plan" });
            getView().setVisible(Boolean.TRUE, new String[] { "plan" });
        } else {
            getView().setEnable(Boolean.FALSE, new String[] { "plan" });
            getView().setVisible(Boolean.FALSE, new String[] { "plan" });
        }
        getView().setEnable(enableEditPlan, new String[] { "plan" });
    }

    /**
     * Sends {"item": {"max": max, "min": min}} as control metadata for the cycle field, e.g. (0,
     * 12) for month mode.
     */
    private void updateCycleNumRangeByRepeatMode(int min, int max) {
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("max", max);
        itemStyle.put("min", min);

        Map<String, Object> cycleNumStyle = new HashMap<>();
        cycleNumStyle.put("item", itemStyle);

        getView().updateControlMetadata(CYCLE_NUM, cycleNumStyle);
    }

    /**
     * 根据cron表达式，回填各个控件
     */
    private void adjustByCron() {

        getView().getFormShowParameter().getStatus();

        String repeatMode = (String) getModel().getValue(REPEAT_MODE);
        String cron = (String) getModel().getValue("plan");

        // Hour boxes are restored for copied or non-new pages unless the mode is hour. Every box
        // is rewritten: listed hours ticked and the rest cleared, so "8,14" ticks 8 and 14, and
        // "*" clears all 24.
        if (dealCopyPage() && StringUtils.isNotEmpty(cron)) {

            // Split on single spaces; expressions with fewer than six fields are skipped entirely.
            String[] crons = cron.split(" ");
            if (crons.length >= 6) {
                String hourCron = crons[2];

                // 小时cron
                if (StringUtils.isNotEmpty(hourCron) && !HOUR.equalsIgnoreCase(repeatMode)) {
                    List<String> hoursList = null;
                    if (!StringUtils.equals("*", hourCron)) {
                        hoursList = Arrays.asList(hourCron.split(","));
                    }

                    for (int h = 0; h < 24; h++) {
                        String hour = h < 10 ? CKHOUR_0 + h : CKHOUR + h;
                        getModel().beginInit();
                        if (hoursList != null && hoursList.contains(String.valueOf(h))) {
                            getModel().setValue(hour, "1");
                        } else {
                            getModel().setValue(hour, "0");
                        }
                        getModel().endInit();
                        this.getView().updateView(hour);
                    }
                }

                // The remaining fields are mapped back only in month, week and year modes.
                adjustByCron(repeatMode, cron);
            }
        }
    }

    /**
     * 根据cron解析结果回填周、月、年模式下的星期或月中具体日期等控件
     */
    private void adjustByCron(String repeatMode, String cron) {
        // Any exception from parseCron, including a rethrown day-of-week failure, is logged and
        // leaves every control as it is.
        boolean parseResult = true;
        Map<CronFieldName, Object> cronFieldValues = Collections.emptyMap();

        try {
            cronFieldValues = parseCron(cron);
        } catch (Exception e) {
            // log解析出错
            log.error(e);
            parseResult = false;
        }

        if (parseResult) {
            // 解析成功
            switch (repeatMode) {
                case MONTH:
                    // 月
                    this.adjustByMonthMode(cronFieldValues);
                    break;
                case WEEK:
                    // 周
                    this.adjustByWeekMode(cronFieldValues);
                    break;
                case YEAR:
                    this.adjustByYearMode(cronFieldValues);
                    break;
                default:
                    break;
            }
        } else {
            // 解析失败
            log.info("cron解析失败");
        }
    }

    /**
     * 根据cron回填周模式的修改
     */
    private void adjustByWeekMode(Map<CronFieldName, Object> cronFieldValues) {
        // The day-of-week entry is an array of candidate weekdays and an ordinal; only the
        // candidates are used, ticking CKWEEK[n-1] for each weekday n found and clearing the rest.
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                Object[] filedValue = (Object[]) it.getValue();

                List<Integer> weeks = (List<Integer>) filedValue[0];
                for (int week = 1; week <= 7; week++) {
                    if (weeks.contains(week)) {
                        // 设置具体日期
                        setModelValue(CKWEEK[week - 1], 1);
                    } else {
                        setModelValue(CKWEEK[week - 1], 0);
                    }
                }
            }
        }
    }

    /**
     * 按年模式，回填需要的控件
     */
    private void adjustByYearMode(Map<CronFieldName, Object> cronFieldValues) {
        // Each candidate weekday is written into both weekday fields, so with several candidates
        // the last one stays.
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }

            if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                Object[] filedValue = (Object[]) it.getValue();

                List<Integer> weeks = (List<Integer>) filedValue[0];
                for (Integer week : weeks) {
                    // 设置具体日期
                    setModelValue(COM_WEEKBY_MONTH, week);
                    setModelValue(COM_WEEK, week);
                }

                // A weekday carrying an ordinal, from "#" or "L", ticks by-week; a plain weekday
                // list does not.
                if (!CollectionUtils.isEmpty(weeks) && filedValue[1] != null) {
                    this.setModelValue(CKBY_WEEK, Boolean.TRUE);
                }

                if (filedValue[1] == null) {
                    continue;
                }

                // An ordinal of -1 is parseCron's marker for "L" and becomes "L" in both ordinal
                // fields; "6#2" sets ordinal 2.
                int nth = (Integer) filedValue[1];
                // 第n个
                if (nth == -1) {
                    // 最后一个
                    setModelValue(COMNOBY_MONTH, "L");
                    setModelValue(COMNO, "L");
                } else {
                    setModelValue(COMNOBY_MONTH, nth);
                    setModelValue(COMNO, nth);
                }
            } else if (it.getKey() == CronFieldName.MONTH) {
                // 月
                List<Integer> months = (List<Integer>) it.getValue();

                // A non-empty month list unticks by-week, then all twelve month boxes are
                // rewritten.
                if (!CollectionUtils.isEmpty(months)) {
                    this.setModelValue(CKBY_WEEK, Boolean.FALSE);
                }
                for (int month = 1; month <= 12; month++) {
                    if (months.contains(month)) {
                        // 设置具体日期
                        setModelValue(CKMONTH[month - 1], 1);
                    } else {
                        setModelValue(CKMONTH[month - 1], 0);
                    }
                }
            } else if (it.getKey() == CronFieldName.DAY_OF_MONTH) {
                // 天
                List<Integer> days = (List<Integer>) it.getValue();

                // Day boxes are rewritten only when at least one day was produced.
                if (!CollectionUtils.isEmpty(days)) {
                    for (int day = 1; day <= 31; day++) {
                        if (days.contains(day)) {
                            // 设置具体日期
                            setModelValue(CKDATE[day - 1], 1);
                        } else {
                            setModelValue(CKDATE[day - 1], 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据cron回填月模式的修改
     * 
     * @param cronFieldValues
     *            cron中的各个字段解析后的映射
     */
    private void adjustByMonthMode(Map<CronFieldName, Object> cronFieldValues) {
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }

            if (it.getKey() == CronFieldName.DAY_OF_MONTH) {
                List<Integer> days = (List<Integer>) it.getValue();

                // A single -1, parseCron's marker for "L", ticks the last-day box, selects by-day
                // and unticks all 31 day boxes.
                if (!CollectionUtils.isEmpty(days) && days.size() == 1 && days.get(0) == -1) {

                    this.setModelValue("cklastday", 1);
                    this.setModelValue(COMBDORW, DAY);
                    // 如果最后一日被选中，则其他日期不选
                    for (int day = 1; day <= 31; day++) {
                        // 设置具体日期
                        setModelValue(CKDATE[day - 1], 0);
                    }
                } else if (!CollectionUtils.isEmpty(days)) {

                    // Any other day list selects by-day, unticks the last-day box and rewrites
                    // each day box.
                    this.setModelValue("cklastday", 0);
                    this.setModelValue(COMBDORW, DAY);

                    for (int day = 1; day <= 31; day++) {
                        if (days.contains(day)) {
                            // 设置具体日期
                            setModelValue(CKDATE[day - 1], 1);
                        } else {
                            setModelValue(CKDATE[day - 1], 0);
                        }
                    }
                }
            } else if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                Object[] filedValue = (Object[]) it.getValue();

                // Weekday and ordinal go into the by-week combos and into COM_WEEK and COMNO; an
                // ordinal being present also opens the week tab.
                List<Integer> weeks = (List<Integer>) filedValue[0];
                for (Integer week : weeks) {
                    // 设置具体日期
                    setModelValue("comweekbyweek", week);
                    setModelValue(COM_WEEK, week);
                }

                if (!CollectionUtils.isEmpty(weeks) && filedValue[1] != null) {
                    // 点击按周tab
                    Tab tab = this.getControl("tabap");
                    tab.activeTab("tabweekpage");
                }

                if (filedValue[1] == null) {
                    continue;
                }

                int nth = (Integer) filedValue[1];
                // 第n个
                if (nth == -1) {
                    // 最后一个
                    setModelValue("comnobyweek", "L");
                    setModelValue(COMNO, "L");
                } else {
                    setModelValue("comnobyweek", nth);
                    setModelValue(COMNO, nth);
                }
            }
        }
    }

    /**
     * 将cron解析到对应的结构里
     * 
     * @param cronexpress
     *            输入的cron
     * @return 解析后的各个字段的数值
     */
    private Map<CronFieldName, Object> parseCron(String cronexpress) {
        // Maps each field to its expanded values: seconds and minutes over 0 to 59, hours 0 to 23,
        // months 1 to 12, day of month 0 to 31, and day of week as a two-element array of
        // candidates 1 to 7 plus an ordinal (null when none).
        CronParser cronParser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
        Cron cron = cronParser.parse(cronexpress);

        log.info("cron反解析 cronexpress={}", cronexpress);

        Map<CronFieldName, CronField> items = cron.retrieveFieldsAsMap();

        Map<CronFieldName, Object> cronFieldValues = new EnumMap<>(CronFieldName.class);

        for (Map.Entry<CronFieldName, CronField> it : items.entrySet()) {
            CronFieldName fieldName = it.getKey();
            CronField cronField = it.getValue();

            if (fieldName == CronFieldName.MONTH) {
                cronFieldValues.put(fieldName,
                        FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(1, 12));
            } else if (fieldName == CronFieldName.MINUTE) {
                cronFieldValues.put(fieldName,
                        FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 59));
            } else if (fieldName == CronFieldName.HOUR) {
                cronFieldValues.put(fieldName,
                        FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 23));
            } else if (fieldName == CronFieldName.SECOND) {
                cronFieldValues.put(fieldName,
                        FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 59));
            } else if (fieldName == CronFieldName.DAY_OF_MONTH) {
                // 1-31 | 适用于day-of-month字段的字符：, - * ? / L W
                try {
                    // When expansion throws IllegalArgumentException and the expression is an On
                    // with special character L, the field is stored as [-1], which
                    // adjustByMonthMode reads as the last day; any other such failure leaves the
                    // field out of the map.
                    List<Integer> values = FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 31);
                    cronFieldValues.put(fieldName, values);
                } catch (IllegalArgumentException e) {
                    // day-of-month 这可能是个 L
                    if (cronField.getExpression() instanceof On) {
                        if (((On) cronField.getExpression()).getSpecialChar().getValue() == SpecialChar.L) {
                            List<Integer> lastday = new ArrayList<>();
                            lastday.add(-1);
                            cronFieldValues.put(fieldName, lastday);
                        }
                    }
                }
            } else if (fieldName == CronFieldName.DAY_OF_WEEK) {
                // A plain weekday expression gets a null ordinal.
                try {
                    Object[] value = new Object[2];
                    value[0] = FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(1, 7);
                    value[1] = null;
                    cronFieldValues.put(fieldName, value);
                } catch (Exception e) {

                    // 解析day-of-week 失败
                    if (!(cronField.getExpression() instanceof On)) {
                        throw e;
                    }

                    On dayofweekExpression = (On) cronField.getExpression();
                    SpecialChar weekSpecialChar = dayofweekExpression.getSpecialChar().getValue();

                    // 周模式 dayofweek 接受正整数1-7
                    if (weekSpecialChar == SpecialChar.L) {
                        // day-of-week 为xL
                        On withoutL = new On(dayofweekExpression.getTime(), new SpecialCharFieldValue(SpecialChar.NONE),
                                dayofweekExpression.getNth());

                        // "xL": the special character is dropped, the weekday expanded alone and
                        // -1 kept as ordinal, so "6L" gives [[6], -1].
                        Object[] value = new Object[2];
                        value[1] = -1;
                        value[0] = FieldValueGeneratorFactory
                                .forCronField(new CronField(cronField.getField(), withoutL, cronField.getConstraints()))
                                .generateCandidates(1, 7);

                        cronFieldValues.put(fieldName, value);

                    } else if (weekSpecialChar == SpecialChar.HASH) {
                        // "x#n": the weekday is expanded without the "#" and n kept as ordinal, so
                        // "2#3" gives [[2], 3].
                        On withoutSeq = new On(((On) cronField.getExpression()).getTime(),
                                new SpecialCharFieldValue(SpecialChar.NONE), dayofweekExpression.getNth());

                        Object[] value = new Object[2];
                        value[1] = dayofweekExpression.getNth().getValue();
                        value[0] = FieldValueGeneratorFactory
                                .forCronField(new CronField(cronField.getField(), withoutSeq, cronField.getConstraints()))
                                .generateCandidates(1, 7);

                        cronFieldValues.put(fieldName, value);
                    } else {
                        // Any other failure is rethrown to adjustByCron, which logs it and skips
                        // the back-fill.
                        throw e;
                    }

                }
            } else if (fieldName == CronFieldName.DAY_OF_YEAR) {
                // 年中日不做处理
            } else if (fieldName == CronFieldName.YEAR) {
                // 年不做处理
            }
        }

        return cronFieldValues;
    }

    /**
     * 初始化小时复选框
     */
    private void initHourValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        // Only for add-new, ticks the box of the start hour, so a 9:30 start ticks "ckhour_09";
        // the value goes onto the data entity and the control is refreshed with updateView.
        if (status == OperationStatus.ADDNEW) {
            int hour = startTime.get(Calendar.HOUR_OF_DAY);
            String currentHour = hour < 10 ? CKHOUR_0 + hour : CKHOUR + hour;
            planObj.set(currentHour, "1");
            getView().updateView(currentHour);
        }

    }

    /**
     * 初始化天
     */
    private void initDayValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            // Day n ticks CKDATE[n-1]; the 31st ticks "ckthirtyone".
            int currentDay = startTime.get(Calendar.DAY_OF_MONTH);
            planObj.set(CKDATE[currentDay - 1], "1");
            getView().updateView(CKDATE[currentDay - 1]);
        }

    }

    /**
     * 初始化月
     */
    private void initMonthValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            // Calendar months count from 0, so the value indexes CKMONTH directly.
            int currentMonth = startTime.get(Calendar.MONTH);
            planObj.set(CKMONTH[currentMonth], "1");
            this.getView().updateView(CKMONTH[currentMonth]);
        }
    }

    /**
     * 初始化周
     */
    private void initWeekValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence index minus 1 into CKWEEK.
            int currentWeek = startTime.get(Calendar.DAY_OF_WEEK);
            planObj.set(CKWEEK[currentWeek - 1], "1");
            getView().updateView(CKWEEK[currentWeek - 1]);
        }
    }

    /**
     * 设置数据值，并刷新界面
     * 
     * @param key
     *            字段
     * @param value
     *            字段值
     */
    private void setModelValue(String key, Object value) {
        // Used for most writes this class makes from its own handlers and restore steps: the value
        // is set between beginInit and endInit and the control is then refreshed with updateView.
        this.getModel().beginInit();
        this.getModel().setValue(key, value);
        this.getModel().endInit();
        this.getView().updateView(key);
    }

    private boolean isCopyPage() {
        // True only when the show parameter carries "iscopy" as Boolean true; a missing parameter
        // or any other type gives false.
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (isCopy instanceof Boolean && (Boolean) isCopy) {
            return true;
        }

        return false;
    }

    private boolean dealCopyPage() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // True for every status other than add-new, and for add-new pages opened as copies.
        return status != OperationStatus.ADDNEW || this.isCopyPage();
    }
}
