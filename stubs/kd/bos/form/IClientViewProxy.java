// Stand-in for the platform's client proxy of a view: control methods run on the page, and the grids' states.
package kd.bos.form;

import kd.bos.form.control.EntryState;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    EntryState getEntryState(String entryKey);
}
