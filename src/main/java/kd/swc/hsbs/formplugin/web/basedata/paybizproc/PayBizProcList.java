/*
 * Handles the list's view-flow operation. When exactly one process row is selected, it loads that
 * process's name and entry rows and passes them with the current view to
 * PayBizProcHelper.viewFlowChart.
 */
package kd.swc.hsbs.formplugin.web.basedata.paybizproc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.hsbs.business.paybizproc.PayBizProcHelper;

/**
 * 发薪业务流程
 */
public class PayBizProcList extends SWCDataBaseList {

    /**
     * 查看流程图按钮
     */
    private static final String OP_VIEWFLOW = "donothing_viewflow";

    /**
     * 操作之前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base list handling runs first, before this plugin checks the operation key.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        switch (opKey) {
            case OP_VIEWFLOW:
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // With no rows or several rows selected, the operation does nothing here and shows
                // no message.
                if (listSelectedData.size() == 1) {
                    //只有选择一行数据才能触发此操作
                    Long payBizProcId = (Long) listSelectedData.get(0).getPrimaryKeyValue();
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paybizproc");
                    // Loads only the name, the entry rows and the listed action fields of the
                    // selected process.
                    DynamicObject payBizProcDy = helper.queryOne("name, entryentity, paybizaction.id,"
                            + "paybizaction.name,paybizaction.number, prepaybizaction", payBizProcId);
                    DynamicObjectCollection dyColl = payBizProcDy.getDynamicObjectCollection("entryentity");
                    PayBizProcHelper.viewFlowChart(this.getView(), dyColl, payBizProcDy.getString("name"));
                }
                break;
            // All other operations pass through unchanged.
            default:
                break;
        }
    }
}
