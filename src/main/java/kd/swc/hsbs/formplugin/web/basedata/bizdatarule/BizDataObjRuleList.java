/*
 * List plugin for hsbs_bizdataobjrule records that acts only after a successful setdefault
 * operation. It requires exactly one selected row, then loads records through the shared data
 * service helper. It marks the selected record as default and every other loaded record as not
 * default, saves them and refreshes the list. Other operations, and failed setdefault results,
 * pass through untouched.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizdatarule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataObjRuleList extends AbstractListPlugin {

    /**
     * Compared with the key of the finished operation; KEY_DEFAULT is both the field passed to the
     * query and the boolean property set on each loaded record.
     */
    private static final String SET_DEFAULT = "setdefault";//设置默认 前台操作按钮key
    public static final String KEY_DEFAULT = "default";//是否默认字段

    /**
     * 单据名称
     */
    private static final String HPDI_BIZ_DATA_OBJ_RULE = "hsbs_bizdataobjrule";
    /**
     * 单据操作
     */
    private static final SWCDataServiceHelper SWC_DATA_SERVICE_HELPER =
            new SWCDataServiceHelper(HPDI_BIZ_DATA_OBJ_RULE);

    /**
     * Only delegates to the parent; no bill-opening behavior is added here.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 设置默认
        if (SWCStringUtils.equals(operateKey, SET_DEFAULT) && args.getOperationResult().isSuccess()) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectIds = listView.getSelectedRows();
            // These selection checks run after the operation has already succeeded; with zero rows
            // or several rows selected the user gets a tip and no record is changed.
            if (selectIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据", "BizDataObjRuleList_0",
                        "swc-hpdi-formplugin", new Object[0]));
                return;
            }
            if (selectIds.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择一条数据", "BizDataObjRuleList_1",
                        "swc-hpdi-formplugin", new Object[0]));
                return;
            }
            // The key is cast to Long and compared through longValue with each record's id, so the
            // list's primary key values are expected to be Long.
            Long primaryKey = (Long) selectIds.getPrimaryKeyValues()[0];
            // 1.获取默认单据
            DynamicObject[] dynamicObjects = SWC_DATA_SERVICE_HELPER.query(KEY_DEFAULT, null);
            // 2. 判断点击选中项是否已经是默认
            if (!ObjectUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // Given loaded records 5 (default) and 7: selecting 7 sets 5 to false and 7 to
                    // true, while selecting 5 stops with the already-default tip, and nothing is
                    // saved or reported as a success.
                    if (dynamicObject.getLong("id") == primaryKey.longValue() && dynamicObject.getBoolean(KEY_DEFAULT)) {
                        getView().showTipNotification(ResManager.loadKDString("已是默认数据", "BizDataObjRuleList_2",
                                "swc-hpdi-formplugin", new Object[0]));
                        return;
                    } else {
                        // 3.循环判断选中项是否为默认，并设置默认
                        if (dynamicObject.getLong("id") == primaryKey.longValue()) {
                            dynamicObject.set(KEY_DEFAULT, true);
                        } else {
                            dynamicObject.set(KEY_DEFAULT, false);
                        }
                    }
                }
                // 4.修改默认单据
                SWC_DATA_SERVICE_HELPER.update(dynamicObjects);
            }
            // Also reached when the query returns no records; nothing is saved, but the view still
            // refreshes and reports success.
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功", "BizDataObjRuleList_3",
                    "swc-hpdi-formplugin", new Object[0]));
        }
    }

}
