// Stand-in for the platform's listener of search boxes.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }
}
