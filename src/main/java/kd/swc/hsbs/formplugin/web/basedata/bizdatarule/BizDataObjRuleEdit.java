/*
 * Edits a business object rule whose entry grid lists configuration records from
 * hsbs_bizobjruleconf. Each row carries a must-required flag and a fill mode derived from that
 * flag. A new rule is seeded with every must-choose configuration. Binding then locks cells, makes
 * system-preset rules read-only and shows the custom dimension panel when the match rule is "2".
 * Rows are added through a modal multi-select list whose close callback appends the picked
 * configs; config edits in the grid are checked for duplicates, and deleting a must-choose row
 * cancels the delete. The only state kept across events is the DELETE_OP flag in the page cache,
 * which links two consecutive property-change calls for the config field.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizdatarule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务对象规则-编辑页面插件
 */
public class BizDataObjRuleEdit extends AbstractFormPlugin
    implements IBillPlugin, BeforeF7SelectListener, HyperLinkClickListener {
    private static final String HPDI_BIZ_OBJ_RULE_CONF = "hsbs_bizobjruleconf";
    private static final String HPDI_BIZ_OBJ_RULE = "hsbs_bizdataobjrule";
    private static final String FIELD = "bizobjruleconf";
    /**
     * Operation key of the toolbar action that opens the modal config picker.
     */
    private static final String ADD_ENTRY = "donothing";
    private static final String CONSTUM_SAVE = "save";
    private static final String BOS_LIST_F7 = "bos_listf7";
    private static final String WIDTH = "960px";
    private static final String HEIGHT = "580px";
    private static final String KEY_NEW_ENTRY = "newentry";
    private static final String DESCRIPTION = "description";
    private static final String REMARK = "remark";
    private static final String MUST_REQUIRED = "mustrequired";
    private static final String MUST_CHOOSE = "mustchoose";
    private static final String MUST_MODIFY = "mustmodify";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String DELETE_ENTRY = "deleteentry";
    private static final String INIT_CHOOSE = "initChoose";
    private static final String BAR_NEW_ENTRY = "newentry";
    private static final String BAR_DELETE_ENTRY = "deleteentry";
    private static final String BAR_UPMOVE = "upmove";
    private static final String BAR_DOWNMOVE = "downmove";
    /**
     * Page-cache key holding "1" or "0". It is set to "1" when an emptied config cell is refilled,
     * so the next change call for that field returns early and resets it.
     */
    private static final String DELETE_OP = "deleteOp";
    private static final String REPEAT_OP = "repeatOp";
    private static final String FILL_MODE = "fillmode";
    private static final String DIM_ENTRYENTITY = "dimentryentity";
    /**
     * Query helper bound to the configuration entity. Every config lookup in this plugin goes
     * through it, and results are not kept between calls.
     */
    private static final SWCDataServiceHelper SWC_DATA_SERVICE_HELPER = new SWCDataServiceHelper(HPDI_BIZ_OBJ_RULE_CONF);
    /**
     * Query helper bound to the rule entity itself, used only to read the system-preset flag of
     * the current version.
     */
    private static final SWCDataServiceHelper SWC_DATA_RULE_SERVICE_HELPER =
        new SWCDataServiceHelper(HPDI_BIZ_OBJ_RULE);

    @Override
    public void afterCreateNewData(EventObject e) {
        initEntry();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Locks the must-required, fill-mode and config cells row by row before the view binds,
        // then applies the system-preset restrictions.
        modifyColumnStatus();
        hiddenBtnCaseSyspresent();
        setCustomDimFlexVisible(getModel().getDataEntity().getString("matchrule"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String controlKey = args.getProperty().getName();
        // Only the first change entry is read; its old value is what gets written back when a
        // change is rejected.
        ChangeData changeData = args.getChangeSet()[0];
        if (controlKey.equals(FIELD)) {
            int row = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            IPageCache cache = this.getView().getService(IPageCache.class);
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_ENTITY);
            // An emptied config cell is refilled with its previous config, so a row cannot be left
            // without one. The flag makes the next change call for this field skip the checks
            // below and reset the flag to "0".
            if (SWCObjectUtils.isEmpty(dynamicObjects.get(row).getDynamicObject(FIELD))) {
                cache.put(DELETE_OP, "1");
                getModel().setValue(FIELD, changeData.getOldValue(), row);
                return;
            }
            if (CollectionUtils.isEmpty(dynamicObjects) || "1".equals(cache.get(DELETE_OP))) {
                cache.put(DELETE_OP, "0");
                return;
            }
            // Empty rows are skipped, so only rows that hold a config take part in the duplicate
            // check.
            List<Long> ids =
                dynamicObjects.stream()
                    .filter(obj -> !SWCObjectUtils.isEmpty(obj.getDynamicObject(FIELD)))
                    .map(obj -> obj.getDynamicObject(FIELD).getLong("id"))
                    .collect(Collectors.toList());
            // The mustrequired and fillmode refresh below runs whenever at least one row holds a
            // config. The duplicate check only finds anything when two or more rows do.
            if (!CollectionUtils.isEmpty(ids)) {
                // Sorting puts equal ids next to each other, so one pass over neighbours finds any
                // duplicate. For example, ids 5, 3, 5 become 3, 5, 5, and index 2 matches index 1.
                ids.sort(Long::compareTo);
                for (int index = 1; index < ids.size(); index++) {
                    if (ids.get(index).equals(ids.get(index - 1))) {
                        this.getView()
                            .showTipNotification(
                                ResManager.loadKDString(
                                    "存在重复的数据,请重新选择",
                                    "BizDataObjRuleEdit_0",
                                    "swc-hpdi-formplugin",
                                    new Object[0]));
                        // The rejected value is put back inside beginInit/endInit. The grid is
                        // refreshed and the cell locks are re-applied before init mode ends.
                        getModel().beginInit();
                        getModel().setValue(FIELD, changeData.getOldValue(), row);
                        this.getView().updateView(ENTRY_ENTITY);
                        modifyColumnStatus();
                        getModel().endInit();
                        return;
                    }
                }
                // Only the changed row is refreshed; other rows keep their must-required and
                // fill-mode values.
                Long confId = dynamicObjects.get(row).getDynamicObject(FIELD).getLong("id");

                // All configs are loaded with no filter and then searched in memory by
                // findValueById.
                DynamicObject[] configObjs =
                    SWC_DATA_SERVICE_HELPER.query(
                        "id,mustchoose,mustrequired,description,mustmodify", null);
                Object value = findValueById(MUST_REQUIRED, confId, configObjs);
                getModel().setValue(MUST_REQUIRED, value, row);
                // Fill mode follows the new config's must-required value. For example, false gives
                // "1", and a config that is not found gives null and so "2".
                getModel().setValue(FILL_MODE, getFillMode(value), row);
            }
        } else if ("matchrule".equals(controlKey)) {
            // The dimension row is added before the panel's visibility is set, and addDimEntry
            // acts only when the new rule is "2".
            String matchRule = (String)changeData.getNewValue();
            addDimEntry(matchRule);
            setCustomDimFlexVisible(matchRule);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
        listShowParameter.getListFilterParameter().setOrderBy("sort asc");
        String key = event.getProperty().getName();
        if (FIELD.equals(key)) {
            DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
            if (!entryentity.isEmpty()) {
                List<Long> confIdList =
                    entryentity.stream()
                        .map((ent) -> ent.getLong(FIELD + ".id"))
                        .collect(Collectors.toList());
                listShowParameter
                    .getListFilterParameter()
                    .getQFilters()
                    .add(new QFilter("id", "not in", confIdList));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires the config F7, the custom dimension button and the dimension grid's hyperlinks to
        // this plugin, which is how beforeF7Select, click and hyperLinkClick get called for these
        // controls.
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl(FIELD);
        basedataEdit.addBeforeF7SelectListener(this);
        Button customDimBtn = this.getControl("customdimbtn");
        customDimBtn.addClickListener(this);
        EntryGrid dimEntryGrid = this.getControl(DIM_ENTRYENTITY);
        dimEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // 新增按钮
        if (ADD_ENTRY.equals(operateKey)) {
            // Builds a modal, multi-select lookup list of configs sorted by sort. The
            // KEY_NEW_ENTRY callback hands the picked rows to closedCallBack.
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId(BOS_LIST_F7);
            StyleCss css = new StyleCss();
            css.setWidth(WIDTH);
            css.setHeight(HEIGHT);
            formShowParameter.getOpenStyle().setInlineStyleCss(css);
            formShowParameter.setShowTitle(false);
            formShowParameter.setHasRight(true);
            formShowParameter.setBillFormId(HPDI_BIZ_OBJ_RULE_CONF);
            formShowParameter.setLookUp(true);
            formShowParameter.setMultiSelect(true);
            formShowParameter.getListFilterParameter().setOrderBy("sort asc");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_NEW_ENTRY));
            // Configs already in the grid are excluded, so the picker offers only unused ones.
            DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
            if (!entryentity.isEmpty()) {
                List<Long> confIdList =
                    entryentity.stream()
                        .map((ent) -> ent.getLong(FIELD + ".id"))
                        .collect(Collectors.toList());
                formShowParameter
                    .getListFilterParameter()
                    .getQFilters()
                    .add(new QFilter("id", "not in", confIdList));
            }
            this.getView().showForm(formShowParameter);
        }
        // 删除
        else if (DELETE_ENTRY.equals(operateKey)) {
            // Deletion is all-or-nothing. If any selected row holds a must-choose config, the
            // whole operation is cancelled and no row is removed.
            List<Long> mustChooseIds = getMustChooseIds();
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_ENTITY);
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            for (int rowIndex : selectedRows) {
                DynamicObject dynamicObject = dynamicObjects.get(rowIndex);
                Long fieldId = dynamicObject.getDynamicObject(FIELD).getLong("id");
                if (mustChooseIds.contains(fieldId)) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString(
                                "存在必选数据,不能删除",
                                "BizDataObjRuleEdit_1",
                                "swc-hpdi-formplugin",
                                new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
        // 如果是新增,自定义保存
        else if (CONSTUM_SAVE.equals(operateKey)
            && this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            // Only for a save made in add-new status: the rule is marked not default, and the grid
            // rows are set back onto the data entity before the save runs.
            DynamicObject dataEntity = getModel().getDataEntity();
            dataEntity.set("default", Boolean.FALSE);
            dataEntity.set(ENTRY_ENTITY, getModel().getEntryEntity(ENTRY_ENTITY));
        }
    }

    /**
     * 按钮个性化处理
     */
    private void hiddenBtnCaseSyspresent() {
        // A rule without a number yet skips the lookup. Otherwise the current version with the
        // same number is read; if it is system-preset, the page switches to view status and its
        // edit, save and entry toolbar buttons are hidden.
        if (!SWCStringUtils.isEmpty((String)getModel().getDataEntity().get("number"))) {
            String number = (String)getModel().getDataEntity().get("number");
            DynamicObject currentRule =
                SWC_DATA_RULE_SERVICE_HELPER.queryOne(
                    "issyspreset",
                    new QFilter[]{
                        new QFilter("number", "=", number),
                        new QFilter("iscurrentversion", "=", "1")});
            if (!SWCObjectUtils.isEmpty(currentRule) && currentRule.getBoolean("issyspreset")) {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView()
                    .setVisible(
                        Boolean.FALSE,
                        "bar_new",
                        "bar_modify",
                        "bar_disable",
                        "bar_save",
                        BAR_NEW_ENTRY,
                        BAR_DELETE_ENTRY,
                        BAR_UPMOVE,
                        BAR_DOWNMOVE,
                        "bar_change",
                        "bar_hisinfo");
            }
        }
    }

    /**
     * 切换编辑栏
     */
    private void changeEditBar(String key) {
        // "modify" and "save" are mirror states. The first shows save and enables the entry
        // toolbar; the second shows modify and disables it. Any other key changes nothing.
        if ("modify".equals(key)) {
            this.getView().setVisible(Boolean.TRUE, "bar_save");
            this.getView().setVisible(Boolean.FALSE, "bar_modify");
            this.getView().setEnable(Boolean.TRUE, BAR_NEW_ENTRY, BAR_DELETE_ENTRY, BAR_UPMOVE, BAR_DOWNMOVE);
        }
        if ("save".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            this.getView().setVisible(Boolean.TRUE, "bar_modify");
            this.getView().setEnable(Boolean.FALSE, BAR_NEW_ENTRY, BAR_DELETE_ENTRY, BAR_UPMOVE, BAR_DOWNMOVE);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        switch (key) {
            case "modify":
                changeEditBar(key);
                this.getView().setStatus(OperationStatus.EDIT);
                break;
            case "save":
                // A failed save leaves the page status and buttons unchanged, so the user can
                // correct the data and save again.
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                changeEditBar(key);
                this.getView().setStatus(OperationStatus.VIEW);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A picker closed without a selection returns null; the page is still set to add-new
        // status.
        if (returnData == null) {
            this.getView().setStatus(OperationStatus.ADDNEW);
            return;
        }
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
        DynamicObject[] configObjs =
            SWC_DATA_SERVICE_HELPER.query("id,mustchoose,mustrequired,description,mustmodify", null);
        IDataModel dataModel = getModel();
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }
        // 过滤掉重复的数据
        listSelectedRows = filterRepeatData(listSelectedRows);

        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        int indexRow = 0;
        // indexRow counts rows within the setter. For example, picking configs 4, 9 and 12 when 9
        // is already present yields setter rows 0 and 1, for 4 and 12.
        for (int i = 0; i < listSelectedRows.size(); i++) {
            vs.set(FIELD, listSelectedRows.get(i).getPrimaryKeyValue(), indexRow);
            Object value = findValueById(MUST_REQUIRED, (Long)listSelectedRows.get(i).getPrimaryKeyValue(), configObjs);
            vs.set(MUST_REQUIRED, value, indexRow);
            vs.set(FILL_MODE, getFillMode(value), indexRow);
            indexRow++;
        }
        // Rows are created in init mode. Locks are applied and the grid refreshed only after
        // endInit, and then the page is set to add-new status.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        modifyColumnStatus();
        this.getView().updateView(ENTRY_ENTITY);
        this.getView().setStatus(OperationStatus.ADDNEW);
    }

    @Override
    public void click(EventObject evt) {
        // Only customdimbtn acts: it opens the list of hsbs_bizdatadim in a new tab.
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "customdimbtn":
                showSelectBaseDataList("hsbs_bizdatadim");
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // rowIndex selects the dimension row whose entityobject id becomes the form id of the list
        // that opens.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // 点击维度列表链接
        if ("dimensionlistlink".equals(fieldName)) {
            String billFormId =
                getModel().getEntryEntity(DIM_ENTRYENTITY).get(rowIndex).getString("entityobject.id");
            showSelectBaseDataList(billFormId);
        }
    }

    /**
     * 必填列状态修改
     */
    private void modifyColumnStatus() {
        // index follows the entry collection's order, so it matches the grid row whose cells are
        // locked. Must-required and fill mode are locked when the config's mustmodify is false or
        // its number is "person.name" (the && binds before the ||). The config cell itself is
        // locked when the config is must-choose.
        List<Long> mustChooseIds = getMustChooseIds();
        DynamicObjectCollection detailEntry =
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        int index = 0;
        for (DynamicObject detailDy : detailEntry) {
            if (!SWCObjectUtils.isEmpty(detailDy.getDynamicObject(FIELD).getBoolean(MUST_MODIFY))
                && !detailDy.getDynamicObject(FIELD).getBoolean(MUST_MODIFY)
                || ("person.name").equals(detailDy.getDynamicObject(FIELD).getString("number"))) {
                this.getView().setEnable(Boolean.FALSE, index, MUST_REQUIRED);
                this.getView().setEnable(Boolean.FALSE, index, FILL_MODE);
            }
            if (mustChooseIds.contains(detailDy.getDynamicObject(FIELD).getLong("id"))) {
                this.getView().setEnable(Boolean.FALSE, index, FIELD);
            }
            index++;
        }
    }

    /**
     * 获取必选字段IDS
     */
    private List<Long> getMustChooseIds() {
        // Queries configs whose mustchoose is true and returns their ids. An empty result gives an
        // empty list, so no row is locked or protected from deletion.
        DynamicObject[] mustChooseObjs =
            SWC_DATA_SERVICE_HELPER.query(
                "id,mustchoose", new QFilter[]{new QFilter(MUST_CHOOSE, "=", Boolean.TRUE)});
        return Arrays.asList(mustChooseObjs).stream()
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 初始化分录
     */
    private void initEntry() {
        IDataModel dataModel = getModel();
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        // Must-choose configs are fetched in sort order, so the seeded rows follow that order.
        DynamicObject[] dynamicObjects =
            SWC_DATA_SERVICE_HELPER.query(
                "id,number,mustchoose,mustrequired,description,mustmodify",
                new QFilter[]{new QFilter(MUST_CHOOSE, "=", Boolean.TRUE)},
                "sort");
        DynamicObjectCollection entryEnitys = getModel().getEntryEntity(ENTRY_ENTITY);
        // Seeding only happens into an empty grid and when the query returned an array.
        if (CollectionUtils.isEmpty(entryEnitys) && dynamicObjects != null) {
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            int indexRow = 0;
            for (int index = 0; index < dynamicObjects.length; index++) {
                vs.set(FIELD, dynamicObjects[index].getLong("id"), indexRow);
                Object value = dynamicObjects[index].get(MUST_REQUIRED);
                vs.set(MUST_REQUIRED, value, indexRow);
                // The person.name config always gets fill mode "1", whatever its must-required
                // flag; the other configs follow getFillMode.
                if ("person.name".equals(dynamicObjects[index].getString("number"))) {
                    vs.set(FILL_MODE, "1", indexRow);
                } else {
                    vs.set(FILL_MODE, getFillMode(value), indexRow);
                }
                indexRow++;
            }
            model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
            // Here the locks and the grid refresh run before endInit, while still in init mode.
            modifyColumnStatus();
            this.getView().updateView(ENTRY_ENTITY);
            model.endInit();
        }
    }

    /**
     * 过滤掉重复数据
     *
     * @param listSelectedRows 选中的行
     * @return 分录中尚不存在的行
     */
    private ListSelectedRowCollection filterRepeatData(ListSelectedRowCollection listSelectedRows) {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_ENTITY);
        // A null selection is treated as empty. Each picked row is kept only if no grid row's
        // config id equals its primary key; the Long key is unboxed for the comparison.
        result =
            Optional.ofNullable(listSelectedRows)
                .orElseGet(() -> new ListSelectedRowCollection())
                .stream()
                .filter(
                    obj -> {
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            if (dynamicObject.getDynamicObject(FIELD).getLong("id")
                                == (Long)obj.getPrimaryKeyValue()) {
                                return false;
                            }
                        }
                        return true;
                    })
                .collect(Collectors.toCollection(ListSelectedRowCollection::new));
        return result;
    }

    /**
     * 通过id获取内容
     *
     * @param fieldName 字段名称
     * @param id 内容id
     * @param configObjs 配置数据
     * @return 字段值,找不到时为null
     */
    private Object findValueById(String fieldName, Long id, DynamicObject[] configObjs) {
        // Returns the named field of the first config whose id matches, or null when the array is
        // empty or nothing matches. For example, id 7 on a config whose mustrequired is true
        // returns true.
        if (SWCObjectUtils.isEmpty(configObjs)) {
            return null;
        }
        List<DynamicObject> objectList =
            Arrays.asList(configObjs).stream()
                .filter(obj -> obj.getLong("id") == id)
                .collect(Collectors.toList());
        if (!SWCObjectUtils.isEmpty(objectList)) {
            return objectList.get(0).get(fieldName);
        }
        return null;
    }

    /**
     * 获取字段填充方式
     *
     * @param mustRequire 填充方式判断依据
     * @return 填充方式
     */
    private String getFillMode(Object mustRequire) {
        // Maps null to "2", true to "0" and false to "1". A non-null value that is not a Boolean
        // fails the cast.
        String fillMode;
        if (null == mustRequire) {
            fillMode = "2";
        } else if ((Boolean)mustRequire) {
            fillMode = "0";
        } else {
            fillMode = "1";
        }
        return fillMode;
    }

    /**
     * 添加维度分录内容
     *
     * @param matchRule 业务对象匹配规则
     */
    private void addDimEntry(String matchRule) {
        // Acts only for match rule "2", and only while the dimension grid is still empty, so
        // switching the rule back and forth does not add more rows.
        if (!"2".equals(matchRule)) {
            return;
        }
        IDataModel dataModel = getModel();
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }
        DynamicObjectCollection dimEntryEntities =
            getModel().getEntryEntity(DIM_ENTRYENTITY);
        if (!CollectionUtils.isEmpty(dimEntryEntities)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        int rowIndex = 0;
        // Writes a single row that points at hsbs_bizdatadim, with its link column set to the
        // literal "testlink".
        setter.set("entityobject", "hsbs_bizdatadim", rowIndex);
        setter.set("dimensionlistlink", "testlink", rowIndex);
        model.batchCreateNewEntryRow(DIM_ENTRYENTITY, setter);
        this.getView().updateView(DIM_ENTRYENTITY);
        model.endInit();
    }

    /**
     * 设置自定义维度选择布局的显示状态
     *
     * @param matchRule 业务对象匹配规则
     */
    private void setCustomDimFlexVisible(String matchRule) {
        // The panel is shown only for match rule "2"; every other value, including null, hides it.
        if ("2".equals(matchRule)) {
            this.getView().setVisible(Boolean.TRUE, "customdimflex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "customdimflex");
        }
    }

    /**
     * 打开选择页面
     *
     * @param billFormId 单据标识
     */
    private void showSelectBaseDataList(String billFormId) {
        // Opens the list without a close callback, unlike the entry picker, so closing it adds no
        // rows to the grid.
        this.getView().showForm(constructParameter(billFormId));
    }

    /**
     * 构造基础资料列表页面的Parameter
     *
     * @param billFormId 单据标识
     * @return 列表页面参数
     */
    private FormShowParameter constructParameter(String billFormId) {
        // Builds parameters for the standard bos_list form for the given entity, opened in a new
        // main tab.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billFormId);
        // 使用默认列表
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        return listShowParameter;
    }

}
