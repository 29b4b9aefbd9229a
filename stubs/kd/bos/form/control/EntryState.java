// Stand-in for the platform's client state of an entry grid: the selected rows and the focused row.
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;
    private final int focusRow;

    public EntryState(int[] selectedRows, int focusRow) {
        this.selectedRows = selectedRows;
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
