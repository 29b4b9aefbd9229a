/*
 * Removes the "viewlogap" column from the salary-slip summary list when it is shown as a lookup;
 * in a normal list every column stays. isLookup returns false rather than casting when the show
 * parameter is not a ListShowParameter.
 */
package kd.swc.hsbs.formplugin.web.view;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 工资条汇总列表显示插件
 */
public class SalarySlipSumViewList extends SWCDataBaseList {
  @Override
  public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    if(isLookup() ){
      List<IListColumn> listColumn = args.getListColumns();
      listColumn.removeIf( next -> SWCStringUtils.equals(next.getListFieldKey(),"viewlogap"));
    }
  }

  private boolean isLookup() {
    boolean isLookup = false;
    if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
      final ListShowParameter listShowParameter = (ListShowParameter) this.getView()
          .getFormShowParameter();
      isLookup = listShowParameter.isLookUp();
    }
    return isLookup;
  }

}
