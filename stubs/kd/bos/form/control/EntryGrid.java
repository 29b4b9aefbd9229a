// Stand-in for the platform's entry grid: the rows the user selected, the last of them the current row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final java.util.List<EntryGridBindDataListener> bindListeners = new java.util.ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** Stand-in only: the grid binds its rows; its bind listeners hear it. */
    public void bindData() {
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this);
        new java.util.ArrayList<>(bindListeners).forEach(l -> l.entryGridBindData(event));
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
}
