// Stand-in for the platform's grid state: the focused row (the model's current row of the entry) and the selected rows.
package kd.bos.form.control;

public class EntryState extends AbstractGrid.GridState {
    private final EntryGrid grid;

    public EntryState(EntryGrid grid) {
        this.grid = grid;
    }

    @Override
    public int getFocusRow() {
        return grid.getView().getModel().getEntryCurrentRowIndex(grid.getKey());
    }

    @Override
    public void setFocusRow(int row) {
        grid.getView().getModel().setEntryCurrentRowIndex(grid.getKey(), row);
    }

    public int[] getSelectedRows() {
        return grid.getSelectRows();
    }
}
