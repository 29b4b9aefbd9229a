// Stand-in platform: the launcher, the program's start. It plays a JSON script: records into the store, a form or list
// opened with the plug-ins that the form registry names, the user's steps, and each effect printed on its own line.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mutex.DataMutex;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.workflow.design.plugin.WorkflowDesignerPlugin;
import kd.bos.orm.query.QFilter;

public final class Launcher {
    private static final Deque<FormView> VIEWS = new ArrayDeque<>();
    private static final Deque<Runnable> LATER = new ArrayDeque<>();
    private static int pages;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <script.json>");
            System.exit(2);
        }
        Out.echo = true;
        run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
    }

    /** Plays one script and returns the lines it printed. */
    public static synchronized List<String> run(String script) {
        Out.reset();
        Store.reset();
        Registry.reset();
        PageCache.clearAll();
        DLock.clearAll();
        DataMutex.clearAll();
        SWCAppCache.clearAll();
        VIEWS.clear();
        LATER.clear();
        pages = 0;
        JSONObject s = JSON.parseObject(script, Feature.OrderedField);
        RequestContext.get().setCurrUserId(s.getLongValue("user") == 0L ? 1L : s.getLongValue("user"));
        RequestContext.get().setOrgId(s.getLongValue("org") == 0L ? 100000L : s.getLongValue("org"));
        Store.preset();
        JSONObject store = s.getJSONObject("store");
        if (store != null) {
            store.forEach((entity, records) -> ((JSONArray) records).forEach(r -> Store.insert(entity, asMap(r))));
        }
        JSONObject appCache = s.getJSONObject("appcache");
        if (appCache != null) {
            appCache.forEach((app, values) -> ((JSONObject) values).forEach(SWCAppCache.get(app)::put));
        }
        FormView main = null;
        try {
            JSONObject open = s.getJSONObject("open");
            if (open != null) {
                main = open(open);
            }
            roundTrip();
        } catch (RuntimeException e) {
            Out.print("failed open: " + describe(e));
        }
        try {
            if (s.getJSONObject("import") != null) {
                Importer.run(s.getJSONObject("import"));
            }
            if (s.getJSONObject("export") != null) {
                Exporter.run(s.getJSONObject("export"));
            }
        } catch (RuntimeException e) {
            Out.print("failed " + (s.containsKey("import") ? "import" : "export") + ": " + describe(e));
        }
        JSONArray steps = s.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            try {
                play(step);
                roundTrip();
            } catch (KDException e) {
                Out.print("error " + e.getMessage());
                VIEWS.removeIf(FormView::isClosed);
            } catch (RuntimeException e) {
                Out.print("refused " + step.toJSONString() + ": " + describe(e));
                VIEWS.removeIf(FormView::isClosed);
            }
        }
        if (main != null && !(main instanceof ListView)) {
            for (IDataEntityProperty p : main.getModel().getDataEntityType().getProperties()) {
                if (!(p instanceof EntryProp)) {
                    Out.print("form " + p.getName() + "=" + Values.format(main.getModel().getDataEntity().get(p.getName())));
                }
            }
        }
        Store.changedRecords().forEach(Out::print);
        return new ArrayList<>(Out.lines());
    }

    /** An event that the client sends back once the request under way has returned (a tab's select event). */
    public static void later(Runnable event) {
        LATER.add(event);
    }

    private static void roundTrip() {
        while (!LATER.isEmpty()) {
            LATER.poll().run();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object record) {
        return (Map<String, Object>) record;
    }

    private static String describe(Throwable e) {
        StringBuilder s = new StringBuilder(e.getClass().getSimpleName() + ": " + e.getMessage());
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().startsWith("kd.swc.hsbs")) {
                s.append(" at ").append(frame.getClassName()).append(':').append(frame.getLineNumber());
                break;
            }
        }
        return s.toString();
    }

    private static FormView open(JSONObject open) {
        String formId = open.getString("form");
        boolean list = open.getBooleanValue("list");
        FormShowParameter param;
        if (list) {
            ListShowParameter listParam = new ListShowParameter();
            listParam.setBillFormId(formId);
            listParam.setLookUp(open.getBooleanValue("lookup"));
            // the user's filter-panel conditions: [[property, cp, value], ...]
            JSONArray filters = open.getJSONArray("filters");
            for (int i = 0; filters != null && i < filters.size(); i++) {
                JSONArray f = filters.getJSONArray(i);
                listParam.getListFilterParameter().getQFilters().add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
            }
            param = listParam;
        } else if (open.getBooleanValue("dynamic")) {
            // "dynamic": a plain form (not a bill), such as a dialog
            param = new FormShowParameter();
        } else {
            BillShowParameter billParam = new BillShowParameter();
            billParam.setPkId(open.get("pk"));
            param = billParam;
        }
        param.setFormId(formId);
        param.setAppId(open.getString("app"));
        param.setStatus(OperationStatus.valueOf(open.getString("status") == null ? (open.get("pk") == null ? "ADDNEW" : "EDIT")
                : open.getString("status")));
        JSONObject params = open.getJSONObject("params");
        if (params != null) {
            params.forEach(param::setCustomParam);
        }
        // "parent": the form or list that opens this one, opened first the same way
        FormView parent = open.getJSONObject("parent") == null ? null : open(open.getJSONObject("parent"));
        FormView view = show(param, list, parent);
        if (list && open.getJSONArray("selected") != null) {
            ((ListView) view).selectPks(open.getJSONArray("selected"));
        }
        return view;
    }

    /** Opens a form or list with its registered plug-ins and fires the opening events in the platform's order. */
    public static FormView show(FormShowParameter param, boolean list, FormView parent) {
        String formId = list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        if (param.getPageId() == null) {
            param.setPageId("page" + (++pages));
        }
        AbstractFormDataModel model = new BillModel(Registry.type(Registry.entityOf(formId)));
        FormView view = list ? new ListView((ListShowParameter) param, model) : new FormView(param, model);
        view.setParentView(parent);
        JSONArray classes = Registry.form(formId).getJSONArray(list ? "list" : "plugins");
        if (list && ((ListShowParameter) param).isLookUp() && Registry.form(formId).getJSONArray("lookup") != null) {
            classes = new JSONArray(classes == null ? new ArrayList<>() : classes);
            classes.addAll(Registry.form(formId).getJSONArray("lookup"));
        }
        for (int i = 0; classes != null && i < classes.size(); i++) {
            view.addPlugin((AbstractFormPlugin) TypesContainer.createInstance(classes.getString(i)));
        }
        param.getCustPlugins().forEach(custPlugin -> view.addPlugin((AbstractFormPlugin) TypesContainer.createInstance(custPlugin)));
        Out.print("open " + formId + (list ? " list" : " " + param.getStatus()) + " page=" + param.getPageId());
        VIEWS.push(view);
        EventObject event = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(event));
        if (list) {
            ((ListView) view).refresh();
        } else if (param.getStatus() == OperationStatus.ADDNEW || !(param instanceof BillShowParameter)) {
            // a plain form (not a bill) always starts from new data, whatever its status
            view.fire(p -> p.createNewData(new BizDataEventArgs(view)));
            model.createNewData();
            // a form's "defaults" are bound like the platform's default values: they leave a new form changed
            JSONObject defaults = Registry.form(formId).getJSONObject("defaults");
            if (defaults != null) {
                defaults.forEach((field, value) -> model.getDataEntity().set(field, value));
                model.setDataChanged(true);
            }
            view.fire(p -> p.afterCreateNewData(event));
        } else {
            Object pk = ((BillShowParameter) param).getPkId();
            if (!Store.exists(view.getEntityName(), pk)) {
                throw new IllegalArgumentException("no " + view.getEntityName() + " record " + pk);
            }
            model.loadData(Store.load(view.getEntityName(), pk));
            view.fire(p -> p.afterLoadData(event));
        }
        view.bindData();
        return view;
    }

    /** An open form by its page id, or null. */
    public static FormView view(String pageId) {
        for (FormView view : VIEWS) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    /** Drops the form that a parent shows in one of its containers, to show another there. */
    public static void dropEmbedded(FormView parent, String targetKey) {
        VIEWS.removeIf(v -> v.getParentView() == parent && v.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                && java.util.Objects.equals(v.getFormShowParameter().getOpenStyle().getTargetKey(), targetKey));
    }

    /** Plays one step on the form on top, or with "on": formId on the topmost open form of that id. */
    private static void play(JSONObject step) {
        FormView view = VIEWS.peek();
        if (step.containsKey("on")) {
            view = VIEWS.stream().filter(v -> v.getFormShowParameter().getFormId().equals(step.getString("on"))).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no open form " + step.getString("on")));
        }
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        if (step.containsKey("set")) {
            String key = step.getString("set");
            if (!(view instanceof ListView) && view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                throw new IllegalStateException("the form is read-only");
            }
            IDataEntityProperty field = view.getModel().getDataEntityType().getAllFields().get(key);
            if (step.containsKey("row") && field != null && field.getParent() instanceof EntryType) {
                String entry = field.getParent().getName();
                if (step.containsKey("parent")) {
                    AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
                    model.setEntryCurrentRowIndex(model.parentEntryOf(entry), step.getIntValue("parent"));
                }
                view.getModel().setEntryCurrentRowIndex(entry, step.getIntValue("row"));
            }
            if (step.containsKey("row")) {
                selectRow(view, key, step.getIntValue("row"));
                view.getModel().setValue(key, step.get("value"), step.getIntValue("row"));
            } else {
                view.getModel().setValue(key, step.get("value"));
            }
        } else if (step.containsKey("op") && !step.containsKey("item")) {
            view.invokeOperation(step.getString("op"));
        } else if (step.containsKey("answer")) {
            view.answer(MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("designer")) {
            JSONObject param = step.getJSONObject("param");
            WorkflowDesignerPlugin.customEvent(view, step.getString("designer"), param == null ? new JSONObject() : param);
        } else if (step.containsKey("node") && view instanceof ListView) {
            ((ListView) view).clickNode(step.getString("tree") == null ? "treeviewap" : step.getString("tree"),
                    step.getString("parent"), step.getString("node"));
        } else if (step.containsKey("code")) {
            ((kd.bos.form.control.CodeEdit) view.getControl(step.getString("code"))).type(step.getString("text"));
        } else if (step.containsKey("treesearch") && view instanceof ListView) {
            ((ListView) view).search(step.getString("treesearch"));
        } else if (step.containsKey("filterf7") && view instanceof ListView) {
            ((ListView) view).filterF7(step.getString("filterf7"));
        } else if (step.containsKey("expand") && view instanceof ListView) {
            List<kd.bos.entity.tree.TreeNode> children = ((ListView) view).expandNode(step.getString("expand"));
            Out.print("children " + (children == null ? "none" : String.join(",", children.stream().map(kd.bos.entity.tree.TreeNode::getId).toList())));
        } else if (step.containsKey("node")) {
            ((TreeView) view.getControl(step.getString("tree") == null ? "treeviewap" : step.getString("tree")))
                    .treeNodeClick(step.getString("parent"), step.getString("node"));
        } else if (step.containsKey("check")) {
            TreeView tree = view.getControl(step.getString("tree") == null ? "treeviewap" : step.getString("tree"));
            tree.check(step.getJSONArray("check").toJavaList(String.class));
        } else if (step.containsKey("search")) {
            ((Search) view.getControl(step.getString("search"))).enter(step.getString("text"));
        } else if (step.containsKey("open")) {
            open(step.getJSONObject("open"));
        } else if (step.containsKey("select") && view instanceof ListView) {
            ((ListView) view).select(step.getJSONArray("rows").toJavaList(Integer.class));
        } else if (step.containsKey("select")) {
            ((EntryGrid) view.getControl(step.getString("select"))).selectRows(
                    step.getJSONArray("rows").toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray());
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("item")) {
            view.itemClick(step.getString("item"), step.getString("op"));
        } else if (step.containsKey("f7")) {
            if (step.containsKey("row")) {
                selectRow(view, step.getString("f7"), step.getIntValue("row"));
            }
            view.f7(step.getString("f7"), step.containsKey("row") ? step.getIntValue("row") : -1,
                    step.containsKey("method") ? step.getString("method") : "click");
        } else if (step.containsKey("more")) {
            ((BasedataEdit) view.getControl(step.getString("more"))).showMore(step.getString("text"));
        } else if (step.containsKey("pick") && view instanceof ListView) {
            ((ListView) view).pick(step.getJSONArray("pick"));
        } else if (step.containsKey("filtercolumn") && view instanceof ListView) {
            ((ListView) view).filterColumn(step.getString("filtercolumn"));
        } else if (step.containsKey("hyperlink") && step.containsKey("entry")) {
            ((EntryGrid) view.getControl(step.getString("entry"))).hyperlink(step.getString("hyperlink"), step.getIntValue("row"));
        } else if (step.containsKey("hyperlink") && view instanceof ListView) {
            ((ListView) view).hyperlink(step.getString("hyperlink"), step.getIntValue("row"));
        } else if (step.containsKey("fastsearch") && view instanceof ListView) {
            List<QFilter> filters = new ArrayList<>();
            step.getJSONArray("fastsearch").forEach(f -> filters.add(new QFilter(((JSONArray) f).getString(0),
                    ((JSONArray) f).getString(1), ((JSONArray) f).get(2))));
            ((ListView) view).search(filters);
        } else if (step.containsKey("page") && view instanceof ListView) {
            if (step.containsKey("size")) {
                ((ListView) view).setPageSize(step.getIntValue("size"));
            }
            ((ListView) view).page(step.getIntValue("page"));
        } else if (step.containsKey("filter")) {
            FilterCondition condition = new FilterCondition();
            condition.setFilterRow(step.getJSONArray("rows").toJavaList(SimpleFilterRow.class));
            ((FilterGrid) view.getControl(step.getString("filter"))).getFilterGridState().setState(condition);
        } else if (step.containsKey("return")) {
            view.returnDataToParent(step.get("return"));
            view.close();
        } else if (step.containsKey("close")) {
            view.close();
        } else {
            throw new UnsupportedOperationException("this form takes no such step");
        }
        VIEWS.removeIf(FormView::isClosed);
    }

    /** The user works on an entry cell (edits it or opens its pick list): its row becomes the grid's selected and current row. */
    private static void selectRow(FormView view, String key, int row) {
        String entry = ((AbstractFormDataModel) view.getModel()).entryOf(key);
        if (entry != null) {
            ((EntryGrid) view.getControl(entry)).selectRows(row);
        }
    }
}
