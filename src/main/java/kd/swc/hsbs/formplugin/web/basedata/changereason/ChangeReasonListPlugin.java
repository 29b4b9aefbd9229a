/*
 * List-page plugin for the filter panel's business-field selector. When the F7 opens for the
 * business-field id or name column, it appends a filter that excludes the same two group ids the
 * edit form excludes.
 */
package kd.swc.hsbs.formplugin.web.basedata.changereason;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @description 变动事由-列表界面插件
 */
public class ChangeReasonListPlugin extends AbstractListPlugin {
	
	private static final String BUSSINESSFIELD_ID = "bussinessfield.id";

    private static final String BUSSINESSFIELD_NAME = "bussinessfield.name";

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        
        String fieldName = args.getFieldName();

        switch (fieldName) {
            // Both keys fall through to one handler, so the exclusion applies whether the panel
            // field is bound by id or by name.
            case BUSSINESSFIELD_ID:
            case BUSSINESSFIELD_NAME:
            	addBussinessfieldFilters(args);
                break;
            default:
                break;
        }
    }
    
    
    private void addBussinessfieldFilters(BeforeFilterF7SelectEvent args) {
    	// The filter is appended to the event's own list in place, so nothing is returned.
    	List<QFilter> filters = args.getQfilters();
    	
    	List<Long> groupIds = new ArrayList(2);
        groupIds.add(1010L);
        groupIds.add(1080L);
        QFilter filter = new QFilter("group.id", "not in", groupIds);
        
        filters.add(filter);
    }

}
