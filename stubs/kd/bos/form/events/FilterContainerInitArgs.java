// Stand-in for the platform's event fired when a list's filter panel is set up.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.filter.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent filterContainerInitEvent) {
        super(source);
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }
}
