// Stand-in for the platform's grid base: its state (focus and selected rows) and row selection.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    public abstract EntryState getEntryState();

    public abstract void selectRows(int row);
}
