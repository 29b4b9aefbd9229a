// Stand-in for the platform's entry grid: the rows the user selected, the last of them the current row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Out;
import kd.bos.host.Registry;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final java.util.List<EntryGridBindDataListener> bindListeners = new java.util.ArrayList<>();
    private final java.util.List<HyperLinkClickListener> hyperClickListeners = new java.util.ArrayList<>();
    private final java.util.List<PackageDataListener> packageListeners = new java.util.ArrayList<>();

    public void addPackageDataListener(PackageDataListener listener) {
        packageListeners.add(listener);
    }

    /** Stand-in only: the fields of this entry that the form made must-input (true) or not on each row. */
    private final java.util.Map<String, Boolean> mustInputs = new java.util.HashMap<>();

    public java.util.Map<String, Boolean> getMustInputs() {
        return mustInputs;
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        mustInputs.put(fieldKey, mustInput);
        Out.print("mustinput " + key + "." + fieldKey + "=" + mustInput);
    }

    /** Stand-in only: the grid draws its rows (every row, or one); each operation column of the form registry ("opcolumns":
     *  grid -> {column: [operation keys]}) is packed per row through the package-data listeners, and its shown links printed. */
    public void packageRows(int onlyRow) {
        com.alibaba.fastjson.JSONObject grids = Registry.form(view.getFormShowParameter().getFormId()).getJSONObject("opcolumns");
        if (packageListeners.isEmpty() || grids == null || grids.getJSONObject(key) == null) {
            return;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        for (int i = onlyRow < 0 ? 0 : onlyRow; i < rows.size() && (onlyRow < 0 || i == onlyRow); i++) {
            DynamicObject row = rows.get(i);
            int index = i;
            grids.getJSONObject(key).forEach((columnKey, operations) -> {
                OperationColumn column = new OperationColumn();
                column.setKey(columnKey);
                column.setView(view);
                java.util.List<OperationColItem> items = new java.util.ArrayList<>();
                ((com.alibaba.fastjson.JSONArray) operations).forEach(op -> items.add(new OperationColItem(op.toString())));
                PackageDataEvent event = new PackageDataEvent(column, row, items);
                new java.util.ArrayList<>(packageListeners).forEach(l -> l.packageData(event));
                java.util.StringJoiner shown = new java.util.StringJoiner(",", "[", "]");
                items.stream().filter(OperationColItem::isVisible).forEach(item -> shown.add(item.getOperationKey()));
                Out.print("opcolumn " + key + "[" + index + "]." + columnKey + "=" + shown);
            });
        }
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** Stand-in only: the grid binds its rows; its bind listeners hear it. */
    public void bindData() {
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this);
        new java.util.ArrayList<>(bindListeners).forEach(l -> l.entryGridBindData(event));
        packageRows(-1);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, rows[rows.length - 1]);
        }
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    @Override
    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void selectRows(int row, boolean clearOthers) {
        selectRows(new int[] {row});
    }

    @Override
    public EntryState getEntryState() {
        return new EntryState(this);
    }

    /** One field control per field of the entry's rows. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (IDataEntityProperty p : view.getModel().getDataEntityType().getAllEntities().get(key).getProperties()) {
            if (!(p instanceof EntryProp)) {
                edits.add(view.getControl(p.getName()));
            }
        }
        return edits;
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void addCellClickListener(CellClickListener listener) {
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** Stand-in only: the user clicks a hyperlink cell of a row; the grid's hyperlink listeners hear it. */
    public void hyperlink(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new java.util.ArrayList<>(hyperClickListeners).forEach(l -> l.hyperLinkClick(event));
    }
}
