/*
 * Runs the standard import operation but adds ImportStartEnableFiled to the form it opens, so that
 * form hides some option fields. The two-argument constructor copies view, operate key, entity,
 * parameters, name and permission item from an existing operation; the last two are set by
 * reflection.
 */
package kd.swc.hsbs.formplugin.web.importUtils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.listop.ImportData;
import kd.swc.hsbp.common.util.ReflectUtils;

/**
 * 导入操作，为导入界面追加隐藏选项字段的插件
 */
public class SWCImportData extends ImportData {

    public SWCImportData(){
        super();
    }

    public SWCImportData(IFormView view, FormOperate source){
        super();
        this.setView(view);
        setOperateKey(source.getOperateKey());
        setPermissionEntityId(source.getEntityId());
        setParameter(source.getParameter());

        ReflectUtils.setFieldValue("name",this, source.getOperateName());
        ReflectUtils.setFieldValue("permissionItemId",this, source.getPermissionItemId());
    }

    @Override
    protected FormShowParameter createShowParameter() {
        FormShowParameter formShowParameter = super.createShowParameter();
        formShowParameter.addCustPlugin(ImportStartEnableFiled.class.getName());
        return formShowParameter;
    }
}
