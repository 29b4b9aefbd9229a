// Stand-in for the platform's list view: rows from the store through the plug-ins' filters, cells through packageData.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerInitEvent;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.host.Out;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final TreeListModel treeModel = new TreeListModel();
    private List<QFilter> panelFilters;
    private final List<QFilter> nodeFilters = new ArrayList<>();
    private Object focusRowPkId;
    private int pageSize = 20;
    private int pageIndex;

    public ListView(ListShowParameter param, AbstractFormDataModel model) {
        super(param, model);
    }

    /** A list's plug-ins hear its toolbar's item clicks without registering for them. */
    @Override
    public void addPlugin(AbstractFormPlugin plugin) {
        super.addPlugin(plugin);
        addItemClickListener(plugin);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) param).getBillFormId();
    }

    @Override
    public String getEntityName() {
        return Registry.entityOf(getBillFormId());
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) param).isLookUp() ? "bos_listf7" : "bos_list";
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** Stand-in only: the user picks rows of a lookup list by their primary keys; they go back to the opener. */
    public void pick(List<Object> pks) {
        for (Object pk : pks) {
            if (rows.stream().noneMatch(r -> Values.key(r.getPkValue()).equals(Values.key(pk)))) {
                throw new IllegalArgumentException("record " + pk + " is not in the list");
            }
        }
        selectPks(pks);
        returnDataToParent(selected);
        close();
    }

    /** Stand-in only: the user clicks a hyperlink cell; unless a plug-in cancels, the row's edit form opens. */
    public void hyperlink(String fieldName, int row) {
        focusRowPkId = rows.get(row).getPkValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, fieldName, row));
        fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        if (args.isCancel()) {
            return;
        }
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(focusRowPkId);
        bill.setStatus(OperationStatus.EDIT);
        showBill(bill);
    }

    /** A record's bill form opens from the list: beforeShowBill on the list plug-ins first (a caption they set prints). */
    private void showBill(BillShowParameter bill) {
        kd.bos.list.events.BeforeShowBillFormEvent event = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
        fire(AbstractListPlugin.class, p -> p.beforeShowBill(event));
        if (bill.getCaption() != null) {
            Out.print("caption " + bill.getCaption());
        }
        showForm(bill);
    }

    /** Stand-in only: the user selects rows by their place in the list; the list control's row-click listeners hear it. */
    public void select(List<Integer> indexes) {
        selected = new ListSelectedRowCollection();
        for (int i : indexes) {
            selected.add(numbered(new ListSelectedRow(rows.get(i).getPkValue())));
        }
        ((ListShowParameter) param).setListSelectedRowCollection(selected);
        Control list = getControl("billlistap");
        if (list instanceof BillList && ((BillList) list).rowClick(selected)) {
            selected.forEach(r -> Out.print("selected " + Values.format(r.getPrimaryKeyValue()) + " name=" + r.getName()));
        }
    }

    /** Stand-in only: the user searches in the filter container with these fast filters; the list loads again. */
    public void search(List<QFilter> fastQFilters) {
        ((FilterContainer) getControl("filtercontainerap")).search(fastQFilters);
        refresh();
    }

    /** Stand-in only: the number of rows on a page (20 unless the script says otherwise). */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** Stand-in only: the user turns to a page (counted from 1); the list loads it. */
    public void page(int page) {
        pageIndex = page - 1;
        refresh();
    }

    /** Stand-in only: the user selects rows by their primary keys. */
    public void selectPks(List<Object> pks) {
        selected = new ListSelectedRowCollection();
        pks.forEach(pk -> {
            ListSelectedRow row = numbered(new ListSelectedRow(Values.key(pk)));
            rows.stream().filter(r -> Values.key(r.getPkValue()).equals(Values.key(pk))).findFirst()
                    .filter(r -> r.containsProperty("name")).ifPresent(r -> row.setName(r.getString("name")));
            selected.add(row);
        });
    }

    /** A selected row with the number of its record. */
    private ListSelectedRow numbered(ListSelectedRow row) {
        DynamicObject record = Store.load(getEntityName(), row.getPrimaryKeyValue());
        if (record != null && record.containsProperty("number")) {
            row.setNumber(record.getString("number"));
        }
        return row;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** Stand-in only: the user opens the pick list of a filter-panel field; prints its filters and parameters. */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fire(AbstractListPlugin.class, p -> p.filterContainerBeforeF7Select(event));
        Out.print("filterf7 " + fieldName + " filters=" + event.getQfilters() + " params=" + JSON.toJSONString(event.getCustomParams()));
    }

    /**
     * Loads the rows: on the first load the filter panel and the tree are set up; then setFilter on the list plug-ins
     * (after the panel's, the clicked node's and the list control's filters), the store queried with the filters in the
     * event's order, the columns built, and each cell through packageData.
     */
    @Override
    public void refresh() {
        if (panelFilters == null) {
            panelFilters = initFilterPanel();
            Map<String, List<Object>> searched = param.getCustomParam("searchValueMap");
            if (searched != null && !searched.isEmpty() && getControl("filtercontainerap") instanceof FilterContainer) {
                // a list opened with a search (a quick search's "more") starts searched by it, in number and name
                List<QFilter> search = new ArrayList<>();
                searched.values().forEach(values -> values.forEach(v -> search.add(new QFilter("number", "like", "%" + v + "%")
                        .or("name", "like", "%" + v + "%"))));
                ((FilterContainer) getControl("filtercontainerap")).search(search);
            }
            fire(AbstractTreeListPlugin.class, p -> p.initializeTree(new EventObject(this)));
            printEntityTree();
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this,
                new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters()));
        filterEvent.setOrderBy(((ListShowParameter) param).getListFilterParameter().getOrderBy());
        filterEvent.getQFilters().addAll(panelFilters);
        filterEvent.getQFilters().addAll(nodeFilters);
        Control list = getControl("billlistap");
        if (list instanceof BillList && ((BillList) list).getFilter() != null) {
            filterEvent.getQFilters().add(((BillList) list).getFilter());
        }
        fire(AbstractListPlugin.class, p -> p.setFilter(filterEvent));
        filterEvent.getQFilters().forEach(f -> Out.print("filter " + f));
        rows.clear();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider();
        if (provider == null) {
            rows.addAll(Store.query(getEntityName(), filterEvent.getQFilters().toArray(new QFilter[0])));
        } else {
            provider.setList(getEntityName(), filterEvent.getQFilters());
            rows.addAll(provider.getData(pageIndex * pageSize, pageSize));
            Out.print("page " + (pageIndex + 1) + " count=" + provider.getQueryResult().getDataCount());
        }
        Store.sort(rows, filterEvent.getOrderBy());
        List<ColumnDesc> columns = columns();
        List<IListColumn> listColumns = new ArrayList<>();
        // number and name link to the record, and the registry's "hyperlinks" columns too
        JSONArray links = Registry.form(getBillFormId()).getJSONArray("hyperlinks");
        for (ColumnDesc c : columns) {
            ListColumn listColumn = new ListColumn(c.getKey());
            listColumn.setHyperlink("number".equals(c.getKey()) || "name".equals(c.getKey()) || links != null && links.contains(c.getKey()));
            listColumns.add(listColumn);
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListColumns(columnsArgs));
        columns.removeIf(c -> listColumns.stream().noneMatch(l -> l.getListFieldKey().equals(c.getKey())));
        if (listColumns.size() != columns().size()) {
            Out.print("columns " + listColumns.stream().map(c -> c.getListFieldKey() + (c.isFixed() ? "(fixed)" : ""))
                    .collect(java.util.stream.Collectors.joining(",")));
        }
        compareTypes(columns);
        DynamicObjectCollection pageData = new DynamicObjectCollection(Registry.type(getEntityName()), null);
        pageData.addAll(rows);
        BeforePackageDataEvent pageEvent = new BeforePackageDataEvent(this, pageData);
        fire(AbstractListPlugin.class, p -> p.beforePackageData(pageEvent));
        for (int i = 0; i < rows.size(); i++) {
            StringJoiner line = new StringJoiner(" ", "row " + i + " ", "");
            for (ColumnDesc column : columns) {
                PackageDataEvent event = new PackageDataEvent(column, rows.get(i),
                        // a column that is no field (nor path) of the entity is computed by the plug-ins
                        rows.get(i).containsProperty(column.getKey()) || column.getKey().indexOf('.') > 0
                                ? rows.get(i).get(column.getKey()) : null);
                fire(AbstractListPlugin.class, p -> p.packageData(event));
                line.add(column.getKey() + "=" + Values.format(event.getFormatValue()));
            }
            Out.print(columns.isEmpty() ? "row " + i + " " + Values.formatRecord(rows.get(i)) : line.toString());
        }
    }

    /** Stand-in only: each combo column (a dotted key goes through its references) offers its combo values to compare
     *  with; the list plug-ins may narrow them; a narrowed list is printed. */
    private void compareTypes(List<ColumnDesc> columns) {
        for (ColumnDesc column : columns) {
            DynamicObjectType type = Registry.type(getEntityName());
            String[] path = column.getKey().split("\\.");
            IDataEntityProperty p = null;
            for (int i = 0; i < path.length && type != null; i++) {
                p = type.getProperty(path[i]);
                type = p instanceof BasedataProp && i < path.length - 1 ? Registry.type(((BasedataProp) p).getBaseEntityId()) : null;
            }
            if (!(p instanceof ComboProp) || ((ComboProp) p).getComboItems().isEmpty()) {
                continue;
            }
            List<ValueMapItem> items = new ArrayList<>(((ComboProp) p).getComboItems());
            ListColumnCompareTypesSetEvent event = new ListColumnCompareTypesSetEvent(this, column.getKey(), items);
            fire(AbstractListPlugin.class, plugin -> plugin.listColumnCompareTypesSet(event));
            if (items.size() != ((ComboProp) p).getComboItems().size()) {
                Out.print("comparetypes " + column.getKey() + " " + items);
            }
        }
    }

    /** The registry's list columns (a key may be a dotted path such as createorg.name), or every header field of the entity. */
    private List<ColumnDesc> columns() {
        List<ColumnDesc> columns = new ArrayList<>();
        JSONArray keys = Registry.form(getBillFormId()).getJSONArray("columns");
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                IDataEntityProperty p = Registry.type(getEntityName()).getProperty(keys.getString(i));
                columns.add(new ColumnDesc(keys.getString(i), p instanceof FieldProp ? (FieldProp) p : null));
            }
            return columns;
        }
        for (IDataEntityProperty p : Registry.type(getEntityName()).getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof EntryProp)) {
                columns.add(new ColumnDesc(p.getName(), (FieldProp) p));
            }
        }
        return columns;
    }

    /**
     * The filter panel: the registry's "commonFilters" fields go to filterContainerInit; the default values the plug-ins
     * give (setDefaultValue, else setDefaultValues) become filters (one value as "=" a Long, several as "in" a list of Longs).
     */
    private List<QFilter> initFilterPanel() {
        List<QFilter> filters = new ArrayList<>();
        JSONArray fields = Registry.form(getBillFormId()).getJSONArray("commonFilters");
        if (fields == null) {
            return filters;
        }
        List<FilterColumn> columns = new ArrayList<>();
        fields.forEach(f -> columns.add(new CommonBaseDataFilterColumn(f.toString())));
        for (FilterColumn column : columns) {
            // a combo field's column offers the field's combo items
            IDataEntityProperty p = Registry.type(getEntityName()).getProperty(column.getFieldName());
            if (p instanceof ComboProp) {
                ((ComboProp) p).getComboItems().forEach(i -> ((CommonFilterColumn) column).getComboItems().add(new ComboItem(i.getName(), i.getValue())));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
        fire(AbstractListPlugin.class, p -> p.filterContainerInit(args));
        // each column's values come through filterColumnSetFilter; a column the plug-ins set up or filter is printed
        for (FilterColumn column : columns) {
            SetFilterEvent event = new SetFilterEvent(this, column.getFieldName(), new ArrayList<>());
            fire(AbstractListPlugin.class, p -> p.filterColumnSetFilter(event));
            CommonBaseDataFilterColumn c = (CommonBaseDataFilterColumn) column;
            if (!event.getQFilters().isEmpty() || c.isMustInput() || !c.getComboItems().isEmpty()) {
                Out.print("filtercolumn " + c + " filters=" + event.getQFilters());
            }
        }
        for (FilterColumn column : columns) {
            Object[] defaults = column.getDefaultValue() == null ? ((CommonFilterColumn) column).getDefaultValues()
                    : new Object[] {column.getDefaultValue()};
            if (defaults == null || defaults.length == 0) {
                continue;
            }
            ArrayList<Object> values = new ArrayList<>();
            for (Object v : defaults) {
                values.add(Values.key(v));
            }
            // a dotted base-data column ("bizapp.name") filters on the reference's id
            String[] path = column.getFieldName().split("\\.", 2);
            String field = path.length > 1 && Registry.type(getEntityName()).getProperty(path[0]) instanceof BasedataProp ? path[0] + ".id"
                    : column.getFieldName();
            filters.add(values.size() == 1 ? new QFilter(field, "=", values.get(0)) : new QFilter(field, "in", values));
        }
        return filters;
    }

    /** A tree list whose registry entry names a "tree" parent field shows the entity's records as a tree after the tree filters. */
    private void printEntityTree() {
        String parentField = Registry.form(getBillFormId()).getString("tree");
        if (parentField == null) {
            return;
        }
        List<DynamicObject> nodes = Store.query(getEntityName(), treeModel.getTreeFilter().toArray(new QFilter[0]));
        Store.sort(nodes, (String) treeModel.getQueryParas().get("order"));
        for (DynamicObject node : nodes) {
            Out.print("tree node " + node.getPkValue() + " parent=" + Values.key(node.get(parentField)) + " number="
                    + node.getString("number"));
        }
    }

    /** Stand-in only: the user clicks a tree node: the tree's click listeners, then the node's list filters, then a reload. */
    public void clickNode(String treeKey, String parentId, String nodeId) {
        ((TreeView) getControl(treeKey)).treeNodeClick(parentId, nodeId);
        BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, nodeId);
        fire(StandardTreeListPlugin.class, p -> p.buildTreeListFilter(event));
        if (!event.getQFilters().isEmpty()) {
            nodeFilters.clear();
            nodeFilters.addAll(event.getQFilters());
            refresh();
        }
    }

    /**
     * Stand-in only: the user opens a list column's filter on a field such as "category.name": the plug-ins add filters
     * on the referenced entity, and the values it offers are printed.
     */
    public void filterColumn(String fieldName) {
        SetFilterEvent event = new SetFilterEvent(this, fieldName, new ArrayList<>());
        fire(AbstractListPlugin.class, p -> p.filterColumnSetFilter(event));
        StringJoiner line = new StringJoiner(", ", "filtercolumn " + fieldName + "=[", "]");
        String[] path = fieldName.split("\\.", 2);
        IDataEntityProperty p = Registry.type(getEntityName()).getProperty(path[0]);
        if (p instanceof BasedataProp && path.length > 1) {
            for (DynamicObject record : Store.query(((BasedataProp) p).getBaseEntityId(), event.getQFilters().toArray(new QFilter[0]))) {
                line.add(Values.format(record.get(path[1])));
            }
        }
        Out.print(line.toString());
    }

    /** Stand-in only: the user searches in the tree's search box; the tree-list plug-ins hear it. */
    public void search(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        fire(AbstractTreeListPlugin.class, p -> p.search(event));
    }

    /**
     * The list export: the selected rows (all rows when none is selected) with the registry's "exportColumns" (columns
     * the entity lacks start empty), afterQueryOfExport on the list plug-ins, then each exported row printed.
     */
    private void exportList() {
        JSONArray keys = Registry.form(getBillFormId()).getJSONArray("exportColumns");
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type =
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(getEntityName());
        List<DynamicObject> data = new ArrayList<>();
        for (DynamicObject record : rows) {
            if (!selected.isEmpty() && selected.stream().noneMatch(r -> Values.key(r.getPrimaryKeyValue()).equals(Values.key(record.getPkValue())))) {
                continue;
            }
            DynamicObject row = new DynamicObject(type);
            row.set("id", record.getPkValue());
            for (int i = 0; keys != null && i < keys.size(); i++) {
                String key = keys.getString(i);
                row.set(key, record.containsProperty(key) || key.contains(".") ? record.get(key) : null);
            }
            data.add(row);
        }
        kd.bos.form.events.AfterQueryOfExportEvent event =
                new kd.bos.form.events.AfterQueryOfExportEvent(this, data.toArray(new DynamicObject[0]));
        fire(AbstractListPlugin.class, p -> p.afterQueryOfExport(event));
        for (int i = 0; i < data.size(); i++) {
            StringJoiner line = new StringJoiner(" ", "export row " + i + " ", "");
            for (int k = 0; keys != null && k < keys.size(); k++) {
                line.add(keys.getString(k) + "=" + Values.format(data.get(i).get(keys.getString(k))));
            }
            Out.print(line.toString());
        }
    }

    /** On a lookup list the OK button returns the selected rows unless a click listener cancels it. */
    @Override
    public void click(String key) {
        if (!"btnok".equals(key) || !((ListShowParameter) param).isLookUp()) {
            super.click(key);
            return;
        }
        Control control = getControl(key);
        kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(control);
        new ArrayList<>(control.getClickListeners()).forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            Out.print("click " + key + " cancelled");
            return;
        }
        returnDataToParent(selected);
        close();
    }

    /** Showing the list control again reloads the rows. */
    @Override
    public void updateView(String key) {
        if ("billlistap".equals(key)) {
            refresh();
        }
    }

    /** Stand-in only: the children that the tree-list plug-ins give for an expanded node. */
    public List<TreeNode> expandNode(String nodeId) {
        kd.bos.form.control.events.RefreshNodeEvent event = new kd.bos.form.control.events.RefreshNodeEvent(this, nodeId);
        fire(AbstractTreeListPlugin.class, p -> p.refreshNode(event));
        return event.getChildNodes();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    /** An operation works on each selected record in the store. */
    @Override
    protected void applyOperation(FormOperate operate) {
        if ("refresh".equals(operate.getOperateKey())) {
            refresh();
            return;
        }
        if ("exportlist".equals(operate.getOperateKey())) {
            exportList();
            return;
        }
        if ("new".equals(operate.getOperateKey())) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setStatus(OperationStatus.ADDNEW);
            showBill(bill);
            return;
        }
        for (ListSelectedRow row : selected) {
            DynamicObject record = Store.load(getEntityName(), row.getPrimaryKeyValue());
            if (record == null) {
                continue;
            }
            if ("delete".equals(operate.getOperateKey())) {
                Store.deleteUnreferenced(getEntityName(), row.getPrimaryKeyValue(), operate.getOption().getVariableValue("ignorerefentityids"));
            } else if (validated(operate.getOperateKey(), record)) {
                applyTo(operate.getOperateKey(), record);
            }
        }
    }
}
