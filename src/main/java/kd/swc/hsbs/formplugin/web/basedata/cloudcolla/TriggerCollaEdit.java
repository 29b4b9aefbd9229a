/*
 * Provides the edit-form behaviour for a trigger collaboration record. The record holds a
 * collaboration app (bizapp), an entity object scoped to that app, a parameter entry listing
 * fields of that entity and a plugin entry. The F7 pickers for app and entity are narrowed before
 * they open. Changing the app clears the entity and both entries, and changing the entity clears
 * the parameter entry. The "new parameter" operation opens a modal field picker whose returned
 * keys become parameter rows, and every row's name, type, required flag and reference is then
 * refilled from the entity's metadata, the same refill that runs before binding and after loading.
 */
package kd.swc.hsbs.formplugin.web.basedata.cloudcolla;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbs.business.cloudcolla.HSBSCloudCollaHelper;

/**
 *
 * 编辑页
 *
 */
public class TriggerCollaEdit extends AbstractFormPlugin implements IBillPlugin, BeforeF7SelectListener {

	/**
	 * Entry whose rows each store a fieldkey; the other columns are derived from the entity type's
	 * metadata for that key.
	 */
	private static final String PARAM_ENTRYENTITY = "paramentryentity";

	private static final String ENTITY_OBJECT = "entityobject";

	//参数分录的属性名称
	private static final String FIELD_KEY = "fieldkey";
	/**
	 * These keys double as the map keys built in getAllFieldPropValues, so
	 * setParamEntryentityValue can pass each map entry straight to setValue.
	 */
	private static final String FIELD_NAME = "fieldname";
	private static final String FIELD_TYPE = "fieldtype";
	private static final String FIELD_REF = "fieldref";

	//执行方法的操作
	private static final String OPERATION_TYPE = "operationtype";
	private static final String OPERATION_CLS = "operationcls";
	//是否必录
	private static final String IS_MUST_INPUT = "ismustinput";
	//协作应用
	private static final String BIZAPP = "bizapp";
	//新增参数操作，打开实体字段选择页面
	private static final String DONOTHING_NEWPARAM = "donothing_newparam";
	/**
	 * Action id linking the close callback registered in showEntityObjectFieldsPage to the branch
	 * in closedCallBack.
	 */
	private static final String PARAMENTRY_ADD = "paramentry_add";



	/**
	 * The plugin itself is registered as listener on both controls, so beforeF7Select tells them
	 * apart by property name.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit entityObject = this.getView().getControl(ENTITY_OBJECT);
		entityObject.addBeforeF7SelectListener(this);

		BasedataEdit bizApp = this.getView().getControl(BIZAPP);
		bizApp.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// Refilling before binding makes the derived columns show the current entity type's
		// metadata for the saved field keys.
		initParamEntryentityFieldName();
	}

	public void afterLoadData(EventObject e) {

		//页面数据设置完成后，标记页面未编辑
		initParamEntryentityFieldName();
		this.getModel().setDataChanged(false);

		// Which parent form opened this page decides the toolbar: under the two payroll forms the
		// modify button is hidden, and any other parent leaves it as is.
		String parentEntityId = this.getView().getParentView().getEntityId();
		switch (parentEntityId) {
			case "hsbs_payrollactgtpl":
			case "hsbs_payrollact":
				// 隐藏修改按钮
				this.getView().setVisible(Boolean.FALSE,"bar_modify");
				break;
			default:
				//空的switch..case兼容
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		switch (fieldKey) {
			case OPERATION_TYPE:
			   //根据操作方法带出操作类的默认值
				setOperationCls(e.getChangeSet()[0].getNewValue());
				break;
			case BIZAPP:
				// The resets run in init mode, so each affected control must then be refreshed
				// explicitly with updateView to show the cleared state.
				model.beginInit();
				this.getModel().getDataEntity().set(ENTITY_OBJECT, null);
				this.getModel().deleteEntryData(PARAM_ENTRYENTITY);
				this.getModel().deleteEntryData("pluginentryentity");
				model.endInit();

				this.getView().updateView(ENTITY_OBJECT);
				this.getView().updateView(PARAM_ENTRYENTITY);
				this.getView().updateView("pluginentryentity");
				break;
			case ENTITY_OBJECT:
				//删除参数分录
				model.beginInit();
				this.getModel().deleteEntryData(PARAM_ENTRYENTITY);
				model.endInit();
				this.getView().updateView(PARAM_ENTRYENTITY);

				break;
			default:
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();

		switch (fieldKey) {
			case ENTITY_OBJECT:
				//限定实体对象为当前协作的实体对象
				//先取协作应用，带出所有关联协作的实体
				DynamicObject bizapp = this.getModel().getDataEntity().getDynamicObject(BIZAPP);
				// Without an app the entity list would have no scope, so the picker is cancelled
				// with a tip.
				if (null == bizapp) {
					this.getView().showTipNotification(ResManager
							.loadKDString("请先选择“协作应用”。", "TriggerCollaEdit_1", "swc-hsbs-formplugin", new Object[0]));
					event.setCancel(true);
					return;
				}
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();

				//过滤协作应用
				Set<String> bizAppIds = new HashSet<>();
				// The list is limited to entities whose bizappid equals the chosen app's id, and
				// the same id is also passed as a JSON set under "bizappids".
				bizAppIds.add((String) bizapp.get("id"));
				showParameter.setCustomParam("bizappids", SerializationUtils.toJsonString(bizAppIds));
				QFilter filter = new QFilter("bizappid", "=", bizapp.get("id"));
				showParameter.getListFilterParameter().getQFilters().add(filter);


				break;
			case BIZAPP:
                // 筛选默认云

                List<String> cloudIdList = HSBSCloudCollaHelper.getDefaultCloudIds();
                ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                listShowParameter.setCustomParam("bizcloudids", cloudIdList);
				listShowParameter.setCustomParam("focusCloudId", "/U+QDTL900//");

				QFilter filter1 = new QFilter("bizcloud", "in", cloudIdList);
                listShowParameter.getListFilterParameter().getQFilters().add(filter1);

				break;
			default:
				//空的switch..case兼容
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey){
			case DONOTHING_NEWPARAM:
				// This operation is always cancelled; it only serves as the trigger for opening
				// the field picker once an entity is chosen.
				args.setCancel(true);
				//判断实体对象是否选中
				if(validEntityObject()){
					showEntityObjectFieldsPage();
				}
				break;
			case "newpluginentry":
				// A new plugin row needs an app because afterDoOperation copies the app into that
				// row.
				DynamicObject bizApp = getModel().getDataEntity().getDynamicObject(BIZAPP);
				if(bizApp == null){
					this.getView().showTipNotification(ResManager
							.loadKDString("请先选择“协作应用”。", "TriggerCollaEdit_1", "swc-hsbs-formplugin", new Object[0]));
					args.setCancel(true);
				}
				break;
			case "newexeparam":
				//判断实体对象是否选中
				if(!validEntityObject()){
					args.setCancel(true);
				}
				break;
			default:
				break;

		}

	}

	/**
	 * 判断实体对象是否选择
	 * @return
	 */
	private boolean validEntityObject(){
		// Shows the tip itself, so callers only need to cancel or skip on false.
		DynamicObject entityObject = this.getModel().getDataEntity().getDynamicObject(ENTITY_OBJECT);
		if (null == entityObject) {
			this.getView().showTipNotification(ResManager
					.loadKDString("请先选择“实体对象”。", "TriggerCollaEdit_2", "swc-hsbs-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey){
			case "newpluginentry":
				DynamicObjectCollection pluginEntry = this.getModel().getEntryEntity("pluginentryentity");
				// The row just added by newpluginentry is taken to be the last one, and it
				// inherits the form's current app as pluginapp.
				DynamicObject newRow = pluginEntry.get(pluginEntry.size() - 1);
				newRow.set("pluginapp", this.getModel().getValue(BIZAPP));
				this.getView().updateView("pluginentryentity");
				break;
			default:
				break;
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// Other action ids fall through; a null or empty return from the modal ends in
		// handleSelectedFields without changes.
		switch (actionId) {
			case PARAMENTRY_ADD:		//添加参数
				handleSelectedFields(returnData);
				break;
			default:
				//空的switch..case兼容
		}
	}

	private void initParamEntryentityFieldName() {
		//获取实体对象的实体类型
		DataEntityPropertyCollection entityProps = getEntityObjectMainEntityType();
		// With no entity object nothing is refilled; otherwise the keys, the derived maps and the
		// entry rows share one order, e.g. rows [a, b] give maps [a's, b's] written to rows 0 and
		// 1.
		if (null != entityProps) {
			//获取参数分录的所有的fieldkey
			DynamicObjectCollection entryentities = this.getModel().getEntryEntity(PARAM_ENTRYENTITY);
			List<String> fieldKeys = getAllFieldKeys(entryentities);

			//获取所有fieldkey对应的字段属性值
			List<Map<String, String>> fieldPropValues = getAllFieldPropValues(entityProps, fieldKeys);

			//设置字段属性值
			setParamEntryentityValue(fieldPropValues);
		}
	}

	private void setParamEntryentityValue(List<Map<String, String>> fieldPropValues) {
		IDataModel model = this.getModel();
		model.beginInit();

		// Row i of the entry receives the i-th map; a key not found in the entity type has an empty
		// map, so its row gets nothing.
		int size = fieldPropValues.size();

		for (int i = 0; i < size; i++) {
			Map<String, String> fieldPropValue = fieldPropValues.get(i);
			for (Map.Entry<String, String> entrySet : fieldPropValue.entrySet()) {
				model.setValue(entrySet.getKey(), entrySet.getValue(), i);
			}
		}
		model.endInit();
		this.getView().updateView(PARAM_ENTRYENTITY);
	}

	private List<String> getAllFieldKeys(DynamicObjectCollection entryentities) {
		//获取所有fieldkey(参数分录)
		List<String> fieldKeys = new ArrayList<>();
		for (DynamicObject entryentity : entryentities) {
			fieldKeys.add(entryentity.getString(FIELD_KEY));
		}
		return fieldKeys;
	}

	private DataEntityPropertyCollection getEntityObjectMainEntityType() {
		DynamicObject entityObject = this.getModel().getDataEntity().getDynamicObject(ENTITY_OBJECT);

		if (null != entityObject) {
			// Metadata is looked up by the entity object's number, and the property collection is
			// returned, not the type; null means no entity is chosen.
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityObject.getString("number"));
			return entityType.getProperties();
		}

		return null;
	}

	private List<Map<String, String>> getAllFieldPropValues(DataEntityPropertyCollection entityProps, List<String> fieldKeys) {
		List<Map<String, String>> propValues = new ArrayList<>();
		List<String> noMatchFields = new ArrayList<>();
		for (String fieldKey : fieldKeys) {
			Map<String, String> propValue = new HashMap<>();
			// Keys missing from the entity type get an empty map and are reported together in one
			// error tip, joined with commas, e.g. "a,b".
			IDataEntityProperty prop = entityProps.get(fieldKey);
			if (null != prop) {
				//设置属性值
				propValue.put(FIELD_NAME, prop.getDisplayName().toString());
				propValue.put(FIELD_TYPE, prop.getPropertyType().getName());
				// Required means a FieldProp or BasedataProp flagged must-input, stored as "1" or
				// "0"; only basedata fields get a fieldref, their base entity id.
				Boolean isMustInput = ((prop instanceof FieldProp) && ((FieldProp) prop).isMustInput())
						|| ((prop instanceof BasedataProp) && ((BasedataProp) prop).isMustInput());
				propValue.put(IS_MUST_INPUT, isMustInput ? "1" : "0");
				if (prop instanceof BasedataProp) {
					propValue.put(FIELD_REF, ((BasedataProp) prop).getBaseEntityId());
				}
				propValues.add(propValue);
			} else {
				//实体类型无法获取到的属性，记录
				noMatchFields.add(fieldKey);
				propValues.add(propValue);
			}
		}
		if (!noMatchFields.isEmpty()) {
			String join = String.join(",", noMatchFields);
			this.getView().showErrorNotification(ResManager
					.loadKDString("无法对应的字段为：“{0}”", "TriggerCollaEdit_0", "swc-hsbs-formplugin", join));
		}
		return propValues;
	}

	private void setOperationCls(Object operationTypeObj) {

		// A selected operation type supplies its operation class id; a cleared one clears
		// operationcls too.
		if (operationTypeObj instanceof DynamicObject) {
			DynamicObject operationTypeDyobj = (DynamicObject) operationTypeObj;
			this.getModel().setValue(OPERATION_CLS, operationTypeDyobj.get("operationcls.id") );
		} else {
			this.getModel().setValue(OPERATION_CLS, null);
		}
	}


	//处理添加的参数字段
	private void handleSelectedFields(Object returnData) {
		// Selected keys are appended as new rows, then all rows are refilled, e.g. two existing
		// rows plus [x, y] yields four rows whose metadata is read again.
		List<String> selectedFieldKeys = (List<String>) returnData;

		if (CollectionUtils.isEmpty(selectedFieldKeys)) {
			return;
		}
		addEntry(selectedFieldKeys);

		initParamEntryentityFieldName();
	}

	private void addEntry(List<String> fieldKeys) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();

		TableValueSetter setter = new TableValueSetter();

		// Setter indexes count from 0 within this batch; batchCreateNewEntryRow creates one new
		// row per index, each with its fieldkey set.
		int startIndex = 0;
		for (String fieldKey : fieldKeys) {
			setter.set(FIELD_KEY, fieldKey, startIndex);
			startIndex++;
		}
		model.batchCreateNewEntryRow(PARAM_ENTRYENTITY, setter);

		model.endInit();
		this.getView().updateView(PARAM_ENTRYENTITY);
	}

	private void showEntityObjectFieldsPage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		// The picker opens modal in view status, receives the entity number under "entiytObject"
		// (key spelled as here) and the current keys under "selectedKeys" so it can preselect
		// them.
		formShowParameter.setStatus(OperationStatus.VIEW);
		formShowParameter.setFormId("hsbs_entobjfieldsmodal");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		//把实体对象编码传递过去
		DynamicObject entityObject = this.getModel().getDataEntity().getDynamicObject(ENTITY_OBJECT);
		formShowParameter.setCustomParam("entiytObject", entityObject.getString("number"));

		//传递当前已选中的参数字段，在模态框中设置选中状态
		List<String> selectedKeys = new ArrayList<>();
		DynamicObjectCollection paramEntry = this.getModel().getEntryEntity(PARAM_ENTRYENTITY);
		if (CollectionUtils.isNotEmpty(paramEntry)) {
			selectedKeys = paramEntry.stream().map(entry -> entry.getString(FIELD_KEY))
					.collect(Collectors.toList());
		}
		formShowParameter.setCustomParam("selectedKeys", selectedKeys);

		// The close callback carries PARAMENTRY_ADD, so the returned key list reaches
		// handleSelectedFields.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, PARAMENTRY_ADD));
		this.getView().showForm(formShowParameter);
	}


}
