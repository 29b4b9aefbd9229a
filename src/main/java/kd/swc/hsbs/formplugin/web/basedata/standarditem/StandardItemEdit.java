/*
 * Controls the salary item edit form's fixeditem and country fields. After binding, it locks
 * fixeditem unless enable is "10", shows or hides country by areatype and fixeditem by biztype,
 * then clears the changed flag. Changing fixeditem on a saved item counts its references in
 * T_HCDM_SALARYSTDITEM. When the item is referenced and the new value differs from the stored one,
 * it asks for OK or Cancel, and confirmCallBack reverts the toggle on Cancel.
 */
package kd.swc.hsbs.formplugin.web.basedata.standarditem;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 定调薪项目 - 编辑插件
 *
 */
public class StandardItemEdit extends SWCDataBaseEdit {
    private static final String BIZTYPE_KEY = "biztype";
    private static final String BIZTYPE_ASSIGN = "1";//定调薪
    private static final String FIXEDITEM_KEY = "fixeditem";
    private static final String AREATYPE_KEY = "areatype";
    private static final String AREATYPE_ASSIGN = "2";//指定区域
    private static final String COUNTRY_KEY = "country";
    private static final String FIXED_ITEM_CONFIRM_CALL_BACK_ID = "fixed_item_confirm_call_back_id";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The lock applied here is lifted again by setFixeditemFiledVisible when biztype contains
        // "1", because that call runs later and enables the field.
        initFiledEdit();
        setCountryFiledVisible();
        setFixeditemFiledVisible();
        // The setters above may clear country or fixeditem, so the changed flag is reset to keep a
        // freshly loaded record from counting as edited.
        this.getModel().setDataChanged(false);
    }

    public void beforePropertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (FIXEDITEM_KEY.equals(name)) {
            Object newValue = args.getChangeSet()[0].getNewValue();
            Object oldValue = args.getChangeSet()[0].getOldValue();
            long id = this.getModel().getDataEntity().getLong("id");
            // New records (id 0) skip the reference check, as do changes from or to empty, such as
            // the clearing done when fixeditem is hidden.
            if (newValue == null || oldValue == null || id == 0) {
                return;
            }
            String sql = "SELECT COUNT(1) FCOUNTA FROM T_HCDM_SALARYSTDITEM WHERE FSALARYITEMID = ?";
            // COUNT returns one row, so the loop leaves count at that row's value.
            int referenceCount = SWCDbUtil.query(new DBRoute("hcdm"), sql, new Object[]{id}, rs -> {
                int count = 0;
                while (rs.next()) {
                    count = rs.getInt("FCOUNTA");
                }
                return count;
            });
            if (referenceCount <= 0) {
                return;
            }
            // No prompt appears if the stored record already holds the new value: saved "1" edited
            // to "0" prompts, and edited back to "1" does not.
            QFilter qFilter = new QFilter("id", "=", id);
            qFilter.and(FIXEDITEM_KEY, "=", newValue);
            SWCDataServiceHelper standardItemHelper = new SWCDataServiceHelper("hsbs_standarditem");
            if (standardItemHelper.isExists(qFilter.toArray())) {
                return;
            }
            String tips = ResManager.loadKDString("定调薪项目的“固定薪酬”发生变化且已被薪酬标准表引用，请及时更新标准表并确认是否继续？",
                    "StandardItemEdit_1", "swc-hsbs-formplugin", new Object[0]);
            // The confirm does not stop the change; the new value stays unless confirmCallBack
            // sees Cancel.
            this.getView().showConfirm(tips,
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(FIXED_ITEM_CONFIRM_CALL_BACK_ID));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            case AREATYPE_KEY:
                setCountryFiledVisible();
                break;
            case BIZTYPE_KEY:
                setFixeditemFiledVisible();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (FIXED_ITEM_CONFIRM_CALL_BACK_ID.equals(callBackId) && MessageBoxResult.Cancel.equals(evt.getResult())) {
            // The revert runs between beginInit and endInit so it is treated as initialization
            // rather than a user edit. updateView then pushes the restored value to the client.
            this.getModel().beginInit();
            String newVal = this.getModel().getDataEntity().getString(FIXEDITEM_KEY);
            // Treats fixeditem as a "1"/"0" toggle: a current "1" goes back to "0", and any other
            // value, null included, goes to "1".
            String oldVal = "1".equals(newVal) ? "0" : "1";
            this.getModel().setValue(FIXEDITEM_KEY, oldVal);
            this.getModel().endInit();
            this.getView().updateView(FIXEDITEM_KEY);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        if (SWCStringUtils.equals(opKey, "unaudit")) {
            // Refreshes the whole view after unaudit.
            this.getView().updateView();
        }
    }

    private void initFiledEdit() {
        String enable = this.getModel().getDataEntity().getString("enable");
        // Any enable value other than "10", including null, disables fixeditem.
        if (!SWCStringUtils.equals(enable, "10")) {
            this.getView().setEnable(false, new String[]{FIXEDITEM_KEY});
        }
    }

    private void setCountryFiledVisible() {
        String areatype = this.getModel().getDataEntity().getString(AREATYPE_KEY);
        FieldEdit countryField = this.getControl(COUNTRY_KEY);
        if (SWCStringUtils.equals(areatype, AREATYPE_ASSIGN)) {
            this.getView().setVisible(true, new String[]{COUNTRY_KEY});
            countryField.setMustInput(true);
        } else {
            this.getView().setVisible(false, new String[]{COUNTRY_KEY});
            // Hidden country is also cleared and made optional, so no value remains in a field the
            // user cannot see.
            this.getModel().setValue(COUNTRY_KEY, null);
            countryField.setMustInput(false);
        }
    }

    private void setFixeditemFiledVisible() {
        String biztype = this.getModel().getDataEntity().getString(BIZTYPE_KEY);
        if (SWCStringUtils.isEmpty(biztype)) {
            return;
        }
        // biztype holds comma-separated values; for example ",1,2," yields {"1","2"}, since empty
        // pieces are dropped.
        Set<String> bizTypes = Arrays.stream(biztype.split(",")).filter(biz -> SWCStringUtils.isNotEmpty(biz)).collect(Collectors.toSet());
        FieldEdit fixedItem = this.getControl(FIXEDITEM_KEY);
        if (bizTypes.contains(BIZTYPE_ASSIGN)) {
            this.getView().setVisible(true, new String[]{FIXEDITEM_KEY});
            this.getView().setEnable(true, new String[]{FIXEDITEM_KEY});
            fixedItem.setMustInput(true);
        } else {
            this.getView().setVisible(false, new String[]{FIXEDITEM_KEY});
            this.getModel().setValue(FIXEDITEM_KEY, null);
            fixedItem.setMustInput(false);
        }
    }
}
