// Stand-in for the platform's entry-grid bind listener.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent event);
}
