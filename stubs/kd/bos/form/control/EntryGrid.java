// Stand-in for the platform's entry grid: the rows the user selected, the last of them the current row.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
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

    /** The selected rows, and the entry's current row as the focused one. */
    public EntryState getEntryState() {
        return new EntryState(selectRows.clone(), view.getModel().getEntryCurrentRowIndex(key));
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void addCellClickListener(CellClickListener listener) {
    }
}
