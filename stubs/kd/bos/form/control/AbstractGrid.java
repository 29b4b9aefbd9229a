// Stand-in for the platform's grid control: its state as the user left it (column filters).
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    public void selectRows(int row) {
    }

    public static class GridState {
        private String columnQFilter;

        /** The column filters as Base64 text, or null when the user set none. */
        public String getColumnQFilter() {
            return columnQFilter;
        }

        public void setColumnQFilter(String columnQFilter) {
            this.columnQFilter = columnQFilter;
        }

        /** The focused row; a grid of no entry has none. */
        public int getFocusRow() {
            return -1;
        }

        public void setFocusRow(int row) {
        }
    }
}
