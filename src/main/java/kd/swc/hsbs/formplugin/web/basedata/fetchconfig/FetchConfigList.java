/*
 * Guards the enable, delete and disable operations on the fetch configuration list before they
 * run. Enable is limited to one row. FetchConfigHelper then checks that row for cyclic or too-deep
 * fetch item dependencies: a cycle cancels with an error, and excess depth cancels and asks for
 * confirmation. Disable is cancelled with a confirmation when the selected configs' fetch items
 * are referenced elsewhere. After either confirmation, confirmCallBack re-invokes the same
 * operation with an option variable set, and beforeDoOperation skips its check when that variable
 * is present, so the second pass goes through.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.text.MessageFormat;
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
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

/**
 * @Description 取数配置列表插件
 */
public class FetchConfigList extends AbstractListPlugin {

    /**
     * Callback id shared by the disable confirmation dialog and the matching case label in
     * confirmCallBack.
     */
    private static final String CHECKFETCHITEMQUOTE = "checkFetchItemQuote";

    /**
     * Brackets wrapped around each fetch item name in the cycle error, e.g. items A and B render
     * as 【A】【B】.
     */
    private static final char LEFT_MID_BRACKET = '【';
    private static final char RIGHT_MID_BRACKET = '】';

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SWCStringUtils.equals(operateKey, "enable")) {
            ListSelectedRowCollection coll = args.getListSelectedData();
            Object[] ids = coll.getPrimaryKeyValues();
            // Only one row may be enabled per operation, since the dependency check below runs on
            // ids[0] alone.
            if (ids.length > 1) {
                String errorTips = ResManager.loadKDString("不允许批量启用，请重新选择数据。", "FetchConfigList_1",
                    "swc-hsbs-formplugin", new Object[0]);
                getView().showErrorNotification(errorTips);
                args.setCancel(true);
                return;
            }
            // Once the depth warning is confirmed, enable runs again without the dependency check.
            FetchItemCheckResultVo result = operate.getOption().tryGetVariableValue("fetch_too_many_notify", new RefObject<>())
                ? new FetchItemCheckResultVo() : FetchConfigHelper.checkFetchConfigCycle((Long) ids[0]);
            // Result "1" means a cycle was found: the involved fetch item names go into the
            // message, and enable is cancelled outright with no way to confirm.
            if (SWCStringUtils.equals("1", result.getResult())) {
                String fetchItemStr = assembleFetchItemStr(result.getFetchItemList());
                getView().showErrorNotification(MessageFormat.format(ResManager
                    .loadKDString("取数配置{0}存在循环依赖，请检查取数配置，并修改。", "FetchConfigList_2", "swc-hsbs-formplugin"), fetchItemStr));
                args.setCancel(true);
                return;
            } else if (SWCStringUtils.equals("2", result.getResult())) {
                getView().showConfirm(ResManager.loadKDString(
                    "取数项目依赖层次将超过5层，可能增大计算框架复杂度以及计算性能损耗，确认继续？", "FetchConfigList_3", "swc-hsbs-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("fetch_too_many_notify", this));
                args.setCancel(true);
                return;
            }
        }

        // Passes the two entity names as one comma-joined string,
        // hsbs_fetchconfigitem,hsbs_fetchfilterentry, in the ignorerefentityids option variable of
        // the delete operation.
        if (SWCStringUtils.equals("delete", operateKey)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("hsbs_fetchconfigitem").append(',')
                .append("hsbs_fetchfilterentry");
            operate.getOption().setVariableValue("ignorerefentityids", stringBuilder.toString());
        }

        //停用选中的取数配置时,检查其取数项目是否被引用
        if (SWCStringUtils.equals("disable", operateKey)
            && !operate.getOption().tryGetVariableValue("disable", new RefObject<>())) {
            // The reference check runs only when the option has no disable variable. The operation
            // re-invoked from confirmCallBack carries one, so it is not checked twice.
            ListSelectedRowCollection coll = args.getListSelectedData();
            Object[] primaryKeyValues = coll.getPrimaryKeyValues();
            List<Long> fetchConfigIds =
                Arrays.stream(primaryKeyValues).map(param -> (Long) param).collect(Collectors.toList());
            // Cancels when references exist; the confirmation dialog then decides whether disable
            // is re-run.
            args.setCancel(this.checkFetchItemConfigList(fetchConfigIds));
        }
    }

    /**
     * Returns an empty string for a null or empty list.
     */
    private String assembleFetchItemStr(List<String> fetchItemList) {
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(fetchItemList)) {
            fetchItemList.stream().forEach(item -> sb.append(LEFT_MID_BRACKET).append(item).append(RIGHT_MID_BRACKET));
        }
        return sb.toString();
    }

    /**
     * 停用取数配置时,判断其下取数项目是否被取数配置、插件取数配置或薪酬结果取数配置引用,
     * 若被引用则弹出确认框
     *
     * @param fetchConfigIds:勾选的取数配置id集合
     * @return isCancel
     */

    private boolean checkFetchItemConfigList(List<Long> fetchConfigIds) {
        // An instance is used because the lookup and quote checks here are called as instance
        // methods, unlike the static cycle check used by enable.
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        //根据多个取数配置id,查询下面可能有的取数项目
        DynamicObject[] fetchItems = fetchConfigHelper.selectFetchItemList(fetchConfigIds);
        List<Long> fetchItemList =
            Arrays.stream(fetchItems).map(param -> param.getLong("fetchitem.id")).collect(Collectors.toList());
        // The three checks each return text for references from fetch configs, plug-in fetch
        // configs and salary result fetch configs. Their concatenation becomes the dialog's detail
        // text, and any non-empty part triggers the dialog.
        String message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
        message += fetchConfigHelper.checkCustFetchConfigQuote(fetchItemList);
        message += fetchConfigHelper.checkResultFetchConfigQuote(fetchItemList);
        if (SWCStringUtils.isNotEmpty(message)) {
            this.getView()
                .showConfirm(ResManager.loadKDString("存在取数项目被其他配置关联，如果禁用会影响计算取数，确认继续？", "FetchConfigList_0",
                    "swc-hsbs-formplugin"), message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(FetchConfigList.CHECKFETCHITEMQUOTE, this));
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case CHECKFETCHITEMQUOTE: {
                // Only OK restarts disable; Cancel leaves the earlier cancellation in place. The
                // value set is irrelevant, because beforeDoOperation only tests that the variable
                // is present.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("disable", "false");
                    this.getView().invokeOperation("disable", operateOption);
                }
                break;
            }
            case "fetch_too_many_notify": {
                // Re-runs enable on the current selection with fetch_too_many_notify present, so
                // the dependency check is skipped and the empty result object lets enable pass.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("fetch_too_many_notify", "false");
                    this.getView().invokeOperation("enable", operateOption);
                }
                break;
            }
            default:
                break;
        }
    }
}
