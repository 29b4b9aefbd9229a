/*
 * Restricts the list query to rows whose classification is "1", the opposite of the filter
 * BizItemListPlugin adds.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class AttBizItemListPlugin extends SWCDataBaseList{

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(getClassificationFilter());
    }
    
    private QFilter getClassificationFilter() {
        return new QFilter("classification", "=", "1");
    }
}
