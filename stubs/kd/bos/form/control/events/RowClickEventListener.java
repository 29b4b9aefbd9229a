// Stand-in for the platform's listener of entry grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
