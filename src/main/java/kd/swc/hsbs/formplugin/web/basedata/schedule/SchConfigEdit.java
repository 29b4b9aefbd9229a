/*
 * Keeps a schedule configuration form in step with a system schedule plan (sch_schedule) and its
 * schedule job (sch_job), which the form links through its schedule field. On copy and before
 * binding, values from the linked plan are copied onto the form. On save or submit, the input is
 * validated, and then a plan and job are created or the existing plan is updated. Their names and
 * numbers are generated from the use object's entity and the form's own number. Unaudit and
 * disable first pass a reference check; when a confirmation with one of the known callback ids is
 * answered Yes, the operation runs again with isAfterConfirm set, and that flag skips the check.
 */
package kd.swc.hsbs.formplugin.web.basedata.schedule;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.basedata.schedule.SchConfigCheckQuoteData;

/**
 * 调度配置-编辑界面插件
 */
public class SchConfigEdit extends SWCDataBaseEdit {

    private static final String KEY_SCHEDULE = "schedule";
    private static final String KEY_USEOBJ = "useobj";
    private static final String SCH_SCHEDULE = "sch_schedule";
    private static final String SCH_JOB = "sch_job";
    private static final String IS_COPY_PAGE_SAVED = "is_copy_page_saved";
    /**
     * Fixed user id written as runbyuser on every job created by saveJobInfo.
     */
    private static final long KEY_SCH_JOB_USER_ID = 100L;
    /**
     * Used instead of a generated name or number when one cannot be built or would exceed its
     * length limit.
     */
    private static final String ERROR_NUM_PREFIX = "SWC_ERROR_BIZ_";
    /**
     * Names never copied from the plan onto the form in setSysDbValueToPage, so the form keeps its
     * own identity, status, use object and link to the plan.
     */
    private static final Set<String> SWC_BIZ_FIELDS = new HashSet<>(16);
    // 多语言等字段，不从页面同步到系统库
    private static final Set<String> MUL_LANGUAGE_FIELDS = new HashSet<>(16);

    static {
        SWC_BIZ_FIELDS.add("id");
        SWC_BIZ_FIELDS.add("number");
        SWC_BIZ_FIELDS.add("name");
        SWC_BIZ_FIELDS.add("status");
        SWC_BIZ_FIELDS.add("creator");
        SWC_BIZ_FIELDS.add("modifier");
        SWC_BIZ_FIELDS.add("enable");
        SWC_BIZ_FIELDS.add("createtime");
        SWC_BIZ_FIELDS.add("modifytime");
        SWC_BIZ_FIELDS.add("masterid");
        SWC_BIZ_FIELDS.add("simplename");
        SWC_BIZ_FIELDS.add("description");
        SWC_BIZ_FIELDS.add("index");
        SWC_BIZ_FIELDS.add("issyspreset");
        SWC_BIZ_FIELDS.add("disable");
        SWC_BIZ_FIELDS.add("disabledate");
        SWC_BIZ_FIELDS.add("initdatasource");
        SWC_BIZ_FIELDS.add("initstatus");
        SWC_BIZ_FIELDS.add("initbatch");
        SWC_BIZ_FIELDS.add("orinumber");
        SWC_BIZ_FIELDS.add("oriname");
        SWC_BIZ_FIELDS.add("oristatus");
        SWC_BIZ_FIELDS.add("useobj");
        SWC_BIZ_FIELDS.add("schedule");
        SWC_BIZ_FIELDS.add("multilanguagetext");

        // These names are skipped when form values are copied into the plan. Because name, number
        // and status are listed here, the values set by the save methods before the copy survive
        // it.
        MUL_LANGUAGE_FIELDS.add("name");
        MUL_LANGUAGE_FIELDS.add("number");
        MUL_LANGUAGE_FIELDS.add("description");
        MUL_LANGUAGE_FIELDS.add("simplename");
        MUL_LANGUAGE_FIELDS.add("status");
        MUL_LANGUAGE_FIELDS.add("id");
        MUL_LANGUAGE_FIELDS.add("multilanguagetext");
    }

    /**
     * 复制数据后触发，此时能用model.setValue设置值
     *
     * @param evt 事件
     */
    public void afterCopyData(EventObject evt) {
        // Plan values are copied from the source's linked plan before the link is cleared, so the
        // copy's save path finds no plan id and creates its own plan and job instead of sharing
        // the source's.
        initSchPlan();
        // 去掉调度计划ID
        getModel().setValue(KEY_SCHEDULE, null);
    }

    /**
     * 绑定值之前调用此方法
     */
    @Override
    public void beforeBindData(EventObject evt) {
        // The parent handler runs first, then plan values are loaded into the model so that
        // binding shows them.
        super.beforeBindData(evt);
        // 从系统库加载调度计划信息到页面
        initSchPlan();
    }

    /**
     * 页面加载完触发
     *
     * @param evt
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Runs after binding because setEnable acts on the bound controls.
        setFieldEnable();
    }

    /**
     * 操作执行前触发
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 保存调度计划信息
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 必填项检查
            if (!validateInputData()) {
                // validateInputData has already shown the reason, so the operation is only
                // cancelled here.
                args.setCancel(true);
                return;
            }
            // 保存调度计划信息到系统库
            String schId = this.getModel().getDataEntity().getString(KEY_SCHEDULE);
            // Any exception cancels the operation, including the KDBizException from
            // genJobOrPlanName, so the form record is not saved without its plan; the generic
            // message is shown on top of any message already given.
            try {
                // Also true when the stored id points to a plan that no longer exists, so a new
                // plan is created in that case.
                if (isSchIdEmpty(schId)) {
                    // 新增调度计划、调度作业信息
                    saveSchInfoToSysDb();
                } else {
                    // 更新调度计划、调度作业信息
                    updateSchInfoToSysDb();
                }
            } catch (Exception exc) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("调度计划信息保存失败。", "SchConfigEdit_0", "swc-hsbs-formplugin", new Object[0]));
                return;
            }
        }

        // 反审核、禁用前，先进行检查，是否能操作
        if ("unaudit".equals(operateKey)
                || "disable".equals(operateKey)) {
            // Only invokeOpAfterConfirm sets this variable. Its presence alone, whatever its
            // value, skips the reference check on the second run.
            if (formOperate.getOption() != null && formOperate.getOption().tryGetVariableValue("isAfterConfirm",
                    new RefObject<String>())) {
                return;
            }
            // 判断调度数据是否被使用
            if (!SchConfigCheckQuoteData.checkQuoteDataById(getView(), operateKey,
                    getModel().getDataEntity().getLong("id"), getPluginName())) {
                // The operation is cancelled whenever the reference check returns false.
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作执行后触发
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "unsubmit":
            case "unaudit":
                // After unsubmit or unaudit, field locking is recomputed and the view is refreshed
                // to reload the record.
                setFieldEnable();
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 二次弹窗确认回调函数；二次弹窗确认后，再次执行操作
     *
     * @param event 弹窗点击事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("disable_schConfig".equals(event.getCallBackId())) {
            invokeOpAfterConfirm("disable", event.getResult());
        } else if ("unaudit_schConfig".equals(event.getCallBackId())) {
            invokeOpAfterConfirm("unaudit", event.getResult());
        }
    }

    /**
     * 执行二次操作
     *
     * @param op     op
     * @param result result
     */
    private void invokeOpAfterConfirm(String op, MessageBoxResult result) {
        // Any answer other than Yes does nothing, so the operation stays cancelled.
        if (MessageBoxResult.Yes.equals(result)) {
            OperateOption operateOption = OperateOption.create();
            // This flag makes beforeDoOperation return before the reference check when the
            // operation runs again.
            operateOption.setVariableValue("isAfterConfirm", "true");
            getView().invokeOperation(op, operateOption);
        }
    }

    /**
     * 页面字段的可编辑性
     */
    private void setFieldEnable() {
        // 获取调度状态
        String enable = (String) this.getModel().getValue("enable");
        // Only the value "10" leaves number and use object editable; any other value, null
        // included, locks them. Nothing in this class enables them again.
        if (!"10".equals(enable)) {
            //这些字段禁用后不能编辑
            getView().setEnable(Boolean.FALSE, "number", KEY_USEOBJ);
        }
    }

    /**
     * 必输项校验：编码、名称、生效时间、失效时间、cyclenum不能为空；
     * 输入的数据必须合法（生效时间不能晚于失效时间）；
     * 调度配置重复判断
     *
     * @return 是否校验成功
     */
    private boolean validateInputData() {
        // 必输项校验
        if (isBlank()) {
            // Required fields are checked first so that both dates are filled before they are
            // compared below.
            getView().showMessage(ResManager.loadKDString("请按要求填写必填项。", "SchConfigEdit_1", "swc-hsbs-formplugin"));
            return false;
        }

        DynamicObject dataEntity = getView().getModel().getDataEntity();
        // 生效时间不能晚于失效时间
        Date startTime = dataEntity.getDate("starttime");
        Date endTime = dataEntity.getDate("endtime");
        // Equal start and end times pass; only a start strictly after the end is rejected.
        if (startTime.after(endTime)) {
            getView().showTipNotification(ResManager.loadKDString("生效时间不能晚于失效时间。", "SchConfigEdit_2", "swc-hsbs-formplugin"));
            return false;
        }
        String schId = this.getModel().getDataEntity().getString(KEY_SCHEDULE);
        // Duplicate-number checks apply only when a new plan and job will be created. An update
        // regenerates the plan number without this check.
        if (isSchIdEmpty(schId)) {
            // 调度配置重复判断
            //   1) 判断系统库是否有自动生成的调度计划编码
            String planNumber = genJobOrPlanNumber(false);
            // Example: entity "hsbs_x" with form number "A01" gives "HSBS_X_A01PLAN".
            QFilter planNumberFilter = new QFilter("number", "=", planNumber);
            boolean exists = QueryServiceHelper.exists(SCH_SCHEDULE, new QFilter[]{planNumberFilter});
            if (exists) {
                getView().showErrorNotification(ResManager.loadKDString("调度计划“编码”：{0} 已经存在。", "SchConfigEdit_3",
                        "swc-hsbs-formplugin", new Object[]{planNumber}));
                return false;
            }

            //   2) 判断系统库是否有自动生成的调度作业编码
            String jobNumber = genJobOrPlanNumber(true);
            QFilter jobNumberFilter = new QFilter("number", "=", jobNumber);
            boolean schJobExists = QueryServiceHelper.exists(SCH_JOB, new QFilter[]{jobNumberFilter});
            if (schJobExists) {
                getView().showErrorNotification(ResManager.loadKDString("调度作业“编码”：{0} 已经存在。", "SchConfigEdit_4",
                        "swc-hsbs-formplugin", new Object[]{jobNumber}));
                return false;
            }
        }
        return true;
    }

    /**
     * 判断系统的调度计划id是否为空，或者不存在
     *
     * @param schId
     * @return
     */
    private boolean isSchIdEmpty(String schId) {
        // The existence query runs only for a non-empty id, because the or short-circuits.
        return StringUtils.isEmpty(schId) || !new SWCDataServiceHelper(SCH_SCHEDULE).isExists(schId);
    }

    /**
     * 必填项校验：false-文本去空格后不为空字符串；true-文本不管输入了多少个空格，最后文本为空字符串
     *
     * @return 是否为空字符串
     */
    private boolean isBlank() {
        DynamicObject dataEntity = getView().getModel().getDataEntity();
        // 编码
        if (StringUtils.isBlank(dataEntity.getString("number"))) {
            return true;
        }
        // 名称
        if (StringUtils.isBlank(dataEntity.getString("name"))) {
            return true;
        }
        // 生效时间
        if (StringUtils.isBlank(dataEntity.getString("starttime"))) {
            return true;
        }
        // 失效时间
        if (StringUtils.isBlank(dataEntity.getString("endtime"))) {
            return true;
        }
        // 循环数量
        return StringUtils.isBlank(dataEntity.getString("cyclenum")) || 0 == dataEntity.getInt("cyclenum");
    }

    /**
     * 校验系统库已存在的调度信息，如果不存在，提示错误信息，否则，刷新数据到页面
     */
    private void initSchPlan() {
        String schId = this.getModel().getDataEntity().getString(KEY_SCHEDULE);
        // With no linked plan nothing is loaded.
        if (!StringUtils.isEmpty(schId)) {
            DynamicObject schPlan = new SWCDataServiceHelper(SCH_SCHEDULE).queryOne(schId);
            if (schPlan != null) {
                // 调度计划记录存在，则将系统库调度计划记录值刷新到表单
                setSysDbValueToPage(schPlan);
            } else {
                // Only a notice is shown. The stale id stays on the form, and on the next save
                // isSchIdEmpty sees the plan missing and creates a new one.
                getView().showErrorNotification(ResManager.loadKDString("调度计划：“{0}”被删除，请重新录入。", "SchConfigEdit_5", "swc-hsbs-formplugin", new Object[]{genJobOrPlanNumber(false)}));
            }
        }
    }

    /**
     * 将调度计划记录更新到表单的字段上；如果表单上的字段在系统库不存在，则不更新此字段
     *
     * @param schPlan 调度计划记录
     */
    private void setSysDbValueToPage(DynamicObject schPlan) {
        // 当前页面的字段
        DynamicObject schInfo = this.getModel().getDataEntity();
        // Form property names are collected so that only fields present on both the plan and the
        // form are copied.
        DataEntityPropertyCollection properties = schInfo.getDynamicObjectType().getProperties();
        Set<String> curPropertyNames = new HashSet<>(16);
        for (IDataEntityProperty property : properties) {
            curPropertyNames.add(property.getName());
        }
        // 阻断事件
        getModel().beginInit();

        // 字段赋值，排除SWC业务字段
        for (IDataEntityProperty property : schPlan.getDataEntityType().getProperties()) {
            String propertyName = property.getName();
            if (curPropertyNames.contains(propertyName) && !SWC_BIZ_FIELDS.contains(propertyName)) {
                // Only shared fields outside SWC_BIZ_FIELDS are set. For example, the plan's job
                // reference is copied only if the form has a field named job.
                getView().getModel().setValue(propertyName, schPlan.get(propertyName));
            }
        }
        getModel().endInit();
    }

    /**
     * 将调度计划页面的值，更新到系统库的字段中。
     * sch_schedule表新增字段的空值，由于页面没有这个字段传递过去，所以不影响。
     * SWC业务字段，不能更改。
     *
     * @param schPlan 调度计划系统库DynamicObject
     */
    private void setPageValueToSysDb(DynamicObject schPlan) {
        // 设置字段值
        DynamicObject curPageSchInfo = this.getModel().getDataEntity();
        // Plan property names are collected so that form fields the plan lacks are ignored.
        DataEntityPropertyCollection properties = schPlan.getDynamicObjectType().getProperties();
        // 将系统库调度计划的字段放入set集合中
        Set<String> sysPropertyNames = new HashSet<>(120);
        for (IDataEntityProperty property : properties) {
            sysPropertyNames.add(property.getName());
        }
        // 页面字段名
        for (IDataEntityProperty property : curPageSchInfo.getDataEntityType().getProperties()) {
            String propertyName = property.getName();
            //多语言等字段和job开头的字段不设置
            if (sysPropertyNames.contains(propertyName)
                    && !MUL_LANGUAGE_FIELDS.contains(propertyName)
                    && !propertyName.startsWith("job")) {
                // Names starting with "job" are skipped, and that includes job itself, so the job
                // reference set by the save methods is never replaced by a form value.
                schPlan.set(propertyName, curPageSchInfo.get(propertyName));
            }
        }
    }

    /**
     * 更新调度计划到系统库
     */
    private void updateSchInfoToSysDb() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SCH_SCHEDULE);
        DynamicObject curPageSchInfo = this.getModel().getDataEntity();
        String scheduleId = curPageSchInfo.getString(KEY_SCHEDULE);
        DynamicObject sysSchInfo = helper.queryOne(scheduleId);
        // If the plan has vanished since isSchIdEmpty checked it, nothing is saved and the
        // operation continues.
        if (sysSchInfo == null) {
            return;
        }
        // 自动生成调度计划的名称和编码
        sysSchInfo.set("name", genJobOrPlanName(false));
        sysSchInfo.set("number", genJobOrPlanNumber(false));

        DynamicObject schJob = sysSchInfo.getDynamicObject("job");
        // An existing job is kept as it is; its name, number and task settings are not regenerated
        // on update.
        if (schJob == null) {
            // 没有调度作业时，新建调度作业
            DynamicObject jobDy = saveJobInfo(curPageSchInfo.getString("useobj.taskdefine.classname"),
                    curPageSchInfo.getString("useobj.taskdefine.id"));
            sysSchInfo.set("job", jobDy);
        }
        // Status is excluded from the page copy, so the plan is always saved with "0".
        sysSchInfo.set("status", "0");
        // Generated values are set before the page copy, and the copy's exclusions keep them.
        this.setPageValueToSysDb(sysSchInfo);
        helper.saveOne(sysSchInfo);
    }

    /**
     * 生成调度作业「名称」或者调度计划「名称」
     * 原则：
     * 取：「适用对象」对应页面的显示名称 + 固定后缀：“调度作业”、“调度计划”
     * 名称长度超过100时，返回错误前缀 + 固定后缀
     *
     * @param isJob
     * @return
     */
    private String genJobOrPlanName(boolean isJob) {
        DynamicObject curPageSchInfo = this.getModel().getDataEntity();
        // The use object's entity key must resolve to metadata with a display name. Each failure
        // shows a message and throws, which cancels the save in beforeDoOperation.
        String entityName = curPageSchInfo.getString("useobj.entity");
        if (StringUtils.isEmpty(entityName)) {
            String msg = ResManager.loadKDString("适用对象的实体标识不能为空。", "SchConfigEdit_6", "swc-hsbs-formplugin");
            this.getView().showErrorNotification(msg);
            throw new KDBizException(msg);
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        if (mainEntityType == null) {
            String msg = ResManager.loadKDString("适用对象的对应页面不存在。", "SchConfigEdit_9", "swc-hsbs-formplugin");
            this.getView().showErrorNotification(msg);
            throw new KDBizException(msg);
        }
        LocaleString entityCaption = mainEntityType.getDisplayName();
        if (entityCaption == null) {
            String msg = ResManager.loadKDString("适用对象的对应页面没有显示名称。", "SchConfigEdit_10", "swc-hsbs-formplugin");
            this.getView().showErrorNotification(msg);
            throw new KDBizException(msg);
        }
        String suffix = ResManager.loadKDString("调度计划", "SchConfigEdit_8", "swc-hsbs-formplugin");
        if (isJob) {
            suffix = ResManager.loadKDString("调度作业", "SchConfigEdit_7", "swc-hsbs-formplugin");
        }

        // Example: a 98-character caption plus a 4-character suffix makes 102 characters, which is
        // over 100, so the error prefix plus the suffix is returned instead.
        String name = entityCaption.getLocaleValue() + suffix;
        if (name.length() > 100) {
            return ERROR_NUM_PREFIX + suffix;
        }

        return name;
    }

    /**
     * 生成调度作业或调度计划「编码」
     * 原则：
     * 取：「适用对象」实体标识大写 + "_" + 页面编码 + "JOB"/"PLAN"
     * <p>
     * 编码长度超过80时，截取用户填写的编码；截取后仍放不下时，返回错误前缀 + 后缀
     *
     * @param isJob 是否是调度作业
     * @return String
     */
    private String genJobOrPlanNumber(boolean isJob) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String entity = dataEntity.getString("useobj.entity");
        // The suffix distinguishes job numbers from plan numbers built from the same entity and
        // form number.
        String suffix = isJob ? "JOB" : "PLAN";
        // 适用对象实体标识为空时返回错误编码
        if (StringUtils.isEmpty(entity)) {
            return ERROR_NUM_PREFIX + suffix;
        }
        // Locale.ROOT keeps the uppercasing the same whatever the user's locale.
        String prefix = StringUtils.upperCase(entity, Locale.ROOT);
        // 生成的编码长度>80，截取用户的number返回
        String number = prefix + '_' + dataEntity.getString("number") + suffix;
        // Example: a 70-character prefix, an underscore, a 15-character number and "PLAN" make 90
        // characters. tmp is then 75 long, so bizNumberLen is 5, and the first 5 characters of the
        // number give an 80-character result.
        if (number.length() > 80) {
            String tmp = prefix + '_' + suffix;
            int bizNumberLen = 80 - tmp.length();
            // Reached when the prefix, underscore and suffix alone take 80 or more characters,
            // which leaves no room for the form number.
            if (bizNumberLen <= 0) {
                return ERROR_NUM_PREFIX + suffix;
            }
            return prefix + '_' + dataEntity.getString("number").substring(0, bizNumberLen) + suffix;
        } else {
            return number;
        }
    }

    /**
     * 新增调度计划、调度作业信息，保存到系统库
     */
    private void saveSchInfoToSysDb() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SCH_SCHEDULE);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // The new plan gets its generated name and number, a job when it carries none, status "0"
        // and the page values, in that order.
        DynamicObject schInfoCp = helper.generateEmptyDynamicObject();
        // 自动生成调度计划的名称和编码
        schInfoCp.set("name", genJobOrPlanName(false));
        schInfoCp.set("number", genJobOrPlanNumber(false));

        DynamicObject schJob = schInfoCp.getDynamicObject("job");
        if (schJob == null) {
            // 新建调度作业
            DynamicObject jobInfo = saveJobInfo(dataEntity.getString("useobj.taskdefine.classname"), dataEntity.getString("useobj.taskdefine.id"));
            schInfoCp.set("job", jobInfo);
        }
        schInfoCp.set("status", "0");
        this.setPageValueToSysDb(schInfoCp);
        // Once saved, the plan's id is written into the form's schedule field, so the form record
        // saved by the operation links to this plan.
        helper.saveOne(schInfoCp);
        // 设置调度配置的id
        dataEntity.set(KEY_SCHEDULE, String.valueOf(schInfoCp.get("id")));
    }

    /**
     * 保存调度作业信息
     */
    private DynamicObject saveJobInfo(String taskClassName, String taskDefineId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SCH_JOB);
        DynamicObject jobInfo = helper.generateEmptyDynamicObject();

        // Name and number are built from the current form values. Duplicate job numbers are
        // checked only in validateInputData, which does so only for new plans.
        jobInfo.set("name", genJobOrPlanName(true));
        jobInfo.set("number", genJobOrPlanNumber(true));
        jobInfo.set("jobtype", "BIZ"); // 注：调度作业-类型
        jobInfo.set("classname", taskClassName); // 注：调度作业-任务分类
        jobInfo.set("taskclassname", taskDefineId); // 注：调度作业-任务定义
        Map<String, Object> scheduleParams = new HashMap<>(16);
        scheduleParams.put("useEntityCode", this.getModel().getDataEntity().getString("useobj.entity"));
        // Params hold one entry, useEntityCode, taken from the use object's entity and stored as a
        // JSON string.
        jobInfo.set("params", SerializationUtils.toJsonString(scheduleParams));
        jobInfo.set("status", "1"); // 注：调度作业-作业状态
        jobInfo.set("runbyuser", KEY_SCH_JOB_USER_ID); // 注：调度作业-执行用户
        jobInfo.set("runmode", "0"); // 注：调度作业-运行方式
        jobInfo.set("runconcurrent", false); // 注：调度作业-是否并发执行
        jobInfo.set("strategy", "1"); // 注：调度作业-执行策略
        // The creator is the current user, while the executing user stays the fixed
        // KEY_SCH_JOB_USER_ID.
        jobInfo.set("creator", RequestContext.get().getCurrUserId());
        jobInfo.set("createtime", new Date());
        // 保存调度作业信息
        helper.saveOne(jobInfo);
        return jobInfo;
    }

}
