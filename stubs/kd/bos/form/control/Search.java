// Stand-in for the platform's search box: the user's enter reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.host.Out;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Stand-in only: the user types the text and presses enter. */
    public void enter(String text) {
        Out.print("search " + key + " " + text);
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).forEach(l -> l.search(event));
    }

    public void setSearchKey(String text) {
    }
}
