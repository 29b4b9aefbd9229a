/*
 * Guards three list operations on fetch configurations before they run. Enable is limited to a
 * single selected row, and delete is told to ignore references from two detail entities. Disable
 * first checks whether the fetch items of the selected configurations are referenced by other
 * configurations and, if so, cancels and asks the user. A Yes answer in confirmCallBack re-invokes
 * disable with a "disable" option variable set, and beforeDoOperation skips the check when that
 * variable is present.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

/**
 * 取数配置列表插件
 *
 */
public class CustFetchConfigList extends AbstractListPlugin {

    /**
     * Callback id that ties the confirm dialog raised in checkFetchItemConfigList to its handling
     * in confirmCallBack.
     */
    private static final String CHECKFETCHITEMQUOTE = "checkFetchItemQuote";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SWCStringUtils.equals(operateKey, "enable")) {
            ListSelectedRowCollection coll = args.getListSelectedData();
            Object[] ids = coll.getPrimaryKeyValues();
            // Zero or one selected row passes; two or more cancel enable with an error notice.
            if (ids.length > 1) {
                String errorTips = ResManager.loadKDString("不允许批量启用，请重新选择数据。",
                        "CustFetchConfigEdit_4", "swc-hsbs-formplugin");
                getView().showErrorNotification(errorTips);
                args.setCancel(true);
                return;
            }
        }
        //删除时忽略取数项配置明细、自定义取数配置明细对本数据的引用
        if (SWCStringUtils.equals("delete", operateKey)) {
            StringBuilder stringBuilder = new StringBuilder();
            //取数项配置明细、自定义取数配置明细
            stringBuilder.append("hsbs_fetchconfigitem").append(',').append("hsbs_custfetchinentry");
            operate.getOption().setVariableValue("ignorerefentityids", stringBuilder.toString());
        }
        // Only the presence of the "disable" variable is tested; the value set in confirmCallBack
        // is not read, so its text does not matter.
        if (SWCStringUtils.equals("disable", operateKey) && !operate.getOption().tryGetVariableValue("disable", new RefObject<>())) {
            ListSelectedRowCollection coll = args.getListSelectedData();
            Object[] primaryKeyValues = coll.getPrimaryKeyValues();
            // Primary keys are cast to Long, so the selected rows' keys must be Long values.
            List<Long> fetchConfigIds = Arrays.stream(primaryKeyValues).map(param -> (Long) param).collect(Collectors.toList());
            args.setCancel(checkFetchItemConfigList(fetchConfigIds));
        }
    }


    /**
     * Returns true, after showing the confirm dialog, when any of the three reference checks
     * reports text; the caller uses that result to cancel disable. The three messages are joined
     * in order into one detail text.
     */
    private boolean checkFetchItemConfigList(List<Long> fetchConfigIds) {

        //取数项ids
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] fetchItems = fetchConfigHelper.selectFetchItemListByCustId(fetchConfigIds);
        List<Long> fetchItemList = Arrays.stream(fetchItems).map(param -> param.getLong("fetchitem.id")).collect(Collectors.toList());
        String message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
        message += fetchConfigHelper.checkCustFetchConfigQuote(fetchItemList);
        message += fetchConfigHelper.checkResultFetchConfigQuote(fetchItemList);
        if (SWCStringUtils.isNotEmpty(message)) {
            getView().showConfirm(ResManager.loadKDString("存在取数项目被其他配置关联，如果禁用会影响计"
                            + "算取数，确认继续？",
                    "FetchConfigEdit_37", "swc-hsbs-formplugin"), message,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CHECKFETCHITEMQUOTE, this));
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 确认后再次执行禁用，跳过关联检查
        switch (callBackId) {
            case CHECKFETCHITEMQUOTE:
                // Any answer other than Yes leaves the first disable cancelled and does nothing
                // more.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("disable", "false");
                    this.getView().invokeOperation("disable", operateOption);
                }
                break;
            default:
                break;

        }
    }
}
