/*
 * Edit-form plugin for a payroll process template. Its entry grid lists pay steps, each with
 * multi-select predecessor steps, between a fixed start row at index 0 and an end row that is kept
 * last. New data gets those two rows, and beforeDoOperation blocks deleting or moving the frame
 * rows. Save and submit are cancelled until validation passes; otherwise the "sortbyauto"
 * operation runs, and its afterDoOperation branch validates again and reorders rows by following
 * the predecessor graph. Deleted step ids travel from beforeDoOperation to afterDoOperation in an
 * operation option variable so that predecessor references to them can be stripped. Steps picked
 * in a list dialog come back through closedCallBack and are inserted before the end row.
 */
package kd.swc.hsbs.formplugin.web.basedata.paybizproc;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.paybizproc.PayBizProcHelper;

/**
 *
 * <p> 薪酬算发薪流程模板：编辑控制 </p>
 *
 * */
public class PayBizProcEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Option variable key that carries the comma-joined step ids of deleted rows from
     * beforeDoOperation to afterDoOperation of "deleteentry".
     */
    private static final String DELETE_ENTRY_ROW_ID = "delete_entry_row_id";
    /**
     * Field of the step entity; showPayTaskF7 uses it to hide steps whose type is "1" from the
     * picker.
     */
    private static final String STEP_TYPE = "steptype";

    /**
     * Listens to toolbar clicks on advcontoolbarap and registers this plugin on the predecessor
     * field, so beforeF7Select can limit that field's choices.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册工具条事件
        addItemClickListeners("advcontoolbarap");

        // 注册事件
        BasedataEdit edit = this.getView().getControl("prepaybizaction");
        edit.addBeforeF7SelectListener(this);
    }

    /**
     * 新建数据后初始化分录
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The start and end rows must exist first, because insertPayTaskEntry always inserts at
        // the last row's index.
        initEntryNode();
    }

    /**
     * 绑定数据到界面
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Row 0's predecessor cell is locked again each time data is bound.
        setEntryFirstLineLock();
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Selected indexes come from the client grid state, so they are the rows the user
        // highlighted when the operation fired.
        int[] selIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        switch (opKey) {
            case "deleteentry":
                // The step id of every selected row is added to the variable, comma-joined, so
                // afterDoOperation adjusts the predecessors for each deleted step. A row with no
                // step adds "0".
                for (int selIndex : selIndexs) {
                    // 过滤“开始”行
                    if (selIndex == 0) {
                        // Cancelling stops the whole delete, and break leaves the loop, so only
                        // one error is shown even if both frame rows are selected.
                        args.setCancel(true);
                        this.getView().showErrorNotification(ResManager.loadKDString("选中的行包含“开始”，无法删除。", "PayBizProcEdit_0", "swc-hsbs-formplugin", new Object[0]));
                        break;
                    }
                    // 过滤”结束“行
                    if (selIndex + 1 == getModel().getEntryRowCount("entryentity")) {
                        args.setCancel(true);
                        this.getView().showErrorNotification(ResManager.loadKDString("选中的行包含“结束”，无法删除。", "PayBizProcEdit_1", "swc-hsbs-formplugin", new Object[0]));
                        break;
                    }

                    DynamicObject payBizActDy = (DynamicObject) getModel().getValue("paybizaction", selIndex);
                    // Appends to the running list, e.g. after reading "11" for one row, the next
                    // row with step 12 writes "11,12".
                    String deletedIds = formOperate.getOption().containsVariable(DELETE_ENTRY_ROW_ID)
                            ? formOperate.getOption().getVariableValue(DELETE_ENTRY_ROW_ID) + "," : "";
                    if (payBizActDy != null) {
                        formOperate.getOption().setVariableValue(DELETE_ENTRY_ROW_ID, deletedIds + payBizActDy.getString("id"));
                    } else {
                        formOperate.getOption().setVariableValue(DELETE_ENTRY_ROW_ID, deletedIds + "0");
                    }
                }
                break;
            case "moveentryup":
                for (int selIndex : selIndexs) {
                    // 过滤“开始”行
                    if (selIndex == 1) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("无法上移所选行。", "PayBizProcEdit_2", "swc-hsbs-formplugin", new Object[0]));
                        break;
                    }
                    // 过滤”结束“行
                    if (selIndex + 1 == getModel().getEntryRowCount("entryentity")) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("选中的行包含“结束”，无法移动。", "PayBizProcEdit_3", "swc-hsbs-formplugin", new Object[0]));
                        break;
                    }
                }
                break;
            case "moveentrydown":
                for (int selIndex : selIndexs) {
                    // 过滤“开始”行
                    if (selIndex == 0) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("选中的行包含“开始”，无法移动。", "PayBizProcEdit_4", "swc-hsbs-formplugin", new Object[0]));
                        break;
                    }
                    // 过滤”结束“行
                    if (selIndex + 2 == getModel().getEntryRowCount("entryentity")) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("无法下移所选行。", "PayBizProcEdit_5", "swc-hsbs-formplugin", new Object[0]));
                        break;
                    }
                }
                break;
            case "save":
            case "submit":
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                // isEntryCorrectFilled already shows its own error message, so this branch only
                // cancels.
                if (!isEntryCorrectFilled(entryEntity)) {
                    args.setCancel(true);
                    break;
                }
                // 采用先排序再保存方式，方便看到排好序后的结果
                this.getView().invokeOperation("sortbyauto");
                break;
            default:
                break;
        }
    }

    /**
     * 操作执行后处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();

        // The rows are read once, and sortbyauto and viewflowchart pass the same collection to
        // validation and then to sorting.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        switch (operateKey) {
            case "addpaytask":
                showPayTaskF7();
                break;
            case "sortbyauto":
                if (!isEntryCorrectFilled(entryEntity)) {
                    // Validation has already shown its error; the result message is set to "0" and
                    // sorting is skipped.
                    eventArgs.getOperationResult().setMessage("0");
                    return;
                }
                sortPayTasks(entryEntity);
                break;
            case "viewflowchart":
                if (!isEntryCorrectFilled(entryEntity)) {
                    eventArgs.getOperationResult().setMessage("0");
                    return;
                }
                // Rows are sorted before drawing, so the chart gets them in process order together
                // with the template's name.
                sortPayTasks(entryEntity);
                PayBizProcHelper.viewFlowChart(this.getView(), entryEntity, getModel().getDataEntity().getString("name"));
                break;
            case "deleteentry":
                FormOperate formOperate = (FormOperate) eventArgs.getSource();
                // Reads the ids gathered in beforeDoOperation, e.g. "11,0" for a row with step 11
                // and a row with no step; each id is then removed from the predecessors of the
                // remaining rows.
                String payBizActId = formOperate.getOption().getVariableValue(DELETE_ENTRY_ROW_ID);
                if (!SWCObjectUtils.isEmpty(payBizActId)) {
                    for (String deletedId : payBizActId.split(",")) {
                        deleteEntryAdjustPreActs(deletedId);
                    }
                }
                break;
        }
    }

    /**
     * 页面回调处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the dialog closed without a selection, so nothing is inserted.
        if (null != returnData) {
            String actionId = closedCallBackEvent.getActionId();
            // The action id matches the CloseCallBack created in showPayTaskF7.
            switch (actionId) {
                case "hsbs_paybizaction":
                    List<DynamicObject> payTasks = getPayTasks((ListSelectedRowCollection) returnData);
                    insertPayTaskEntry(payTasks);
                    break;
            }
        }
    }

    /**
     * beforeSelect
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "prepaybizaction":
                // 1. 获取所有发薪流程分录中 已存在的算发薪步骤
                DynamicObject dataEntity = getModel().getDataEntity(true);
                DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("entryentity");
                List<Long> payTaskIds = new ArrayList<>(dyColl.size());
                int index = 0;
                int row = event.getRow();
                for (DynamicObject entryDyObj : dyColl) {
                    // Skips the row being edited, so a step cannot be its own predecessor, and
                    // skips the last (end) row. Example: with 4 rows and row 2 edited, only the
                    // steps of rows 0 and 1 are offered.
                    if (index != row && index + 1 != dyColl.size()) {
                        payTaskIds.add(entryDyObj.getLong("paybizaction.id"));
                    }
                    index++;
                }

                // 2. 只允许选择分录中已存在的算发薪步骤（排除当前行和“结束”行）
                ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                // Added to the dialog's existing list filters, so predecessors can only be chosen
                // from steps already in the grid.
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", payTaskIds));
                break;
            default:
                break;
        }
    }

    /**
     * 初始化界面时添加“开始”、“结束”两行
     */
    private void initEntryNode() {
        // One setter sets paybizaction for row indexes 0 and 1, so a single batch creates the
        // start row first and the end row second.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        TableValueSetter addVS = vs.addRow();
        addVS.set("paybizaction", 1139088596750377984L, 0);
        addVS.set("paybizaction", 1139088905400819712L, 1);
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * Builds step objects from the dialog's selected rows with only id, number and name set,
     * without reading the database; insertPayTaskEntry puts them into the step field.
     */
    private List<DynamicObject> getPayTasks(ListSelectedRowCollection selectedRows) {
        List<DynamicObject> payTaskDys = new ArrayList<>(selectedRows.size());
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsbs_paybizaction");
        for (ListSelectedRow selectedRow : selectedRows) {
            DynamicObject payTaskDy = (DynamicObject) type.createInstance();
            payTaskDy.set("id", selectedRow.getPrimaryKeyValue());
            payTaskDy.set("number", selectedRow.getNumber());
            payTaskDy.set("name", selectedRow.getName());
            payTaskDys.add(payTaskDy);
        }

        return payTaskDys;
    }

    /**
     * Collects the new rows in reverse selection order and inserts them as one batch at index
     * count - 1, the end row's current position.
     */
    private void insertPayTaskEntry(List<DynamicObject> payTaskDys) {
        DynamicObjectCollection dyColl = getModel().getEntryEntity("entryentity");
        DynamicObjectType entryType = dyColl.getDynamicObjectType();

        // 插入算发薪步骤分录（在“结束”行之前）
        DynamicObjectCollection dyCollNew = new DynamicObjectCollection();
        for (int i = payTaskDys.size() - 1; i >= 0; i--) {
            DynamicObject entryObj = new DynamicObject(entryType);
            entryObj.set("paybizaction", payTaskDys.get(i));
            dyCollNew.add(entryObj);
        }

        int entryRowCount = getModel().getEntryRowCount("entryentity");
        EntryProp entryProp = (EntryProp) getModel().getProperty("entryentity");
        getModel().batchInsertEntryRow(entryProp, entryRowCount - 1, dyCollNew);
    }

    /**
     * Returns the step ids of every row, including start and end, in grid order.
     */
    private List<Long> getExistPayTasks() {
        List<Long> payTaskIds = new ArrayList<>();
        DynamicObjectCollection entryentities = getModel().getEntryEntity("entryentity");
        for (DynamicObject entryentity : entryentities) {
            payTaskIds.add(entryentity.getLong("paybizaction.id"));
        }
        return payTaskIds;
    }

    // 弹出算发薪步骤F7
    private void showPayTaskF7() {
        // Opens the generic list F7 as a modal multi-select lookup over the step entity; on close
        // it returns to closedCallBack with action id "hsbs_paybizaction".
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setShowTitle(false);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setHasRight(true);
        showParameter.setFormId("bos_listf7");

        showParameter.setBillFormId("hsbs_paybizaction");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_paybizaction"));

        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        openStyle.setInlineStyleCss(cssValue);

        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Only steps with status "C" and enable "1" are listed.
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", "1"));

        // 过滤已存在于分录中的算发薪步骤
        List<Long> existPayTasks = getExistPayTasks();
        // Steps already in the grid, including start and end, are hidden; rows are later found by
        // step id, so duplicates would break those lookups.
        qFilters.add(new QFilter("id", "not in", existPayTasks));
        // 过滤步骤类型为“1”的算发薪步骤
        qFilters.add(new QFilter(STEP_TYPE, "!=", "1"));
        this.getView().showForm(showParameter);
    }

    /*********************************************流程自动排序处理 start*********************************************/

    /**
     * 前置元数据校验
     * 1. 检查是否填写前序算发薪步骤（除开始之外）
     * 2. 检查前序算发薪步骤是否被维护（除开始之外）
     * 3. 检查算发薪步骤和前序算发薪步骤是否存在循环引用
     * 4. 检查算发薪步骤是否都被维护（除结束之外）
     * <p>
     * 以上均不通过，返回false，否则返回true。
     */
    private boolean isEntryCorrectFilled(DynamicObjectCollection dyColl) {
        // 1. 检查是否填写前序算发薪步骤
        if (!isFillPrePayTask(dyColl)) {
            // The fill check runs first, so the cycle walk only sees rows that have predecessors
            // and are used as predecessors; each check shows its own error before returning false.
            return false;
        }

        // 2. 检查算发薪步骤和前序算发薪步骤是否存在循环引用
        if (isExistCycle(dyColl)) {
            return false;
        }
        return true;
    }

    /**
     * 算发薪步骤排序
     * 1. 得到步骤的后继；
     * 2. 使用递归的计算步骤距TaskStart的距离
     * 3. 排序完成。
     */
    private void sortPayTasks(DynamicObjectCollection dyColl) {
        // entryNextMap maps a step id, as a string, to its successor ids. The start's successors
        // seed both the pending set and the first level. PayBizProcHelper fills nodeLengthMap from
        // them, setOrderQueue appends those ids by ascending value, and setOrderDoLoop appends the
        // rest level by level. Adding an id that is already in a LinkedHashSet keeps its first
        // position, so later phases never move a step that was already placed.
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        Map<String, List<Long>> entryNextMap = PayBizProcHelper.getEntryNextMap(dyColl);
        Set<Long> needSortPayTasks = new LinkedHashSet<>(entryNextMap.get(String.valueOf(1139088596750377984L)));
        List<Long> nextPayTasks = new ArrayList<>(needSortPayTasks);
        Set<Long> payTaskQueue = new LinkedHashSet<>(entryRowCount);
        // Start is added first so that it ends up at row 0.
        payTaskQueue.add(1139088596750377984L);

        // 1. 计算节点步骤距离“开始”步骤的长度
        Map<Long, Integer> nodeLengthMap = new LinkedHashMap<>(entryRowCount);
        PayBizProcHelper.setNodeLengthDoLoop(1139088596750377984L, nextPayTasks, entryNextMap, nodeLengthMap, 0);

        // 2. 为步骤排序队列添加元素（根据距离“开始”步骤距离从小到大排列）
        setOrderQueue(nodeLengthMap, payTaskQueue);

        // 3. 按后继关系逐层将剩余步骤补充进排序队列
        setOrderDoLoop(needSortPayTasks, nextPayTasks, entryNextMap, payTaskQueue);

        // 4. 根据算发薪步骤排序队列，对页面上算发薪步骤顺序调整至正常的发薪流程
        sortEntryAsc(payTaskQueue);
    }

    /**
     * 为步骤排序队列添加元素（根据距离“开始”步骤距离从小到大排列）
     */
    private void setOrderQueue(Map<Long, Integer> nodeLengthMap, Set<Long> payTaskQueue) {
        // Example: {A=2, B=1, C=2} gives B, A, C. The list sort is stable, so equal values keep
        // the map's insertion order.
        List<Map.Entry<Long, Integer>> entryList = new ArrayList<>(nodeLengthMap.entrySet());
        // 根据步骤距离开始步骤的距离长度进行升序
        entryList.sort(new Comparator<Map.Entry<Long, Integer>>() {
            @Override
            public int compare(Map.Entry<Long, Integer> entryA, Map.Entry<Long, Integer> entryB) {
                return entryA.getValue() - entryB.getValue();
            }
        });

        for (Map.Entry<Long, Integer> entry : entryList) {
            payTaskQueue.add(entry.getKey());
        }
    }

    /**
     * 根据算发薪步骤排序队列，对页面上算发薪步骤顺序调整至正常的发薪流程
     */
    private void sortEntryAsc(Set<Long> payTasksOrder) {
        // sortedCount is the target index of the current queue entry. Every row above it has
        // already been placed, so each step is moved one row at a time until it reaches that
        // index.
        int sortedCount = 0;
        for (Long payTaskId : payTasksOrder) {
            // 将步骤逐行移动到其在排序队列中的位置
            int payTaskIndexInEntry = getPayTaskIndexInEntry(payTaskId);

            // Example: a step found at index 4 with sortedCount 2 gives length 2, so it moves up
            // from 4 and then from 3 and lands at 2. A negative length moves it down instead.
            int length = payTaskIndexInEntry - sortedCount;
            for (int i = 0; i < Math.abs(length); i++) {
                if (length > 0) {
                    this.getView().getModel().moveEntryRowUp("entryentity", payTaskIndexInEntry - i);
                } else {
                    this.getView().getModel().moveEntryRowDown("entryentity", payTaskIndexInEntry + i);
                }
            }

            sortedCount += 1;
        }

        // 排序完毕，锁定第一行（“开始”）的前序步骤
        setEntryFirstLineLock();
    }

    /**
     * 按后继关系逐层将步骤补充进排序队列，直到没有待排序的步骤
     */
    private void setOrderDoLoop(Set<Long> needSortPayTasks, List<Long> nextPayTasks, Map<String, List<Long>> entryNextMap,
                                Set<Long> payTaskQueue) {
        // Each round appends the current level to the queue, removes it from the pending set and
        // adds its successors. The pending set then becomes the next level. Example: level [A]
        // with A→[B, C] appends A and leaves {B, C}, and the next round appends B and C. Recursion
        // stops when nothing is pending.
        for (Long nextPayTask : nextPayTasks) {
            payTaskQueue.add(nextPayTask);
            // 移除已经排列过的算发薪步骤(防止下游往上游指向而导致循环执行)
            needSortPayTasks.remove(nextPayTask);

            List<Long> nextNextPayTasks = entryNextMap.get(String.valueOf(nextPayTask));
            if (nextNextPayTasks.isEmpty()) {
                continue;
            }

            needSortPayTasks.addAll(nextNextPayTasks);
        }

        if (needSortPayTasks.isEmpty()) {
            return;
        }

        setOrderDoLoop(needSortPayTasks, new ArrayList<>(needSortPayTasks), entryNextMap, payTaskQueue);
    }
    /*********************************************流程自动排序处理 end*********************************************/

    /*********************************************前置元数据校验和 start*********************************************/

    /**
     * 检查是否填写前序算发薪步骤（除开始之外）
     * 检查前序算发薪步骤是否被维护（除开始之外）
     * return true 校验通过，false不通过
     */
    private boolean isFillPrePayTask(DynamicObjectCollection dyColl) {
        // 1. 检查前序算发薪步骤为空
        int index = 0;
        // First pass: every row except start must have at least one predecessor. The error gives a
        // 1-based row number, e.g. index 2 shows as row 3.
        for (DynamicObject dyObj : dyColl) {
            DynamicObjectCollection prePayTaskDyColl = dyObj.getDynamicObjectCollection("prepaybizaction");

            // 包含：开始
            long payTaskId = dyObj.getLong("paybizaction.id");
            if ((prePayTaskDyColl == null || prePayTaskDyColl.isEmpty()) && 1139088596750377984L != payTaskId) {
                this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("有内容未按要求填写：第%d行：“前序算发薪步骤”。", "PayBizProcEdit_6", "swc-hsbs-formplugin", new Object[0]), (index + 1)));
                return false;
            }
            index++;
        }

        // 2. 检查前序算发薪步骤是否被维护
        Set<Long> prePayTasks = getPrePayTasks();
        index = 0;
        for (DynamicObject dyObj : dyColl) {
            long payTaskId = dyObj.getLong("paybizaction.id");
            // 被删除掉的算发薪步骤
            if (payTaskId == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("算发薪步骤被删除，请重新填写。", "PayBizProcEdit_11", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }

            // 未被作为前序步骤使用，且不是“结束”
            if (!prePayTasks.contains(payTaskId) && 1139088905400819712L != payTaskId) {
                DynamicObject payTaskDyObjInEntry = getPayTaskDyObjInEntry(payTaskId);
                this.getView().showErrorNotification(MessageFormat.format(
                        ResManager.loadKDString("第{0}行：“{1}”“{2}”未编排进流程，请检查后填写。", "PayBizProcEdit_7", "swc-hsbs-formplugin", new Object[0]),
                        index + 1, payTaskDyObjInEntry.getString("number"), payTaskDyObjInEntry.getString("name")));
                return false;
            }
            index++;
        }

        return true;
    }

    /**
     * 获取页面上所有被用作前序步骤的步骤IDs
     */
    private Set<Long> getPrePayTasks() {
        // Gathers fbasedataid_id from each row's predecessor collection, read from the model's
        // current rows.
        Set<Long> prePayTasks = new HashSet<>(10);
        // 获取每一个算发薪步骤的前置步骤
        DynamicObjectCollection dyColl = getModel().getEntryEntity("entryentity");
        for (DynamicObject dyObj : dyColl) {
            DynamicObjectCollection mulBaseData = dyObj.getDynamicObjectCollection("prepaybizaction");
            for (DynamicObject prepaybizaction : mulBaseData) {
                prePayTasks.add(prepaybizaction.getLong("fbasedataid_id"));
            }
        }
        return prePayTasks;
    }

    /**
     * 检查模板中是否存在流程循环引用
     */
    private boolean isExistCycle(DynamicObjectCollection dyColl) {
        // 1. 获取前置步骤MAP映射
        Map<Long, List<Long>> entryPreMap = PayBizProcHelper.getEntryPreMap(dyColl);

        // 2. 校验：结束在流程中断掉的节点路径，以及最终未编排入流程内的算发薪步骤ID
        Stack<Long> postPayTasks = new Stack<>();
        // payTaskInLine collects the steps reached while walking backward from end,
        // existCyclePayTasks records back-references found on the current path, and the walk's
        // return value counts the paths that end at a step with no predecessors.
        Set<Long> payTaskInLine = new HashSet<>(entryPreMap.size());
        Map<Long, Set<Long>> existCyclePayTasks = new HashMap<>(10);
        // The walk starts from the end step, whose id is the second constant set in initEntryNode.
        int isExistStartNode = findCycleDoLoop(1139088905400819712L, postPayTasks, entryPreMap, existCyclePayTasks, payTaskInLine);

        // The walk counts steps without predecessors but never adds them to payTaskInLine. Start
        // is such a step, so it is added here before the size comparison.
        payTaskInLine.add(1139088596750377984L);
        // Zero completed paths and no cycle means no backward path from end reaches a step without
        // predecessors, which is reported as start not being in the flow.
        if (isExistStartNode == 0 && existCyclePayTasks.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("第1行：“ProcStart”“开始”，未编排进流程，请检查后填写。", "PayBizProcEdit_8", "swc-hsbs-formplugin", new Object[0]));
            return true;
        }

        // 3. 排查存在引用的步骤
        for (Map.Entry<Long, Set<Long>> entry : existCyclePayTasks.entrySet()) {
            Long payTaskId = entry.getKey();
            Set<Long> cycleIds = entry.getValue();
            int payTaskIndexInEntry = getPayTaskIndexInEntry(payTaskId);

            DynamicObject payTaskDy = getPayTaskDyObjInEntry(payTaskId);
            String payTaskName = payTaskDy.getString("name");
            for (Long cyclrId : cycleIds) {
                DynamicObject cyclrPayTaskDy = getPayTaskDyObjInEntry(cyclrId);
                String cyclrPayTaskName = cyclrPayTaskDy.getString("name");
                if (cyclrPayTaskName == null) {
                    // 没有找到被引用的步骤
                    continue;
                }
                this.getView().showErrorNotification(MessageFormat.format(
                        ResManager.loadKDString("第{0}行：{1}与{2}存在循环引用，请重新维护流程。", "PayBizProcEdit_9", "swc-hsbs-formplugin", new Object[0]),
                        (payTaskIndexInEntry + 1), payTaskName, cyclrPayTaskName));
                return true;
            }
        }

        // A step in entryPreMap that the backward walk never reached is not connected to end; the
        // first one found is reported.
        if (payTaskInLine.size() != entryPreMap.size()) {
            Set<Long> payTaskIds = entryPreMap.keySet();
            for (Long payTaskId : payTaskIds) {
                if (payTaskInLine.contains(payTaskId)) {
                    continue;
                }

                DynamicObject payTaskDy = getPayTaskDyObjInEntry(payTaskId);
                String payTaskName = payTaskDy.getString("name");
                String payTaskNumber = payTaskDy.getString("number");
                this.getView().showErrorNotification(MessageFormat.format(
                        ResManager.loadKDString("“{0}”“{1}”未编排进主流程，请检查后填写。", "PayBizProcEdit_10", "swc-hsbs-formplugin", new Object[0]),
                        payTaskNumber, payTaskName));
                return true;
            }
        }

        return false;
    }

    /**
     * 从“结束”出发反向查找，是否存在循环引用
     * 1. 结束在流程中断掉的节点路径
     * 2. 最终未编排入流程内的算发薪步骤ID
     *
     * @param payTask          当前查找的算发薪步骤
     * @param postPayTasks     反向查询过程中的节点路径图。如：a -> d -> c -> a形成循环
     * @param entryPreMap      (步骤ID: 该步骤的前序步骤) MAP映射
     * @param existCyclePayTasks (步骤ID: 与其形成循环引用的步骤IDs) MAP映射
     * @param payTaskInLine    流程内已经覆盖的步骤
     * @return result保存结束进入流程后，最终成功连接上开始的算发薪步骤，若为零说明没连接。
     */
    private int findCycleDoLoop(Long payTask, Stack<Long> postPayTasks, Map<Long, List<Long>> entryPreMap,
                                Map<Long, Set<Long>> existCyclePayTasks, Set<Long> payTaskInLine) {
        // Depth-first walk over predecessors, with postPayTasks as the current path. A predecessor
        // already on the path is recorded as a cycle under the current step, and that step's
        // remaining predecessors are skipped. Example: E←A, A←B, B←A: at B, A is on the path, so
        // B→{A} is recorded.
        payTaskInLine.add(payTask);

        // 1. 若有循环引用，由后node子节点引用前node父节点。
        postPayTasks.push(payTask);
        List<Long> prePayTasks = entryPreMap.get(payTask);
        int result = 0;
        for (Long prePayTask : prePayTasks) {
            if (postPayTasks.contains(prePayTask)) {
                // 该步骤已在当前反向路径中，发生循环引用
                Set<Long> cycleIds = existCyclePayTasks.get(payTask);
                if (cycleIds == null) {
                    cycleIds = new HashSet<>(10);
                }

                cycleIds.add(prePayTask);
                existCyclePayTasks.put(payTask, cycleIds);

                break;
            }

            List<Long> prePrePayTasks = entryPreMap.get(prePayTask);
            // A predecessor with no predecessors of its own completes one path. Example: E with
            // predecessors A and B, each preceded only by start, returns 2.
            if (prePrePayTasks == null || prePrePayTasks.isEmpty()) {
                // 该步骤没有前序步骤，视为已连接到“开始”
                result += 1;
            } else {
                result += findCycleDoLoop(prePayTask, postPayTasks, entryPreMap, existCyclePayTasks, payTaskInLine);
            }
        }

        // Popping keeps sibling branches from treating this step as on their path, so a step
        // shared by two branches is not reported as a cycle.
        postPayTasks.pop();
        return result;
    }

    /*********************************************前置元数据校验和 end*********************************************/
    /**
     * 获取算发薪步骤所在分录中的位置
     */
    private int getPayTaskIndexInEntry(Long payTaskId) {
        // Linear scan by step id; returns the row count when the id is not in the grid.
        DynamicObjectCollection dyColl = this.getView().getModel().getEntryEntity("entryentity");
        int index = 0;
        for (DynamicObject dyObj : dyColl) {
            if (payTaskId == dyObj.getLong("paybizaction.id")) {
                return index;
            }

            index++;
        }

        return index;
    }

    /**
     * 获取算发薪步骤在分录中的DynamicObject对象
     */
    private DynamicObject getPayTaskDyObjInEntry(Long payTaskId) {
        // Returns the step object of the first row holding the id, or a new empty DynamicObject if
        // no row matches.
        DynamicObjectCollection dyColl = getModel().getEntryEntity("entryentity");
        for (DynamicObject dyObj : dyColl) {
            if (payTaskId == dyObj.getLong("paybizaction.id")) {
                return dyObj.getDynamicObject("paybizaction");
            }
        }

        return new DynamicObject();
    }

    // 算发薪流程（第一行：“开始”）的前序步骤不能被编辑
    private void setEntryFirstLineLock() {
        // Called from beforeBindData, after sorting and after deletes; refreshes the grid and then
        // disables the predecessor field on row 0 only.
        this.getView().updateView("entryentity");
        getView().setEnable(Boolean.FALSE, 0, "prepaybizaction");
    }

    // 删除分录后，调整每行分录的前序字段
    private void deleteEntryAdjustPreActs(String payBizActId) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Starts at 1 because the start row's predecessors are locked and are never adjusted.
        for (int rowIndex = 1; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject entryDy = entryEntity.get(rowIndex);
            DynamicObjectCollection prePayBizActDyColl = entryDy.getDynamicObjectCollection("prepaybizaction");
            if (prePayBizActDyColl.isEmpty()) {
                continue;
            }

            for (DynamicObject prePayBizActDy : prePayBizActDyColl) {
                // A row is rewritten when any predecessor matches the deleted id or has a null
                // fbasedataid. The break is enough because copyMulBaseDataField rebuilds the whole
                // collection in one pass.
                if (prePayBizActDy.get("fbasedataid") == null || SWCObjectUtils.equals(prePayBizActDy.getString("fbasedataid_id"), payBizActId)) {
                    // 当前分录中的前序中有该算发薪步骤，删掉该算发薪步骤，调整前序算发薪步骤
                    copyMulBaseDataField(entryDy, "prepaybizaction", payBizActId);
                    break;
                }
            }
        }

        // 算发薪流程（第一行：“开始”）的前序步骤不能被编辑
        setEntryFirstLineLock();
    }

    /**
     * 删除一行分录后，若有多行的前序包含被删除的那个算发薪步骤，需要对多选基础资料删除指定行：
     * 克隆其余的前序步骤组成新集合，替换原字段值
     */
    private void copyMulBaseDataField(DynamicObject entryDy, String mulBaseDataField, String payBizActId) {
        // Builds a new collection of clones, marked dirty, of every predecessor except those whose
        // fbasedataid_id equals the deleted id. This avoids removing entries from the collection
        // while iterating over it.
        DynamicObjectCollection newMulBasedataColl = new DynamicObjectCollection();
        DynamicObjectCollection mulBasedataColl = entryDy.getDynamicObjectCollection(mulBaseDataField);
        for (DynamicObject mulBasedataDy : mulBasedataColl) {
            DynamicObject copyDynObj = (DynamicObject) OrmUtils.clone(mulBasedataDy, false, true);
            copyDynObj.getDataEntityState().setDirty(true);
            if (SWCObjectUtils.equals(mulBasedataDy.getString("fbasedataid_id"), payBizActId)) {
                continue;
            }
            newMulBasedataColl.add(copyDynObj);
        }

        // Setting the field to the new collection replaces the row's whole predecessor value.
        entryDy.set(mulBaseDataField, newMulBasedataColl);
    }
}
