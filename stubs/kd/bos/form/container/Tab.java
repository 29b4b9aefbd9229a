// Stand-in for the platform's tab control: activating a page tells the tab's select listeners after the client's round trip.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.Launcher;
import kd.bos.host.Out;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        Out.print("tab " + key + "=" + tabKey);
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        Launcher.later(() -> new ArrayList<>(listeners).forEach(l -> l.tabSelected(event)));
    }
}
