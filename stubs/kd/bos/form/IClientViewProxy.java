// Stand-in for the platform's client view proxy: the client state of a form's entry grids.
package kd.bos.form;

import kd.bos.form.control.EntryState;

public interface IClientViewProxy {
    EntryState getEntryState(String entryKey);
}
