// Stand-in for the platform's form view: fires events on the form's plug-ins, runs operations and prints what the form shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.ShowType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.list.ListShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Out;
import kd.bos.host.ParamSave;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IBillView {
    protected final FormShowParameter param;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private IFormView parentView;
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;
    private boolean closed;
    private OperationResult running;
    private Object returnData;
    private Consumer<Object> closeHandler = data -> { };
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public FormView(FormShowParameter param, AbstractFormDataModel model) {
        this.param = param;
        this.model = model;
        model.setChangeListener(e -> fire(p -> p.propertyChanged(e)));
        model.setBeforeChangeListener(e -> fire(p -> p.beforePropertyChanged(e)));
        model.setRowDeleteListener(e -> fire(p -> p.afterDeleteRow(e)));
    }

    /** Stand-in only: binds the model's data to the form: beforeBindData, each entry grid binds its rows, afterBindData. */
    public void bindData() {
        EventObject event = new EventObject(this);
        fire(p -> p.beforeBindData(event));
        bindGrids();
        fire(p -> p.afterBindData(event));
    }

    private void bindGrids() {
        new ArrayList<>(controls.values()).forEach(c -> {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        });
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Fires one event on every plug-in, in the registry's order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Fires one event on the plug-ins of one kind (the list plug-ins, the workflow-designer plug-ins). */
    public <T> void fire(Class<T> kind, Consumer<T> event) {
        fire(p -> {
            if (kind.isInstance(p)) {
                event.accept(kind.cast(p));
            }
        });
    }

    public String getEntityName() {
        return Registry.entityOf(param.getFormId());
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Stand-in only: what happens with the returned data when this form closes. */
    public void setCloseHandler(Consumer<Object> closeHandler) {
        this.closeHandler = closeHandler;
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** Stand-in only: the user clicks a control; its click listeners hear beforeClick, then click unless cancelled. */
    public void click(String key) {
        OnGetControlArgs get = new OnGetControlArgs(this, key);
        fire(p -> p.onGetControl(get));
        Control control = get.getControl() != null ? get.getControl() : getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        listeners.forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            Out.print("click " + key + " cancelled");
            return;
        }
        listeners.forEach(l -> l.click(new java.util.EventObject(control)));
    }

    /** Stand-in only: the user clicks a toolbar item; its listeners hear beforeItemClick, then itemClick, then its operation runs. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        List<ItemClickListener> listeners = new ArrayList<>(itemClickListeners);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            Out.print("item " + itemKey + " cancelled");
            return;
        }
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(this, itemKey, operationKey)));
        if (operationKey != null && !closed) {
            invokeOperation(operationKey);
        }
    }

    /** Stand-in only: the user opens a base-data field's pick list; the pick sets the field and fires afterF7Select. */
    public void f7(String key, int row) {
        f7(key, row, "click");
    }

    /** Stand-in only: the pick list asked for in another way (a quick lookup such as "getLookUpList"): prints its filters. */
    public void f7(String key, int row, String sourceMethod) {
        BasedataEdit edit = getControl(key);
        IDataEntityProperty prop = propertyOf(key);
        ListShowParameter list = new ListShowParameter();
        // a multi-select field picks several records of the entity its rows refer to
        boolean multi = prop instanceof MulBasedataProp;
        // a text field with a base-data control picks from the entity the registry names ("f7": {field: entity})
        JSONObject textF7 = Registry.form(param.getFormId()).getJSONObject("f7");
        String textEntity = textF7 == null ? null : textF7.getString(key);
        list.setBillFormId(textEntity != null ? textEntity : ((BasedataProp) (multi ? ((MulBasedataProp) prop)
                .getDynamicCollectionItemPropertyType().getProperty("fbasedataid") : prop)).getBaseEntityId());
        list.setFormId("bos_listf7");
        list.setLookUp(true);
        list.setMultiSelect(multi);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, prop, row, list);
        before.setSourceMethod(sourceMethod);
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(l -> l.beforeF7Select(before));
        if (before.isCancel()) {
            Out.print("f7 " + key + " cancelled");
            return;
        }
        if (!"click".equals(sourceMethod)) {
            Out.print("lookup " + key + " " + sourceMethod + " filters=" + before.getCustomQFilters());
            return;
        }
        list.getListFilterParameter().getQFilters().addAll(before.getCustomQFilters());
        Object range = list.getCustomParam("range");
        if (edit instanceof OrgEdit && range instanceof java.util.Collection) {
            // an organisation F7 offers only the organisations of its "range"
            list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", range));
        }
        FormView view = Launcher.show(list, true, this);
        view.setCloseHandler(data -> {
            if (textEntity != null) {
                // the text field's pick comes back to the plug-ins' closedCallBack under the field's key
                ClosedCallBackEvent event = new ClosedCallBackEvent(this, key, data);
                fire(p -> p.closedCallBack(event));
            } else if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
                Object picked = multi ? java.util.Arrays.asList(rows.getPrimaryKeyValues()) : rows.get(0).getPrimaryKeyValue();
                if (row < 0) {
                    model.setValue(key, picked);
                } else {
                    model.setValue(key, picked, row);
                }
                AfterF7SelectEvent after = new AfterF7SelectEvent(edit, rows);
                new ArrayList<>(edit.getAfterF7SelectListeners()).forEach(l -> l.afterF7Select(after));
            }
        });
    }

    /** The property of a header or entry field. */
    private IDataEntityProperty propertyOf(String key) {
        IDataEntityProperty prop = model.getDataEntityType().getProperty(key);
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (prop == null && p instanceof EntryProp) {
                prop = ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key);
            }
        }
        return prop;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String className = Registry.form(registryFormId()).getJSONObject("controls") == null ? null
                : Registry.form(registryFormId()).getJSONObject("controls").getString(key);
        IDataEntityProperty prop = propertyOf(key);
        Control control = className != null ? (Control) TypesContainer.createInstance(className)
                : prop instanceof EntryProp ? new EntryGrid()
                : prop instanceof BasedataProp ? new BasedataEdit() : prop != null ? new FieldEdit() : new Control();
        control.setKey(key);
        control.setView(this);
        return control;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Out.print("visible " + String.join(",", keys) + "=" + visible);
        java.util.Arrays.stream(keys).forEach(k -> this.visible.put(k, visible));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Out.print("enable " + String.join(",", keys) + "=" + enable);
    }

    /** Enables or disables fields in one row of their entry. */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Out.print("enable " + String.join(",", keys) + "[" + row + "]=" + enable);
    }

    /** The view's services here: its page cache, and the client view (each entry grid's selected rows and focused row;
     *  control methods are recorded, and an editor's insertText adds to its text). */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) getPageCache();
        }
        if (serviceClass != IClientViewProxy.class) {
            throw new UnsupportedOperationException("no service " + serviceClass.getName());
        }
        return (T) new IClientViewProxy() {
            @Override
            public void invokeControlMethod(String key, String methodName, Object... args) {
                Out.print("invoke " + key + " " + methodName + " " + java.util.Arrays.toString(args));
                Control control = getControl(key);
                if ("insertText".equals(methodName) && control instanceof RichTextEditor) {
                    RichTextEditor editor = (RichTextEditor) control;
                    editor.setText((editor.getText() == null ? "" : editor.getText()) + args[0]);
                }
            }

            @Override
            public EntryState getEntryState(String entryKey) {
                return ((EntryGrid) getControl(entryKey)).getEntryState();
            }
        };
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        Out.print("billstatus " + status);
    }

    /** Takes these controls (a container's items) as the form's controls under their keys. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            item.setView(this);
            controls.put(item.getKey(), item);
        }
    }

    /** A field's tip: printed with its text, or as cleared when it reports success. */
    @Override
    public void showFieldTip(FieldTip fieldTip) {
        Out.print("fieldtip " + fieldTip.getFieldKey() + (fieldTip.isSuccess() ? " cleared" : "=" + fieldTip.getTip()));
    }

    @Override
    public void showTipNotification(String message) {
        Out.print("tip " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Out.print("error " + message);
    }

    /** An error box: its title, and the message's first line. */
    @Override
    public void showErrMessage(String message, String title) {
        Out.print("errmessage " + title + ": " + message.trim().split("\r?\n")[0]);
    }

    @Override
    public void showSuccessNotification(String message) {
        Out.print("success " + message);
    }

    @Override
    public void showMessage(String message) {
        Out.print("message " + message);
    }

    /** A message with a callback: like a confirm, the listener hears the answer that closes it. */
    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        Out.print("message " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        pendingCustomValue = null;
        Out.print("confirm " + listener.getCallBackId() + " " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** The confirm with a custom value, handed back to the listener with the answer. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        showConfirm(message, options, listener);
        printDetail(detail);
        pendingCustomValue = customValue;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        showConfirm(message, options, listener);
        printDetail(detail);
    }

    /** Stand-in only: a confirm's detail text, when it has one. */
    private static void printDetail(String detail) {
        if (detail != null && !detail.isEmpty()) {
            Out.print("detail " + detail.trim());
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
        Out.print("status " + status);
    }


    /** Shows the model's data again: the bind events run once more on every plug-in. */
    @Override
    public void updateView() {
        Out.print("updateview");
        bindData();
    }

    /** An entry grid binds its rows again; other controls need nothing here. */
    @Override
    public void updateView(String key) {
        if (getControl(key) instanceof EntryGrid) {
            ((EntryGrid) getControl(key)).bindData();
        }
    }

    @Override
    public void updateView(String key, int row) {
        if (getControl(key) instanceof EntryGrid) {
            ((EntryGrid) getControl(key)).packageRows(row);
        }
    }

    /** An open form by its page id, or null. */
    @Override
    public IFormView getView(String pageId) {
        return Launcher.view(pageId);
    }

    /** Stand-in only: the user answers the open confirm; its listener's plug-in (or every plug-in) hears it. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm is open");
        }
        pendingConfirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, pendingCustomValue);
        fire(p -> {
            if (listener.getPlugin() == null || listener.getPlugin() == p || p.getPluginName().equals(listener.getPlugin())) {
                p.confirmCallBack(event);
            }
        });
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation on every plug-in, then the operation's effect on the store unless cancelled, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option, this, selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            Out.print("op " + operateKey + " cancelled");
            return result;
        }
        String missing = ("save".equals(operateKey) || "submit".equals(operateKey)) ? missingMustInput() : null;
        if (missing != null) {
            Out.print("op " + operateKey + " failed: " + missing + " must be filled in");
            fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
            return result;
        }
        OperationResult outer = running;
        running = result;
        try {
            applyOperation(operate);
        } finally {
            running = outer;
        }
        result.setSuccess(result.getValidateResult().getValidateErrors().isEmpty());
        StringJoiner refused = new StringJoiner("; ");
        result.getValidateResult().getValidateErrors().forEach(r -> r.getAllErrorInfo().forEach(i -> refused.add(i.getMessage())));
        Out.print("op " + operateKey + (result.isSuccess() ? " ok" : " failed: " + refused));
        int errors = result.getValidateResult().getValidateErrors().size();
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        if (errors != result.getValidateResult().getValidateErrors().size()) {
            // the plug-ins changed the validation errors: the result the user sees
            Out.print("result " + operateKey + " success=" + result.isSuccess() + " message=" + result.getMessage()
                    + " errors=" + result.getValidateResult().getValidateErrors().size());
        }
        if ("close".equals(operationType(operateKey)) && !closed) {
            close();
        }
        return result;
    }

    /** An operation's type as the form registry names it ("operations": {key: type}), or null. */
    private String operationType(String operateKey) {
        JSONObject operations = Registry.form(registryFormId()).getJSONObject("operations");
        return operations == null ? null : operations.getString(operateKey);
    }

    /** The form whose registry entry describes this view: a list's bill form, else the form itself. */
    private String registryFormId() {
        return param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
    }

    /** The first shown field made must-input at run time that holds no value or no picked record (a header field, or an
     *  entry field that its grid made must-input, on each row), or null. */
    private String missingMustInput() {
        for (Control control : controls.values()) {
            if (control instanceof FieldEdit && Boolean.TRUE.equals(((FieldEdit) control).isMustInput()) && shown(control.getKey())
                    && model.getDataEntityType().getProperty(control.getKey()) != null) {
                Object value = model.getDataEntity().get(control.getKey());
                if (value == null || "".equals(value) || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                    return control.getKey();
                }
            }
            Map<String, Boolean> fields = control instanceof EntryGrid ? ((EntryGrid) control).getMustInputs() : Map.of();
            DynamicObjectCollection rows = fields.isEmpty() ? null : model.getEntryEntity(control.getKey());
            for (int i = 0; rows != null && i < rows.size(); i++) {
                for (String field : fields.keySet()) {
                    Object value = fields.get(field) && shown(field) && rows.get(i).containsProperty(field) ? rows.get(i).get(field) : "-";
                    if (value == null || "".equals(value)) {
                        return control.getKey() + "[" + i + "]." + field;
                    }
                }
            }
        }
        return null;
    }

    /** Whether the form left a control shown (hidden only by setVisible false). */
    private boolean shown(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** The must-input check of save, submit and audit on one record (the header fields that the entity's metadata makes
     *  must-input, unless the form set them not must-input): a record with an empty one is refused with the platform's
     *  message; one that passes is a success. */
    protected boolean validated(String key, DynamicObject record) {
        ValidateResult refused = new ValidateResult(record.getPkValue());
        for (IDataEntityProperty p : record.getDataEntityType().getProperties()) {
            Object v = p instanceof FieldProp && ((FieldProp) p).isMustInput() && !(controls.get(p.getName()) instanceof FieldEdit
                    && Boolean.FALSE.equals(((FieldEdit) controls.get(p.getName())).isMustInput()))
                    && ("save".equals(key) || "submit".equals(key) || "audit".equals(key)) ? record.get(p.getName()) : "-";
            if (v == null || "".equals(v.toString().trim())) {
                String caption = ((DynamicProperty) p).getDisplayName() != null ? ((DynamicProperty) p).getDisplayName().toString() : p.getName();
                refused.getAllErrorInfo().add(new OperateErrorInfo(ResManager.loadKDString("请填写“%s”。", "FormView_0", "bos-form", caption)));
            }
        }
        if (running != null && !refused.getAllErrorInfo().isEmpty()) {
            running.getValidateResult().getValidateErrors().add(refused);
            return false;
        }
        if (running != null) {
            running.getSuccessPkIds().add(record.getPkValue());
        }
        return true;
    }

    /** The rows an operation works on: on an edit form, its own record once it is saved. */
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Object pk = model.getDataEntity().getPkValue();
        if (pk != null && Values.toLong(pk) != 0L) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /** The registry's definition of an entry operation of this form ({"type": "newentry"|"deleteentry", "entry": key}), or null. */
    private JSONObject entryOperation(String key) {
        JSONObject ops = Registry.form(param.getFormId()).getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(key);
    }

    protected void applyOperation(FormOperate operate) {
        String key = operate.getOperateKey();
        DynamicObject data = model.getDataEntity();
        if (Registry.form(param.getFormId()).getBooleanValue("dynamic") && !"close".equals(key)) {
            return;
        }
        if ("delete".equals(key)) {
            Store.deleteUnreferenced(getEntityName(), data.getPkValue(), operate.getOption().getVariableValue("ignorerefentityids"));
        } else if ("refresh".equals(key)) {
            model.loadData(Store.load(getEntityName(), data.getPkValue()));
            fire(p -> p.afterLoadData(new EventObject(this)));
            bindData();
        } else if ("newentry".equals(key)) {
            applyToEntry(key, firstEntry());
        } else if ("deleteentry".equals(key)) {
            for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                Control grid = p instanceof EntryProp ? controls.get(p.getName()) : null;
                if (grid instanceof EntryGrid && ((EntryGrid) grid).getSelectRows().length > 0) {
                    model.deleteEntryRows(p.getName(), ((EntryGrid) grid).getSelectRows());
                    ((EntryGrid) grid).selectRows(new int[0]);
                }
            }
        } else if ("close".equals(key)) {
            close();
        } else if (entryOperation(key) != null) {
            // an operation of an entry ("operations" in the registry): a new row, the selected rows deleted, or moved
            JSONObject op = entryOperation(key);
            String entry = op.getString("entry");
            if ("newentry".equals(op.getString("type"))) {
                model.createNewEntryRow(entry);
            } else if ("deleteentry".equals(op.getString("type"))) {
                model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
            } else if ("moveentryup".equals(op.getString("type")) || "moveentrydown".equals(op.getString("type"))) {
                EntryGrid grid = getControl(entry);
                int[] rows = grid.getSelectRows().clone();
                java.util.Arrays.sort(rows);
                boolean up = "moveentryup".equals(op.getString("type"));
                for (int i = 0; i < rows.length; i++) {
                    int row = rows[up ? i : rows.length - 1 - i];
                    if (up) {
                        model.moveEntryRowUp(entry, row);
                    } else {
                        model.moveEntryRowDown(entry, row);
                    }
                    rows[up ? i : rows.length - 1 - i] = up ? row - 1 : row + 1;
                }
                grid.selectRows(rows);
            }
        } else if ("save".equals(key) && ParamSave.mapping(param.getFormId()) != null) {
            ParamSave.save(ParamSave.mapping(param.getFormId()), operate.getOption().getVariableValue("id"), data);
        } else if (validated(key, data) && applyTo(key, data)) {
            model.setDataChanged(false);
            if (param.getStatus() == OperationStatus.ADDNEW) {
                param.setStatus(OperationStatus.EDIT);
                ((BillShowParameter) param).setPkId(data.getPkValue());
            }
        }
    }

    /** The plain store effect of save, submit, audit, unaudit, enable and disable on one record; false for other keys. */
    protected static boolean applyTo(String key, DynamicObject record) {
        switch (key) {
            case "submit":
                record.set("status", "B");
                break;
            case "audit":
                record.set("status", "C");
                break;
            case "unaudit":
                record.set("status", "A");
                break;
            case "enable":
                record.set("enable", "1");
                break;
            case "disable":
                record.set("enable", "0");
                break;
            case "save":
            case "entrysave":
                break;
            default:
                return false;
        }
        Store.save(record);
        return true;
    }

    /** The form's first entry (the entry that entry operations without an entry key work on). */
    private String firstEntry() {
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        throw new IllegalStateException(param.getFormId() + " has no entry");
    }

    /** newentry adds a row to the entry and makes it the current row. */
    private void applyToEntry(String key, String entry) {
        EntryGrid grid = getControl(entry);
        grid.selectRows(model.createNewEntryRow(entry));
    }

    @Override
    public String getEntityId() {
        return getEntityName();
    }

    /** Opens a child form with its registered plug-ins; when it closes, the plug-in its CloseCallBack names hears closedCallBack. */
    @Override
    public void showForm(FormShowParameter parameter) {
        boolean list = parameter instanceof ListShowParameter;
        parameter.setParentPageId(getPageId());
        parameter.getCustomParams().replaceAll((k, v) -> plain(v));
        Out.print("showform " + (list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId())
                + " status=" + parameter.getStatus() + " params=" + JSON.toJSONString(parameter.getCustomParams()));
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            Launcher.dropEmbedded(this, parameter.getOpenStyle().getTargetKey());
        }
        FormView child = Launcher.show(parameter, list, this);
        child.setCloseHandler(data -> {
            if (callBack != null) {
                ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
                fire(p -> {
                    if (callBack.isFor(p)) {
                        p.closedCallBack(event);
                    }
                });
            }
        });
    }

    /** A custom parameter as the child page gets it: the project's beans (alone or in a list) arrive as maps. */
    private static Object plain(Object value) {
        boolean bean = value != null && value.getClass().getName().startsWith("kd.swc.")
                || value instanceof java.util.Collection && ((java.util.Collection<?>) value).stream()
                        .anyMatch(v -> v != null && v.getClass().getName().startsWith("kd.swc."));
        return bean ? JSON.toJSON(value) : value;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Out.print("return " + (data instanceof ListSelectedRowCollection
                ? Values.format(java.util.Arrays.asList(((ListSelectedRowCollection) data).getPrimaryKeyValues()))
                : data instanceof DynamicObjectCollection ? Values.format(data) : JSON.toJSONString(data)));
    }

    /** The data handed back when the form closes; printed when the form closes. */
    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Out.print("metadata " + key + " " + JSON.toJSONString(metadata));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Fires beforeClosed; unless cancelled the form closes and its returned data goes to whoever opened it. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Out.print("close " + param.getFormId() + " cancelled");
            return;
        }
        if (param instanceof BillShowParameter && param.getStatus() != OperationStatus.VIEW && model.getDataChanged()) {
            Out.print("unsaved " + param.getFormId());
        }
        closed = true;
        Out.print("close " + param.getFormId());
        fire(p -> p.pageRelease(new EventObject(this)));
        closeHandler.accept(returnData);
    }
}
