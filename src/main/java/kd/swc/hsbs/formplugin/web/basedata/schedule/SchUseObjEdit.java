/*
 * Keeps the applicable-object edit form consistent. A changed useobj copies its number into the
 * entity field, or clears that field when useobj is empty. A changed task definition is checked by
 * instantiating its class name, with a warning when it is not a SwcBizAbstractTask. Saving a
 * system-preset record in edit mode is cancelled.
 */
package kd.swc.hsbs.formplugin.web.basedata.schedule;

import java.util.Locale;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.schedule.SwcBizAbstractTask;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class SchUseObjEdit extends SWCDataBaseEdit {

    private final static String USE_OBJ = "useobj";
    private final static String ENTITY = "entity";
    private final static String TASKDEFINE = "taskdefine";


    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        if (USE_OBJ.equals(name)) {
            DynamicObject useObj = this.getModel().getDataEntity().getDynamicObject(USE_OBJ);
            // 如果选择了适用对象,那么同步到实体中
            if (useObj != null) {
                this.getModel().setValue(ENTITY, useObj.getString("number"));
            } else {
                this.getModel().setValue(ENTITY, "");
            }
        }else if (TASKDEFINE.equals(name)){
            String className = this.getModel().getDataEntity().getString(TASKDEFINE+"."+"classname");
            if (className == null) {
                return;
            }
            // The instance exists only for the type check and is then discarded. A failing class
            // only triggers a message, and the selected task definition stays set.
            Object taskInstance = TypesContainer.createInstance(className);
            if (!(taskInstance instanceof SwcBizAbstractTask)){
                this.getView().showMessage(String.format(Locale.ROOT,
                        ResManager.loadKDString("类名%s没有实现接口kd.swc.hsbp.business.schedule.SwcBizAbstractTask。",
                                "SchUseObjEdit_0", "swc-hsbs-formplugin", new Object[0]), className));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey= formOperate.getOperateKey();
        // All three must hold: the save operation, issyspreset true, and a view opened in EDIT
        // status. Preset records shown in any other status can still be saved.
        if("save".equals(operateKey)&&this.getModel().getDataEntity().getBoolean("issyspreset")&&OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())){
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("系统预置数据不可修改。",
                    "SchUseObjEdit_1", "swc-hsbs-formplugin", new Object[0]));
        }
    }
}
