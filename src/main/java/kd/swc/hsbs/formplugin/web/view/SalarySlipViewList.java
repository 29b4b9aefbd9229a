/*
 * Salary-slip list plugin that takes over hyperlink clicks on the number, name and
 * cardlistcolumnap1 columns. It cancels the default opening and shows the form built by
 * SWCShowFormServiceHelper from the list view. When that helper returns null, it shows a "data no
 * longer exists" error instead.
 */
package kd.swc.hsbs.formplugin.web.view;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 工资条显示列表插件
 *
 */
public class SalarySlipViewList extends SWCDataBaseList {

    @Override
    @Deprecated
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        // F7列表中不处理超链接点击
        if (SWCStringUtils.equals("bos_listf7", this.getView().getEntityId())) {
            // When the view's entity is bos_listf7, the default link behaviour is left as is.
            return;
        }

        if (SWCStringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())
            || SWCStringUtils.equals("name", args.getHyperLinkClickEvent().getFieldName())
            || SWCStringUtils.equals("cardlistcolumnap1", args.getHyperLinkClickEvent().getFieldName())) {
            // 取消默认的打开方式
            args.setCancel(true);
            // 校验被打开的单据数据是否存在
            final BaseShowParameter showParameter = SWCShowFormServiceHelper.getBaseShowParameter((IListView) this.getView());
            // A null show parameter is treated as the record no longer existing, so an error
            // notice is shown instead of a form.
            if (null != showParameter) {
                this.getView().showForm(showParameter);
            } else {
                final String errorTips =
                    ResManager.loadKDString("数据已不存在。", "SalarySlipViewList_0", "swc-hsbs-formplugin");
                this.getView().showErrorNotification(errorTips);
            }
        }
    }
}
