// Stand-in for the platform's client-side view state: the rows selected in an entry grid.
package kd.bos.form;

public interface IClientViewProxy {
    EntryState getEntryState(String entryKey);

    interface EntryState {
        int[] getSelectedRows();
    }
}
