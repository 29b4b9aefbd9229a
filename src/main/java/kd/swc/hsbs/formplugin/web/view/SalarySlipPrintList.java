/*
 * List plugin for salary-slip print settings: in a normal list view it marks the sequence,
 * creating-org name, number and name columns as fixed. When the list is opened as a lookup, the
 * columns are left unchanged.
 */
package kd.swc.hsbs.formplugin.web.view;

import com.google.common.collect.ImmutableSet;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 工资条打印设置列表
 *
 */
public class SalarySlipPrintList extends SWCDataBaseList {
    /**
     * List field keys checked against each column's getListFieldKey; any column whose key is not
     * in the set stays unfixed.
     */
    private static final ImmutableSet<Object> FIXEDFIELDSET =
        ImmutableSet.builder().add("fseq").add("createorg.name").add("number").add("name").build();

    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        final ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        final List<IListColumn> columns = args.getListColumns();
        for (final IListColumn iListColumn : columns) {
            final String listFieldKey = iListColumn.getListFieldKey();
            if (SalarySlipPrintList.FIXEDFIELDSET.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

}
