/*
 * Changes the common filter of the mapping scheme list so that the datastatus combo no longer
 * offers the value "-1". Only the first datastatus column found is changed.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * Description: 算发薪项目与险种项目
 *
 */
public class InsuranceitemMappingSchemeList extends SWCDataBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (SWCStringUtils.equals(commonFilterColumn.getFieldName(), "datastatus")) {
                List<ComboItem> comboItems = ((CommonFilterColumn) commonFilterColumn).getComboItems();
                // Removes the option in place from the column's combo items, so the filter panel
                // is built without it.
                comboItems.removeIf(item -> SWCStringUtils.equals(item.getValue(), "-1"));
                break;
            }
        }
    }
}
