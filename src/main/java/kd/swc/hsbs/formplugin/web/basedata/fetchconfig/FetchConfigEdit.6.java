package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.swc.hsbp.common.enums.ConditionFieldTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;
import kd.swc.hsbs.business.datareader.DataReaderHelper;

public class FetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener{
	private static final Log logger = LogFactory.getLog(FetchConfigEdit.class);

	/**
	 * @Description 组装属性使用的map
	 * @return java.util.Map
	 */
	private Map<String, Map<String, String>> assemblePropertyMap() {
		Map<String, Map<String, String>> propertyMap = new HashMap<>(16);
		try {
			// The cache can hold the map as a JSON string. A failed parse is only logged and
			// leaves the empty map, which triggers the rebuild from metadata below.
			propertyMap = (Map<String, Map<String, String>>) JSONUtils.cast(this.getPageCache().get("propertyMapStr"),Map.class);
		}catch (Exception exception){
			logger.error(exception);
		}
		if (propertyMap.size() == 0) {
			DynamicObject baseObject = this.getModel().getDataEntity();
			// The rebuild reads the fetchsource entity's metadata and so requires fetchsource to
			// be set.
			DynamicObject queryObj = (DynamicObject) baseObject.get("fetchsource");
			String queryPK = queryObj.getString("id");
			MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryPK);
			propertyMap = DataReaderHelper.getPropertyClassMap(mainEntity.getAllEntities());
		}
		return propertyMap;
	}


	/**
	 * @Description 检查相关实体对应值来源中的地区范围和国家是否匹配
	 * @param newValue 当前选择的国家
	 */
	private boolean checkEntityData(DynamicObject newValue) {
		DynamicObjectCollection fetchEntry = this.getView().getModel().getEntryEntity("fetchfieldentry");
		DynamicObjectCollection relationEntity = this.getView().getModel().getEntryEntity("relationentity");
		List<String> fetchItemCodeList = new ArrayList(10);
		List<String> spItemCodeList = new ArrayList(10);
		assembleFetchAndSpItemIdList(fetchEntry, relationEntity, fetchItemCodeList, spItemCodeList);
		// 取数项 检查与实体匹配情况
		if (!SWCListUtils.isEmpty(fetchItemCodeList)) {
			List<DynamicObject> fetchItemDyObjList = FetchConfigHelper.getFetchSpItemDyObjList(fetchItemCodeList,"hsbs_fetchitem");
			if (!SWCListUtils.isEmpty(fetchItemDyObjList)) {
				boolean checkFetchItem = checkAreaTypeAndCountryMatch(newValue, fetchItemDyObjList);
				if (!checkFetchItem) {
					return false;
				}
			}
		}
		// 支撑项 检查与实体匹配情况
		if (!SWCListUtils.isEmpty(spItemCodeList)) {
			List<DynamicObject> spItemDyObjList = FetchConfigHelper.getFetchSpItemDyObjList(spItemCodeList,"hsbs_supportitem");
			return !SWCListUtils.isEmpty(spItemDyObjList) ? checkAreaTypeAndCountryMatch(newValue, spItemDyObjList) : true;
		}
		return true;
	}

	/**
	 * 根据不同的actionId，实体分录领来源不同
	 */
	private int assembleEntryType(String actionId) {
		// Action ids other than the two listed give type 0.
		int entryType = 0;
		if (SWCStringUtils.equals(actionId, "relationentity")) {
			// 条项选择
			entryType = 1;
		} else if (SWCStringUtils.equals(actionId, "fetchsortentry")) {
			// 排序选择
			entryType = 2;
		}
		return entryType;
	}

	/*获取明细中的字段以及换名称，及返回字段*/
	private Map<String, String> getRowInfo(String fullFieldName, String queryId, List<String> fieldList, boolean isFilterBaseData) {
		// Splitting on a literal dot drives everything below. "e.base.name" gives fieldBaseData
		// "base" and fieldValue "name". "e.base.sub.name" gives fieldBaseData "base" and
		// fieldValue "sub.name". "e.id" gives fieldValue "id".
		String[] fieldName = fullFieldName.split("\\.");
		String entityAlias = null;
		String entityNumber = null;
		String displayName = "";
		// Only a dotted name yields an entity prefix. A bare name skips the metadata lookup, so
		// its displayName stays "".
		if (fieldName.length > 1) {
			entityAlias = fieldName[0];
			entityNumber = fieldName[0];
		}
		String fieldBaseData = "";
		String fieldValue;
		if (fieldName.length == 0) {
			fieldValue = fullFieldName;
		} else if (fieldName.length == 3) {
			// 处理基础资料的情况
			fieldBaseData = fieldName[fieldName.length - 2];
			fieldValue = fieldName[fieldName.length - 1];
		} else if (fieldName.length == 4) {
			fieldBaseData = fieldName[fieldName.length - 3];
			fieldValue = fieldName[fieldName.length - 2] + "." + fieldName[fieldName.length - 1];
		} else {
			fieldValue = fieldName[fieldName.length - 1];
			if (SWCStringUtils.equals(fieldValue, "id") && isFilterBaseData) {
				// 过滤基础资料时跳过id字段
				return null;
			}
		}
		// 排除掉单据默认字段
		if (fieldValue.toLowerCase().contains("billhead")) {
			return null;
		}
		boolean isMainEntityField = false;
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryId);
		// A query entity is resolved to its underlying entity, so the prefix comparison below uses
		// the real entity name.
		if (mainEntity instanceof QueryEntityType) {
			mainEntity = EntityMetadataCache.getDataEntityType(((QueryEntityType)mainEntity).getEntityName());
		}
		String mainEntityName = mainEntity.getName();
		String fieldAlias;
		// Main entity fields lose their entity prefix, so "e.base.name" becomes alias "base.name"
		// when e is the main entity. Fields of other entities keep the full dotted name as alias.
		if (null != entityAlias && entityAlias.equals(mainEntityName)) {
			// 主实体字段去掉实体前缀
			StringBuilder fieldValues = new StringBuilder(fieldName[1]);
			for (int i = 2; i < fieldName.length; i++) {
				fieldValues.append('.').append(fieldName[i]);
			}
			fieldAlias = String.valueOf(fieldValues);
			//主实体字段
			isMainEntityField = true;
		} else {
			fieldAlias = fullFieldName;
		}
		if (!SWCStringUtils.isEmpty(entityNumber)) {
			IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			String entityName = dataEntityType.getDisplayName().toString();
			String baseName = "";
			boolean isBaseData = false;
			// A property matching fieldValue only records a display name and the scan goes on. The
			// first property matching fieldBaseData replaces it with the nested name and stops the
			// scan.
			for (IDataEntityProperty dtProp : properties) {
				if (!dtProp.getName().equals(fieldBaseData)) {
					if (dtProp.getName().equals(fieldValue)) {
						if (dtProp instanceof BasedataProp) {
							isBaseData = true;
						}

						if (dtProp.getDisplayName() != null) {
							displayName = dtProp.getDisplayName().toString();
						} else {
							displayName = dtProp.getAlias();
						}
					}
					continue;
				}
				if (dtProp.getDisplayName() != null) {
					baseName = dtProp.getDisplayName().toString();
				} else {
					baseName = dtProp.getAlias();
				}
				displayName = findPropertity(fieldValue, dtProp);
				break;
			}
			// This flag is set only when fieldValue itself is a base data property of the entity,
			// not a nested one.
			if (isBaseData && isFilterBaseData) {
				// 过滤掉基础资料类型
				return null;
			}
			// 基础资料字段加基础资料名称前缀
			if (!SWCStringUtils.isEmpty(baseName)) {
				displayName = baseName + "." + displayName;
			}
			// 若非主实体字段需加实体名称前缀
			if (!isMainEntityField) {
				displayName = entityName + "." + displayName;
			}
		}
		// Aliases already in fieldList give null, as do skipped id, billhead and base data fields.
		// Callers must treat null as "drop this row".
		if (fieldList.contains(fieldAlias)) {
			return null;
		}
		Map<String, String> rowMap = new HashMap<>(2);
		rowMap.put("fieldAlias", fieldAlias);
		rowMap.put("displayName", displayName);
		return rowMap;
	}

	/**
	 * 对于基础资料，别名显示应该是"基础资料.字段"
	 */
	private String findPropertity(String fieldValue, IDataEntityProperty dtProp) {
		String displayName = "";
		DataEntityPropertyCollection properties = null;
		// Only base data and entry properties have nested properties. Any other property type
		// returns "".
		if (dtProp instanceof BasedataProp) {
			BasedataProp bdProp = (BasedataProp) dtProp;
			MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
			properties = bdType.getProperties();
		} else if(dtProp instanceof EntryProp){
			// 分录属性取分录的属性集合
			EntryProp entryProp = (EntryProp) dtProp;
			IDataEntityType entryEntitytype = entryProp.getItemType();
			properties = entryEntitytype.getProperties();
		}
		if (properties != null) {
			// A two-part value such as "sub.name" needs "sub" to be a base data property here. The
			// result then reads "Sub label.Name label".
			String[] fieldValueArray = fieldValue.split("\\.");
			// 基础资料类型
			String baseDataProp = fieldValueArray[0];
			for (IDataEntityProperty baseProp : properties) {
				if (fieldValueArray.length > 1 && baseProp instanceof BasedataProp
						&& baseProp.getName().equals(baseDataProp)) {
					// 双层基础资料
					String baseDataPropVal = fieldValueArray[1];
					BasedataProp bdProp = (BasedataProp) baseProp;
					MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
					properties = bdType.getProperties();
					for (IDataEntityProperty endBaseProp : properties) {
						if (endBaseProp.getName().equals(baseDataPropVal)) {
							// 组装别名
							displayName = bdProp.getDisplayName() == null ? bdProp.getAlias()
									: bdProp.getDisplayName().toString();
							String propDisplayName = endBaseProp.getDisplayName() == null ? endBaseProp.getAlias()
									: endBaseProp.getDisplayName().toString();
							displayName = displayName + "." + propDisplayName;
							return displayName;
						}
					}
					// No match on the second level keeps the scan going, so an unresolved two-part
					// value returns "".
					continue;
				}
				if (baseProp.getName().equals(fieldValue)) {
					if (baseProp.getDisplayName() != null) {
						displayName = baseProp.getDisplayName().toString();
					} else {
						displayName = baseProp.getAlias();
					}
					break;
				}
			}
		}
		return displayName;
	}

	private void checkAreaType() {
		// 校验地区
		String areaType = this.getModel().getDataEntity().getString("areatype");
		FieldEdit countryField = this.getControl("country");
		// Only area type "2" shows the country field and makes it required. Any other type clears
		// and hides it.
		if ("2".equals(areaType)) {
			// 显示国家并设为必录
			this.getView().setVisible(true, "country");
			countryField.setMustInput(true);
		} else {
			DynamicObject country = (DynamicObject) this.getModel().getValue("country");
			// 修改地区类型时，清空国家
			if (country != null) {
				// Inside beginInit/endInit the cleared value raises no field change handling.
				// updateView then pushes the cleared value to the client.
				this.getModel().beginInit();
				this.getModel().setValue("country", null);
				this.getModel().endInit();
				this.getView().updateView("country");
			}
			this.getView().setVisible(false, "country");
			countryField.setMustInput(false);
		}
	}

	/***
	 * 删除分录弹窗提示
	 * @param entityId 实体Id
	 * @param calBackId 回调id
	 */
	private void validateDeleteEntry(String entityId, String calBackId){
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// The selection is read from the client state. The confirm text shows the number of
		// selected rows, and the callback id carries the action on to the confirm handler.
		int[] selectRows = proxy.getEntryState(entityId).getSelectedRows();
		if (selectRows.length < 1){
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行，然后进行操作。", "FetchConfigEdit_11", "swc-hsbs-formplugin"));
			return;
		}
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(calBackId, this);
		Map<Integer, String> btnNameMaps = new HashMap<>(16);
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "EnumConfigEdit_1", "swc-hsbs-formplugin"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续", "EnumConfigEdit_2", "swc-hsbs-formplugin"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("删除选中的{0}条记录后将无法恢复\r\n确定要删除该记录吗？", "EnumConfigEdit_3", "swc-hsbs-formplugin",new Object[] {selectRows.length});
		String changeDescStr = this.getModel().getChangeDesc();
		this.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
	}

	/***
	 * 删除分录内容
	 * @param entityId 删除的分录id
	 */
	private void deleteEntry(String entityId){
		EntryGrid entryGrid = this.getControl(entityId);
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		this.getModel().deleteEntryRows(entityId, selectedRows);
		// 删除分录成功后,更新页面
		if (SWCStringUtils.equals("relationentity", entityId)) {
			setConditionLogic();
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FetchConfigEdit_10", "swc-hsbs-formplugin"));
	}

	/***
	 * 返回字段分录中显示值来源字段列表
	 * @param index 当前选择行id
	 */
	private void showFieldsList(int index){
		DynamicObjectCollection collection = this.getModel().getEntryEntity("fetchfieldentry");
		// index must be a valid row of fetchfieldentry.
		DynamicObject dyObj = collection.get(index);
		List<Map<String, String>> srcFieldsList = getSrcFields(dyObj, true);
		// An empty list opens nothing. getSrcFields has already shown the reason, because isInit
		// is true here.
		if (ObjectUtils.isEmpty(srcFieldsList)) {
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("srcfieldslist", srcFieldsList);
		showParameter.setFormId("hsbs_itemsrcfield");
		// The callback id equals the form id, so the close handler can tell this dialog's result
		// apart.
		showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_itemsrcfield"));
		this.getView().showForm(showParameter);
	}

	/***
	 * 获取用于返回字段和返回字段分录和排序字段分录的下拉列表内容
	 * @param dynamicObject 动态对象内部进行判断，取得所取得实体值来源字段列表
	 * @param isInit 是否为点击字段触发获取字段，showfieldslist()触发为true，其他为false
	 * @return 来源字段列表
	 */
	private List<Map<String, String>> getSrcFields(DynamicObject dynamicObject, boolean isInit) {
		List<Map<String, String>> srcFieldsList = new ArrayList<>(10);
		String src = "";
		String srcType = dynamicObject.getString("srctype");
		String srcentity = dynamicObject.getString("srcentity");
		String srcenum = dynamicObject.getString("srcenum");
		if (!SWCStringUtils.isEmpty(srcentity) && SWCStringUtils.equals(srcType,"1")) {
			// 实体类型
			src = dynamicObject.getString("srcentity.number");
		} else if (!SWCStringUtils.isEmpty(srcenum) && SWCStringUtils.equals(srcType,"2")){
			// 枚举类型
			src = "hsbs_enumconfig";
		} else {
			// src is still "" at this point, so the tip depends only on isInit. Reloads pass false
			// and stay silent.
			if (isInit && SWCStringUtils.isEmpty(src)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择值来源实体或枚举。", "FetchConfigEdit_72", "swc-hsbs-formplugin")));
			}
			return srcFieldsList;
		}
		Map<String, IDataEntityProperty> allFieldsMap = null;
		try {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(src);
			allFieldsMap = mainEntityType.getAllFields();
		}catch (KDException kdException){
			this.getView().showTipNotification(String.format
					(ResManager.loadKDString("该实体的值来源字段不可用，请选择其他实体。", "FetchConfigEdit_35", "swc-hsbs-formplugin")));
			return srcFieldsList;
		}
		for (Map.Entry<String, IDataEntityProperty> entry : allFieldsMap.entrySet()) {
			Map<String, String> map = new HashMap<>(3);
			LocaleString srcfieldname = entry.getValue().getDisplayName();
			String srcfieldnum = entry.getKey();
			// Fields without a display name are left out of the list. The order follows the
			// getAllFields map.
			if (srcfieldname != null && srcfieldnum != null) {
				map.put("srcfieldnum", entry.getKey());
				map.put("srcfieldname", entry.getValue().getDisplayName().toString());
				srcFieldsList.add(map);
			}
		}
		if (isInit && ObjectUtils.isEmpty(srcFieldsList)) {
			// 查询列表返回值为空
			this.getView().showTipNotification(String.format(ResManager.loadKDString("值来源实体或枚举无数据，请检查输入。", "FetchConfigEdit_73", "swc-hsbs-formplugin")));
			return srcFieldsList;
		}
		return srcFieldsList;
	}

	/***
	 * 实体内中已有的数据，重新打开时引入下拉选择框内容
	 */
	private void initSrcField(DynamicObjectCollection dyObjs) {
		for (int index = 0; index < dyObjs.size(); index++) {
			DynamicObject dyObj =  dyObjs.get(index);
			List<Map<String, String>> srcFields = getSrcFields(dyObj,false);
			String srcField= (String) dyObj.get("srcfield");
			String srcFieldStr = "";
			for (Map<String, String> map : srcFields){
				if (SWCStringUtils.equals(map.get("srcfieldnum"),srcField)){
					// The cell shows "name(key)". A stored srcfield not found in the list leaves
					// the cell "".
					srcFieldStr = map.get("srcfieldname") + "("+ srcField + ")";
				}
			}
			IDataModel model = this.getModel();
			model.setValue("srcfieldnum", srcFieldStr, index);
		}
	}

	/***
	 * 选择值来源类别后清空相关字段
	 */
	private void initSrcInfo(DynamicObjectCollection collection , int index){
		DynamicObject dynamicObject = collection.get(index);
		String srcType = dynamicObject.getString("srctype");
		IDataModel model = this.getModel();
		model.beginInit();
		// Only the field of the other source type is cleared, and an unknown type clears both. The
		// chosen field always resets.
		if ("1".equals(srcType)) {
			model.setValue("srcenum", "", index);
		} else if ("2".equals(srcType)){
			model.setValue("srcentity", "", index);
		} else {
			model.setValue("srcentity", "", index);
			model.setValue("srcenum", "", index);
		}
		model.setValue("srcfieldnum", "", index);
		model.setValue("srcfield", "", index);
		model.endInit();
		this.getView().updateView("srcenum",index);
		this.getView().updateView("srcentity",index);
		this.getView().updateView("srcfieldnum",index);
		this.getView().updateView("srcenum",index);
	}

	/***
	 * 设置行编辑权限
	 * @param  collection 分录数据
	 * @param index 行号
	 */
	private void setSrcEditAuth(DynamicObjectCollection collection , int index){
		DynamicObject dynamicObject = collection.get(index);
		String srcType = dynamicObject.getString("srctype");
		IFormView view = this.getView();
		// Type "1" edits entity and field, type "2" edits only the enum. Any other type locks all
		// three columns.
		if ("1".equals(srcType)) {
			view.setEnable(false, index, "srcenum");
			view.setEnable(true, index, "srcentity","srcfieldnum");
		} else if ("2".equals(srcType)){
			view.setEnable(false, index, "srcentity","srcfieldnum");
			view.setEnable(true, index, "srcenum");
		} else {
			view.setEnable(false, index, "srcentity","srcenum","srcfieldnum");
		}
	}

	/***
	 * 设置条件分录中比较类型和值类型的文本显示
	 */
	private void setConditionEntryData(){
		DynamicObjectCollection relationCollection = this.getModel().getEntryEntity("relationentity");
		// The text columns are filled inside init mode, so loading them raises no change handling.
		this.getModel().beginInit();
		for (int index = 0; index < relationCollection.size(); index++){
			DynamicObject dynamicObject = relationCollection.get(index);
			// 比较类型加载
			String compareType = dynamicObject.getString("condition");
			String compareTypeName = ConditionFieldTypeEnum.getCompareTypeByValue(compareType);
			this.getModel().setValue("comparetype", compareTypeName, index);

			// 值类型加载
			String valueType = dynamicObject.getString("valuetype");
			String valueTypeName = ConditionValueTypeEnum.getDesc(valueType);
			this.getModel().setValue("comparevaluetype", valueTypeName, index);
		}
		this.getModel().endInit();
	}

	/***
	 * 取数字段分录字段控制
	 * 所有行所有列控制权限
	 */
	private void setFetchFieldAuth(){
		DynamicObjectCollection fetchCollection = this.getModel().getEntryEntity("fetchfieldentry");
		// 引入显示字段的数据
		initSrcField(fetchCollection);

		for (int index = 0; index < fetchCollection.size(); index++) {
			setSrcEditAuth(fetchCollection,index);
		}
	}

}
