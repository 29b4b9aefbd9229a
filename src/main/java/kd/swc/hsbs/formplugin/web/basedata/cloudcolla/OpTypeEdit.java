/*
 * Operation-type form plugin. When the operation category changes, it copies bizapp from the newly
 * chosen category record into this form's bizapp field. If the new value is null, as when the
 * category is cleared, bizapp keeps its old value.
 */
package kd.swc.hsbs.formplugin.web.basedata.cloudcolla;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 操作类型:选择操作分类后带出所属应用
 */
public class OpTypeEdit extends AbstractFormPlugin implements IBillPlugin {
	
	private static final String OP_CLS = "operationcls";
	private static final String BIZ_APP = "bizapp";
	
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String fieldKey = args.getProperty().getName();
		switch (fieldKey) {
		case OP_CLS:
			// Only the first change row is read.
			setBizAppField(args.getChangeSet()[0].getNewValue());
			break;
		default:
			break;
		}
	}

	/**
	 * 设置所属应用
	 * @param opClsObj
	 */
	private void setBizAppField(Object opClsObj){
		if(null != opClsObj && opClsObj instanceof DynamicObject) {
			DynamicObject opClsDyobj = (DynamicObject)opClsObj;
			this.getModel().setValue(BIZ_APP,opClsDyobj.get(BIZ_APP));
		}
	}
}
