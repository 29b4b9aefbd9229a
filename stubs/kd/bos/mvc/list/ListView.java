// Stand-in for the platform's list view: rows from the store through the plug-ins' filters, cells through packageData.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Out;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public ListView(ListShowParameter param, AbstractFormDataModel model) {
        super(param, model);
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
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (args.isCancel()) {
            return;
        }
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(focusRowPkId);
        bill.setStatus(OperationStatus.EDIT);
        showForm(bill);
    }

    /** Stand-in only: the user selects rows by their place in the list. */
    public void select(List<Integer> indexes) {
        selected = new ListSelectedRowCollection();
        for (int i : indexes) {
            selected.add(new ListSelectedRow(rows.get(i).getPkValue()));
        }
    }

    /** Stand-in only: the user selects rows by their primary keys. */
    public void selectPks(List<Object> pks) {
        selected = new ListSelectedRowCollection();
        pks.forEach(pk -> {
            ListSelectedRow row = new ListSelectedRow(Values.key(pk));
            rows.stream().filter(r -> Values.key(r.getPkValue()).equals(Values.key(pk))).findFirst()
                    .filter(r -> r.containsProperty("name")).ifPresent(r -> row.setName(r.getString("name")));
            selected.add(row);
        });
    }

    /** Loads the rows: setFilter on the list plug-ins, the store queried with the filters, each cell through packageData. */
    @Override
    public void refresh() {
        SetFilterEvent filterEvent = new SetFilterEvent(this,
                new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters()));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(filterEvent);
            }
        });
        filterEvent.getQFilters().forEach(f -> Out.print("filter " + f));
        rows.clear();
        rows.addAll(Store.query(getEntityName(), filterEvent.getQFilters().toArray(new QFilter[0])));
        List<ColumnDesc> columns = columns();
        List<IListColumn> listColumns = listColumns(columns);
        columns.removeIf(c -> listColumns.stream().noneMatch(l -> l.getListFieldKey().equals(c.getKey())));
        for (int i = 0; i < rows.size(); i++) {
            StringJoiner line = new StringJoiner(" ", "row " + i + " ", "");
            for (ColumnDesc column : columns) {
                PackageDataEvent event = new PackageDataEvent(column, rows.get(i), rows.get(i).get(column.getKey()));
                fire(p -> {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(event);
                    }
                });
                line.add(column.getKey() + "=" + Values.format(event.getFormatValue()));
            }
            Out.print(columns.isEmpty() ? "row " + i + " " + Values.formatRecord(rows.get(i)) : line.toString());
        }
    }

    /** The list's columns (the registry's, or the fields shown) after beforeCreateListColumns; each printed. */
    private List<IListColumn> listColumns(List<ColumnDesc> fields) {
        List<IListColumn> listColumns = new ArrayList<>();
        JSONArray keys = Registry.form(getBillFormId()).getJSONArray("columns");
        (keys == null ? fields.stream().map(ColumnDesc::getKey).toList() : keys.toJavaList(String.class))
                .forEach(k -> listColumns.add(new ListColumn(k)));
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, listColumns);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListColumns(args);
            }
        });
        listColumns.forEach(c -> Out.print("column " + c.getListFieldKey() + (c.isFixed() ? " fixed" : "")));
        return listColumns;
    }

    /** The registry's list columns, or every header field of the entity. */
    private List<ColumnDesc> columns() {
        List<ColumnDesc> columns = new ArrayList<>();
        JSONArray keys = Registry.form(getBillFormId()).getJSONArray("columns");
        for (IDataEntityProperty p : Registry.type(getEntityName()).getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof EntryProp) && (keys == null || keys.contains(p.getName()))) {
                columns.add(new ColumnDesc(p.getName(), (FieldProp) p));
            }
        }
        return columns;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    /** An operation works on each selected record in the store. */
    @Override
    protected void applyOperation(FormOperate operate) {
        for (ListSelectedRow row : selected) {
            DynamicObject record = Store.load(getEntityName(), row.getPrimaryKeyValue());
            if (record == null) {
                continue;
            }
            if ("delete".equals(operate.getOperateKey())) {
                Store.delete(getEntityName(), row.getPrimaryKeyValue());
            } else {
                applyTo(operate.getOperateKey(), record);
            }
        }
    }
}
