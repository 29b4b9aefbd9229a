/*
 * Drives the edit form for a calculation-result fetch configuration, whose entry
 * "calitemmatchentry" maps a calculation item (salary, support, business or fetch item) to a match
 * fetch item with a data type and handling strategy. F7 lists are narrowed in beforeF7Select and
 * openSourceFieldF7 by area type or country, data type and items already used, and the picks come
 * back through closedCallBack into setObjItemSelect or setStartEndItem. propertyChanged and the
 * check methods keep field visibility, mandatory flags and row locks in line with the header
 * values. Area type or country changes and deep fetch-item nesting on save go through confirm
 * dialogs that return in confirmCallBack. Many writes run between beginInit and endInit so they do
 * not fire propertyChanged again.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalDataTypeEnum;
import kd.swc.hsbp.common.enums.ResultFetchStrategyEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

/**
 * 算薪取数配置编辑页
 *
 */
public class CalResultFetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

	/**
	 * Text field of the entry row that shows the picked calculation item's name; propertyChanged
	 * treats an empty value as "no item" and locks the rest of the row.
	 */
	private static final String FIELD_MATCHCALITEM = "matchcalitem";
	private static final String ITEMTYPE = "itemtype";
	private static final String ITEMDATATYPE = "itemdatatype";
	private static final String FETCHITEMENTRY = "fetchitementry";
	private static final String SALARYITEMENTRY = "salaryitementry";
	private static final String SUPPORTITEMENTRY = "supportitementry";
	private static final String BIZITEMENTRY = "bizitementry";
	/**
	 * Storage-type values read from "datatype.storagetype" of the picked item;
	 * assembleDataTypeShow maps them to CalDataTypeEnum codes, and only num and amount allow a
	 * handling strategy.
	 */
	private static final String DATA_TYPE_NUM = "num";
	private static final String DATA_TYPE_AMOUNT = "amount";
	private static final String DATA_TYPE_DATE = "date";
	private static final String DATA_TYPE_TEXT = "text";
	private static final String MATCH_FETCH_ITEM = "matchfetchitem";
	private static final String HANDLESTRATEGY = "handlestrategy";
	/**
	 * Used both as the area-type value compared in setCountryFilter and setOnlyCountryFilter and
	 * as the type tag passed to cleanConfigData.
	 */
	private static final String TYPE_AREA_CHANGE = "1";
	/**
	 * Type tag for a country change in cleanConfigData; checkAreaType compares the literal "2" as
	 * the area type that shows the country field.
	 */
	private static final String TYPE_COUNTRY_CHANGE = "2";
	/**
	 * Bracket characters that assembleFetchItemStr puts around each item name.
	 */
	private static final char LEFT_MID_BRACKET = '【';
	private static final char RIGHT_MID_BRACKET = '】';
	private static final String FIELD_SCENELIMIT = "scenelimit";
	private static final String FIELD_CALSCENE = "calscene";
	private static final String FIELD_DATE_MATCH_METHOD = "datematchmethod";
	private static final String FIELD_PRE_PERIOD_COUNT = "preperiodcount";
	private static final String FIELD_DATE_MATCH = "datematch";
	private static final String FIELD_STRATEGY = "strategy";

	/**
	 * Confirm callback ids; confirmCallBack switches on them to tell an area-type prompt from a
	 * country prompt.
	 */
	private static final String CHANGE_AREA_TYPE = "changeAreaType";
	private static final String CHANGE_COUNTRY = "changeCountry";

	@Override
	public void registerListener(EventObject evt) {
		// Every F7 hooked here goes through beforeF7Select, which adds filters by field key; click
		// listeners are added for many fields, but click() only acts on matchcalitem and strategy.
		super.registerListener(evt);
		BasedataEdit matchFetchItem = this.getView().getControl(MATCH_FETCH_ITEM);
		matchFetchItem.addBeforeF7SelectListener(this);

		BasedataEdit startDateFetchItem = this.getView().getControl("startitem");
		startDateFetchItem.addBeforeF7SelectListener(this);
		BasedataEdit endDateFetchItem = this.getView().getControl("enditem");
		endDateFetchItem.addBeforeF7SelectListener(this);

		BasedataEdit calScene = this.getView().getControl(FIELD_CALSCENE);
		calScene.addBeforeF7SelectListener(this);

		addClickListeners(ITEMTYPE, FIELD_MATCHCALITEM, "startitem", "enditem", "matchfieldname", MATCH_FETCH_ITEM, FIELD_DATE_MATCH_METHOD, FIELD_DATE_MATCH, FIELD_SCENELIMIT, FIELD_PRE_PERIOD_COUNT, FIELD_STRATEGY);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The confirm for deep fetch-item nesting re-invokes save with the "save" variable set.
		// Its presence skips the nesting check below, so confirming does not show the same prompt
		// twice. Any new save check placed inside that block is skipped on that second pass too.
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		switch (key) {
			case "save":
				// Both checks run even when the first one fails, so an out-of-range period count
				// and the nesting confirm can appear in the same attempt.
				boolean prePeriodCountValid = checkPrePeriodCount();
				if (!prePeriodCountValid) {
					args.setCancel(true);
				}
				if (!formOperate.getOption().tryGetVariableValue("save", new RefObject())) {
					boolean fetchItemConfigValid = checkFetchItemConfig();
					if (!fetchItemConfigValid) {
						args.setCancel(true);
					}
				}
				break;
			case "enable":
				// Enabling needs a saved record; afterBindData clears the dirty flag so a freshly
				// opened record is not blocked here by its own bind-time adjustments.
				boolean dataChanged = this.getModel().getDataChanged();
				if (dataChanged) {
					getView().showTipNotification(
							ResManager.loadKDString("请先保存单据。", "CalResultFetchConfigEdit_13", "swc-hsbs-formplugin", new Object[0]));
					args.setCancel(true);
				}
				break;
			case "delete":
				// Passes the entity id hsbs_fetchconfigitem to the delete operation under the
				// option variable "ignorerefentityids".
				formOperate.getOption().setVariableValue("ignorerefentityids", "hsbs_fetchconfigitem");
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final FormOperate formOperate = (FormOperate) args.getSource();
		final String key = formOperate.getOperateKey();
		if (SWCStringUtils.equals("enable", key) || SWCStringUtils.equals("disable", key)) {
			// Enable and disable change the "enable" value, so the number, area type and country
			// locks are worked out again.
			checkEnable();
		} else if (SWCStringUtils.equals("addmatchentry", key)) {
			// The added row is the last one, so size - 1 is its index; its data type, match fetch
			// item and strategy stay locked until a calculation item is picked, and
			// setObjItemSelect unlocks them.
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("calitemmatchentry");
			int rowIndex = entryEntity.size() - 1;
			this.getView().setEnable(Boolean.FALSE, rowIndex, ITEMDATATYPE, MATCH_FETCH_ITEM, HANDLESTRATEGY);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
		ListFilterParameter listFilterParameter = param.getListFilterParameter();
		// The assemblers add to this list in place, so the filters land in the F7 list's own
		// filter parameter; an assembler that cancels the event stops the list from opening.
		List<QFilter> filterList = listFilterParameter.getQFilters();
		if (SWCStringUtils.equals(MATCH_FETCH_ITEM, fieldKey)) {
			assembleMatchFetchItemFilter(event, filterList);
		} else if (SWCStringUtils.equals("startitem", fieldKey) || SWCStringUtils.equals("enditem", fieldKey)) {
			assembleDateFetchItemRangeFilter(event, filterList);
		} else if (SWCStringUtils.equals(FIELD_CALSCENE, fieldKey)) {
			assembleCalSceneFilter(event, filterList);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Control keys are lowercased, so the case labels must be lowercase constants.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		EntryGrid entryGrid = (EntryGrid) this.getControl("calitemmatchentry");
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		DynamicObjectCollection fieldEntry = getModel().getEntryEntity("calitemmatchentry");
		switch (key) {
			case FIELD_MATCHCALITEM:
				if (selectedRows != null && selectedRows.length > 0) {
					openItemMatchSelectF7(selectedRows[0]);
				}
				break;
			case FIELD_STRATEGY:
				// Opens the strategy dialog with the row's current strategy code, so the dialog
				// can start from the stored value.
				DynamicObject row = fieldEntry.get(selectedRows[0]);
				openStrategyForm(row.getString(HANDLESTRATEGY));
				break;
			default:
				break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String fieldKey = args.getProperty().getName();
		// Only the first change is read; for header fields the row index is not used.
		int rowIndex = args.getChangeSet()[0].getRowIndex();
		switch (fieldKey) {
			case FIELD_PRE_PERIOD_COUNT:
				checkPrePeriodCount();
				break;
			case FIELD_DATE_MATCH_METHOD:
				checkDateMatchMethod(false);
				break;
			case FIELD_SCENELIMIT:
				checkSceneLimit();
				break;
			case ITEMTYPE:
				// Changing the item type makes the picked item meaningless, so the row's item
				// name, data type, match fetch item, strategy and all four item references are
				// cleared.
				cleanOtherData(rowIndex, FIELD_MATCHCALITEM, ITEMDATATYPE, MATCH_FETCH_ITEM, HANDLESTRATEGY, FETCHITEMENTRY, SALARYITEMENTRY, SUPPORTITEMENTRY, BIZITEMENTRY, FIELD_STRATEGY);
				break;
			case "areatype":
				// A prompt is needed only when something would be lost: entry rows, calculation
				// scenes or start/end items; otherwise the country field is only shown or hidden.
				if (checkEntryHasData() || checkSceneDateRageChanged()) {
					openAreaTypeChangeConfirm((String) args.getChangeSet()[0].getOldValue());
				} else {
					checkAreaType();
				}
				break;
			case "country":
				DynamicObject oldCountry = (DynamicObject) args.getChangeSet()[0].getOldValue();
				// A null old value means the country is being set for the first time, so nothing
				// is lost and no prompt is shown.
				if (oldCountry == null) {
					return;
				}
				if (checkEntryHasData() || checkSceneDateRageChanged()) {
					// The old id goes with the prompt as its custom value, so a No answer can
					// restore it in confirmCallBack.
					openCountryChangeConfirm(oldCountry.getString("id"));
				}
				break;
			case FIELD_MATCHCALITEM:
				String newValue = (String) args.getChangeSet()[0].getNewValue();
				if (SWCStringUtils.isEmpty(newValue)) {
					// Clearing the item name also clears its dependent values and locks them, so a
					// row never keeps a strategy or match item without a calculation item.
					cleanOtherData(rowIndex, ITEMDATATYPE, MATCH_FETCH_ITEM, HANDLESTRATEGY, FETCHITEMENTRY, SALARYITEMENTRY, SUPPORTITEMENTRY, BIZITEMENTRY, FIELD_STRATEGY);
					this.getView().setEnable(Boolean.FALSE, rowIndex, ITEMDATATYPE, MATCH_FETCH_ITEM, HANDLESTRATEGY);
				} else {
					this.getView().setEnable(Boolean.TRUE, rowIndex, ITEMDATATYPE, MATCH_FETCH_ITEM, HANDLESTRATEGY);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		final String actionId = closedCallBackEvent.getActionId();
		if (SWCStringUtils.isEmpty(actionId)) {
			return;
		}
		if (SWCStringUtils.equals("strategy", actionId)) {
			final Object backData = closedCallBackEvent.getReturnData();
			// 返回值为Map的情况，此处不是自定义类型的插件，因此暂时使用原生强转方式
			final Map<String, String> data = (Map<String, String>) backData;
			if (data == null) {
				return;
			}
			final String value = data.get("value");
			final EntryGrid entryGrid = (EntryGrid) this.getControl("calitemmatchentry");
			final int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
			// With no selected row the result is written to row 0.
			int index = 0;
			if (selectedRows.length > 0) {
				index = selectedRows[0];
			}
			// Both the display text and the code are stored; the code in handlestrategy is the
			// saved value and beforeBindData rebuilds the text from it.
			this.getModel().setValue(FIELD_STRATEGY, ResultFetchStrategyEnum.getDesc(value), index);
			this.getModel().setValue(HANDLESTRATEGY, value, index);
			return;
		}
		// Every other action id is the form or field key whose list was opened, so the return data
		// is a list selection; only its first row is used.
		final ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		if (CollectionUtils.isEmpty(returnData)) {
			return;
		}
		final EntryGrid entryGrid = (EntryGrid) this.getControl("calitemmatchentry");
		final int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		switch (actionId) {
			case "hsbs_supportitem":
				// The action id equals the entity id passed to CloseCallBack in openSourceFieldF7,
				// which picks the reference field to write on the selected row.
				setObjItemSelect(selectedRows[0], returnData.get(0).getPrimaryKeyValue(), SUPPORTITEMENTRY, "hsbs_supportitem");
				break;
			case "hsbs_salaryitem":
				setObjItemSelect(selectedRows[0], returnData.get(0).getPrimaryKeyValue(), SALARYITEMENTRY, "hsbs_salaryitem");
				break;
			case "hsbs_bizitem":
				setObjItemSelect(selectedRows[0], returnData.get(0).getPrimaryKeyValue(), BIZITEMENTRY, "hsbs_bizitem");
				break;
			case "hsbs_fetchitem":
				setObjItemSelect(selectedRows[0], returnData.get(0).getPrimaryKeyValue(), FETCHITEMENTRY, "hsbs_fetchitem");
				break;
			case MATCH_FETCH_ITEM:
				// The match fetch item is written into its own field with hsbs_fetchitem as the
				// entity, so the same setObjItemSelect path also resets the data type and strategy
				// of that row.
				setObjItemSelect(selectedRows[0], returnData.get(0).getPrimaryKeyValue(), MATCH_FETCH_ITEM, "hsbs_fetchitem");
				break;
			case "startitem":
				setStartEndItem("startitem", returnData.get(0));
				break;
			case "enditem":
				setStartEndItem("enditem", returnData.get(0));
				break;
			default:
				break;
		}
	}


	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		final String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();

		final String customVaule = messageBoxClosedEvent.getCustomVaule();

		switch (callBackId) {
			case CHANGE_AREA_TYPE:
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					// 清除数据
					cleanConfigData(result, customVaule, TYPE_AREA_CHANGE);
					checkAreaType();
				} else {
					// 回显到原值
					String oldSAreaTypeValue = messageBoxClosedEvent.getCustomVaule();
					// Restoring in init mode keeps propertyChanged from firing for "areatype"
					// again, which would open the same prompt in a loop.
					this.getModel().beginInit();
					this.getModel().setValue("areatype", oldSAreaTypeValue);
					this.getModel().endInit();
					this.getView().updateView();
				}
				break;
			case CHANGE_COUNTRY:
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					// 清除数据
					cleanConfigData(result, customVaule, TYPE_COUNTRY_CHANGE);
				} else {
					// 回显到原值
					String oldCountryValue = messageBoxClosedEvent.getCustomVaule();
					this.getModel().beginInit();
					// The custom value is the old country id as text, as passed by
					// openCountryChangeConfirm, so it is parsed back to a Long.
					this.getModel().setValue("country", Long.valueOf(oldCountryValue));
					this.getModel().endInit();
					this.getView().updateView();
				}
				break;
			case "fetch_too_many_notify":
				//点击是的情况下，重新操作保存单据
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					// The "save" variable tells beforeDoOperation to skip the nesting check on
					// this second save.
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("save", "true");
					this.getView().invokeOperation("save", operateOption);
				}
				break;
			default:
				break;

		}

	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		// Fills the strategy display text before binding so each row shows the name for its stored
		// code.
		setFieldEntryData();
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		// The order matters: checkAreaType may clear the country, so the dirty flag is reset after
		// it, and checkDateMatchMethod(true) resets it again after clearing hidden date fields.
		checkEnable();
		checkAreaType();
		this.getModel().setDataChanged(false);
		checkEntryDataType();
		checkSceneLimit();
		checkDateMatchMethod(true);
	}

	private void openStrategyForm(final String handlestrategy) {
		EntryGrid entryGrid = (EntryGrid) this.getControl("calitemmatchentry");
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		DynamicObjectCollection filterEntry = getModel().getEntryEntity("calitemmatchentry");
		// Throws if no row is selected; click() calls this only for the strategy field of a row.
		DynamicObject row = filterEntry.get(selectedRows[0]);
		final String dataType = row.getString(ITEMDATATYPE);

		final FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCaption(ResManager.loadKDString("数据处理策略", "CalResultFetchConfigEdit_15", "swc-hsbs-formplugin", new Object[0]));
		showParameter.setFormId("hsbs_combovalueinput");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The row's data type lets the dialog offer strategies for that type; the current code is
		// passed as "value" for preselection.
		showParameter.setCustomParam("dataType", dataType);
		showParameter.setCustomParam("from", "resultFetchConfig");
		showParameter.setCustomParam("value", handlestrategy);
		// The "strategy" action id routes the result to the map-handling branch of closedCallBack.
		final CloseCallBack closeCallBack = new CloseCallBack(this, "strategy");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	private void assembleCalSceneFilter(final BeforeF7SelectEvent event, List<QFilter> filterList) {
		// The argument strings are passed to the permission service unchanged; when the user lacks
		// all-org permission the scene list is limited to orgs they hold.
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
				"hsbs_resultfetchconfig", "47150e89000000ac");
		if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
			filterList.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
		}
		// Unlike setCountryFilter, area type "1" adds no filter here, and a country adds only
		// country = id with no area-type alternative.
		boolean result = setOnlyCountryFilter(filterList);
		if (!result) {
			event.setCancel(true);
		}
	}

	private boolean setOnlyCountryFilter(List<QFilter> filterList) {
		String areaType = (String) this.getModel().getValue("areatype");
		if (SWCStringUtils.equals(areaType, TYPE_AREA_CHANGE)) {
			return true;
		}
		DynamicObject country = (DynamicObject) this.getModel().getValue("country");
		if (country == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先设置国家/地区。", "CalResultFetchConfigEdit_1", "swc-hsbs-formplugin", new Object[0]));
			return false;
		}
		// Example: country id 100 yields the single filter country = 100.
		QFilter filter = new QFilter("country", "=", country.getLong("id"));
		filterList.add(filter);
		return true;
	}

	private void assembleDateFetchItemRangeFilter(final BeforeF7SelectEvent event, List<QFilter> filterList) {
		// Same area or country rule as the match fetch item F7: area type "1" filters on area
		// type, otherwise country = id OR area type "1".
		boolean result = setCountryFilter(filterList);
		if (!result) {
			event.setCancel(true);
			return;
		}
		// 过滤类型为日期
		Set<Long> dateTypeIds = CalDataTypeEnum.DATE.getMatchTypeIdSet();
		filterList.add(new QFilter("datatype", "in", dateTypeIds));
		// 查询关联的取数项目
		final List<String> relatedCode = FetchConfigHelper.selectRelatedFetchItem("1");
		if (CollectionUtils.isEmpty(relatedCode)) {
			filterList.add(new QFilter("enable", "=", "-1"));
		} else {
			filterList.add(new QFilter("enable", "=", "1"));
			filterList.add(new QFilter("uniquecode", "in", relatedCode));
		}
	}

	/**
	 * Only rows of item type "4" are checked for nesting depth. The walk starts from a list
	 * holding the row's own fetch item id. A result of "2" opens the confirm whose callback
	 * re-saves. An empty entry, or a result of "2" (the save then waits for the confirm), makes this
	 * return false.
	 */
	private boolean checkFetchItemConfig() {
		// A single row at the deep-nesting result ends the loop early, so rows after it are not
		// checked in this pass.
		IFormView view = this.getView();
		final DynamicObjectCollection calItemMatchEntry = this.getModel().getEntryEntity("calitemmatchentry");
		if (CollectionUtils.isEmpty(calItemMatchEntry)) {
			view.showErrorNotification(ResManager.loadKDString("请填写“计算项目映射取数项目”。", "CalResultFetchConfigEdit_4", "swc-hsbs-formplugin", new Object[0]));
			return false;
		}
		for (final DynamicObject singleEntry : calItemMatchEntry) {
			// 校验过滤出只处理取数项目
			if (SWCStringUtils.equals("4", singleEntry.getString("itemtype"))) {
				final List<Long> fetchItemIdList = new ArrayList<>(10);
				fetchItemIdList.add(singleEntry.getLong("fetchitementry.id"));
				// Builds a fresh id list per row, so the walk for one row does not see ids from
				// another row.
				final FetchItemCheckResultVo result = FetchConfigHelper.checkFetchItemCycle(singleEntry.getLong("fetchitementry.id"), fetchItemIdList);
				// 超出5层提示耗时
				if (SWCStringUtils.equals("2", result.getResult())) {
					view.showConfirm(ResManager.loadKDString("取数项目依赖层次将超过5层，可能增大计算框架复杂度以及计算性能损耗，确认继续？", "CalResultFetchConfigEdit_9",
							"swc-hsbs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("fetch_too_many_notify", this));
					return false;
				}
			}
		}

		return true;
	}

	private String assembleFetchItemStr(final List<String> fetchItemList) {
		// Example: ["A", "B"] gives "【A】【B】"; a null or empty list gives "".
		StringBuilder sb = new StringBuilder();
		if (!CollectionUtils.isEmpty(fetchItemList)) {
			fetchItemList.stream().forEach(item -> {
				sb.append(LEFT_MID_BRACKET).append(item).append(RIGHT_MID_BRACKET);
			});
		}
		return sb.toString();

	}

	/**
	 * 对卖段取数项目填写需要进行范围过滤
	 * 
	 * @param event
	 * @param filterList
	 */
	private void assembleMatchFetchItemFilter(final BeforeF7SelectEvent event, List<QFilter> filterList) {
		boolean result = setCountryFilter(filterList);
		if (!result) {
			event.setCancel(true);
			return;
		}
		// The data type of the selected row decides which extra data type ids are allowed; it
		// throws if no row is selected.
		final String dataType = assembleFetchItemDataType();
		final Set<Long> dataTypeIds = Sets.newHashSetWithExpectedSize(2);
		// 1030 is always allowed; one more id is added only for date or decimal rows. Example: a
		// date row gives {1030, 1050}, a decimal row {1030, 1010}, a string row {1030}.
		dataTypeIds.add(1030L);
		// 若当前计算元素的类型为日期(才进行过滤取数项目日期类型)
		if (StringUtils.equals(CalDataTypeEnum.DATE.getCode(), dataType)) {
			dataTypeIds.add(1050L);
		} else if (StringUtils.equals(CalDataTypeEnum.BIGDECIMAL.getCode(), dataType)) {
			dataTypeIds.add(1010L);
		}
		// 按计算元素的数据类型限定可选的取数项目数据类型
		filterList.add(new QFilter("datatype", "in", dataTypeIds));
		// 过滤已配置的卖段取数项目，不可重复选择
		// 查询关联的取数项目
		List<Long> itemIdList = FetchConfigHelper.getRelatedFetchItemId();
		if (!CollectionUtils.isEmpty(itemIdList)) {
			filterList.add(new QFilter("id", "not in", itemIdList));
		}
		//页面已选取数项目也需要过滤掉，避免重复选择
		final List<Long> selectedItemId = assembleSelectedFetchItemId();
		if (!CollectionUtils.isEmpty(selectedItemId)) {
			filterList.add(new QFilter("id", "not in", selectedItemId));
		}

	}

	private List<Long> assembleSelectedFetchItemId() {
		final List<Long> itemIdList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("calitemmatchentry");
		// An empty entry gives an empty list, so no "not in" filter is added.
		if (entryEntity == null || entryEntity.size() == 0) {
			return itemIdList;
		}
		for (DynamicObject obj : entryEntity) {
			itemIdList.add(obj.getLong("matchfetchitem.id"));
		}
		return itemIdList;
	}

	private Boolean checkSceneDateRageChanged() {
		IDataModel model = this.getModel();
		DynamicObjectCollection value = (DynamicObjectCollection) model.getValue("calscene");
		// True when any scene is chosen or either date item is set; used with checkEntryHasData to
		// decide whether a header change needs a prompt.
		if ((value != null && value.size() > 0) || model.getValue("startitem") != null || model.getValue("enditem") != null) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private boolean checkPrePeriodCount(){
		String dateMatchMethod = (String) this.getModel().getValue(FIELD_DATE_MATCH_METHOD);
		// The count is checked only for method "1", where the period-count field is the one shown.
		if("1".equals(dateMatchMethod)){
			int prePeriodCount = this.getModel().getDataEntity().getInt(FIELD_PRE_PERIOD_COUNT);
			// Allowed range is 1 to 12 inclusive: 0 and 13 fail, 1 and 12 pass.
			if(prePeriodCount < 1 || prePeriodCount > 12){
				this.getView().showTipNotification(ResManager.loadKDString("前序期间个数只能是1-12。","CalResultFetchConfigEdit_14", "swc-hsbs-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	private void checkDateMatchMethod(boolean dataBindFlag){
		String dateMatchMethod = (String) this.getModel().getValue(FIELD_DATE_MATCH_METHOD);
		FieldEdit prePeriodCount = this.getControl(FIELD_PRE_PERIOD_COUNT);
		FieldEdit dateMatch = this.getControl(FIELD_DATE_MATCH);
		FieldEdit startItem = this.getControl("startitem");
		FieldEdit endItem = this.getControl("enditem");
		// Method "1" uses a count of earlier periods; any other value uses the date match and a
		// start/end item, so the unused side is hidden, made optional and cleared.
		if("1".equals(dateMatchMethod)){
			this.getView().setVisible(Boolean.TRUE, new String[]{FIELD_PRE_PERIOD_COUNT});
			this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_DATE_MATCH,"startitem","enditem"});
			prePeriodCount.setMustInput(true);
			batchSetFieldMustInput(false, dateMatch,startItem,endItem);
			// 清除数据
			cleanFieldData(FIELD_DATE_MATCH,"startitem","startitemcode","enditem","enditemcode");
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_PRE_PERIOD_COUNT});
			this.getView().setVisible(Boolean.TRUE, new String[]{FIELD_DATE_MATCH,"startitem","enditem"});
			prePeriodCount.setMustInput(false);
			batchSetFieldMustInput(true, dateMatch,startItem,endItem );
			// 清除数据
			cleanFieldData(FIELD_PRE_PERIOD_COUNT);
		}
		// At bind time the clearing above is not a user edit, so the dirty flag is reset; on a
		// user change it stays set.
		if(dataBindFlag){
			this.getModel().setDataChanged(false);
		}
	}

	private void checkSceneLimit() {
		String sceneLimit = (String) this.getModel().getValue(FIELD_SCENELIMIT);
		FieldEdit calSceneField = this.getControl(FIELD_CALSCENE);
		// Only "2" shows the scene field as mandatory; any other value clears the chosen scenes in
		// init mode and hides the field.
		if ("2".equals(sceneLimit)) {
			this.getView().setVisible(Boolean.TRUE, new String[] {FIELD_CALSCENE });
			calSceneField.setMustInput(true);
		} else {
			DynamicObjectCollection calScene = (DynamicObjectCollection) this.getModel().getValue(FIELD_CALSCENE);
			if (calScene != null) {
				// 清除数据
				this.getModel().beginInit();
				this.getModel().setValue(FIELD_CALSCENE, null);
				this.getModel().endInit();
				this.getView().updateView(FIELD_CALSCENE);
			}
			this.getView().setVisible(Boolean.FALSE, new String[] {FIELD_CALSCENE });
			calSceneField.setMustInput(false);
		}
	}

	private  Boolean checkEntryHasData() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("calitemmatchentry");
		// 判断明细区是否有数据，有数据则提示
		if (entryEntity == null || entryEntity.size() == 0) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	private void cleanOtherData(int rowIndex, String... field) {
		for (String single : field) {
			// Init mode keeps each clear from firing propertyChanged, so clearing matchcalitem
			// inside the item-type handler does not run the calc-item branch again.
			this.getModel().beginInit();
			this.getModel().setValue(single, null, rowIndex);
			this.getModel().endInit();
			this.getView().updateView(single, rowIndex);
		}

	}

	/**
	 * Header-level counterpart of cleanOtherData: each field is cleared in init mode and refreshed
	 * one by one.
	 */
	private void cleanFieldData(String... field) {
		for (String single : field) {
			this.getModel().beginInit();
			this.getModel().setValue(single, null);
			this.getModel().endInit();
			this.getView().updateView(single);
		}

	}

	/**
	 * Sets the mandatory flag on each control; despite its name the boolean is the mandatory
	 * value, not visibility.
	 */
	private void batchSetFieldMustInput(boolean visible,FieldEdit... fieldEdits) {
		for (FieldEdit field : fieldEdits){
			field.setMustInput(visible);
		}
	}

	private String assembleFetchItemDataType(){
		final EntryGrid entryGrid = (EntryGrid) this.getControl("calitemmatchentry");
		final int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		final DynamicObjectCollection filterEntry = getModel().getEntryEntity("calitemmatchentry");
		// Throws if no row is selected, so the match fetch item F7 relies on a selected row.
		final DynamicObject row = filterEntry.get(selectedRows[0]);
		return row.getString("itemdatatype");

	}


	private void openItemMatchSelectF7(int rowIndex) {
		DynamicObjectCollection fieldEntry = getModel().getEntryEntity("calitemmatchentry");
		DynamicObject row = fieldEntry.get(rowIndex);
		// 获取项目类型
		String itemType = row.getString(ITEMTYPE);
		// The item type picks the list to open, so without it there is nothing to show.
		if (SWCStringUtils.isEmpty(itemType)) {
			getView().showErrorNotification(
					ResManager.loadKDString("请选择项目类型，再选择计算元素。", "CalResultFetchConfigEdit_0", "swc-hsbs-formplugin", new Object[0]));
			return;
		}
		// 按项目类型收集其他行已选的项目编码
		Map<String, Set<String>> existItemCodeMap = assembleExistFieldItemMap(fieldEntry,rowIndex);
		Set<String> existItemCodeSet = existItemCodeMap.get(itemType);
		if (existItemCodeSet == null) {
			existItemCodeSet = new HashSet<>(0);
		}
		switch (itemType) {
			// 薪酬项目
			case "1":
				openSourceFieldF7("hsbs_salaryitem", existItemCodeSet);
				break;
			// 支持项目
			case "2":
				openSourceFieldF7("hsbs_supportitem", existItemCodeSet);
				break;
			// 业务项目
			case "3":
				openSourceFieldF7("hsbs_bizitem", existItemCodeSet);
				break;
			// Type "4" opens fetch items, which openSourceFieldF7 filters by related codes instead
			// of a plain "not in".
			case "4":
				openSourceFieldF7("hsbs_fetchitem", existItemCodeSet);
				break;
			default:
				break;
		}
	}

	// 将映射卖段中已选的算薪项目以不同的项目类型封装(若已选则不可再次选择)
	private Map<String, Set<String>> assembleExistFieldItemMap(final DynamicObjectCollection fieldEntry,final int rowIndex) {
		final Map<String, Set<String>> itemMap = new HashMap<>(16);
		// Maps each item type to the row field holding its item, so the code is read from the
		// right reference.
		final Map<String, String> itemTypeFieldMap = new HashMap<>(4);
		itemTypeFieldMap.put("1", SALARYITEMENTRY);
		itemTypeFieldMap.put("2", SUPPORTITEMENTRY);
		itemTypeFieldMap.put("3", BIZITEMENTRY);
		itemTypeFieldMap.put("4", FETCHITEMENTRY);
		for (int i = 0; i < fieldEntry.size(); i++) {
			// 对当前行不进行判断过滤
			if (i != rowIndex) {
				final DynamicObject itemObj = fieldEntry.get(i);
				// 取得项目类型
				final String itemType = itemObj.getString("itemtype");
				if (!SWCStringUtils.isEmpty(itemType)) {
					// A set is created for each type met even when the row has no item yet, so the
					// map may hold empty sets.
					Set<String> itemList =  itemMap.computeIfAbsent(itemType, single -> new HashSet<>(16));
					// 根据业务字段取得所选项目的项目类型和项目编码
					final DynamicObject targetObj = itemObj.getDynamicObject(itemTypeFieldMap.get(itemType));
					if(targetObj!=null){
						// Example: rows 0 and 1 of type "1" holding salary items with codes S1 and
						// S2; opening row 2 gives {"1": {S1, S2}}, and opening row 0 gives {"1":
						// {S2}}.
						itemList.add(targetObj.getString("uniquecode"));
					}
				}
			}
		}
		return itemMap;
	}

	private void openSourceFieldF7(String entity, Set<String> existCodes) {
		List<QFilter> filterList = new ArrayList<>(1);
		// The country rule is worked out first; a missing country shows an error and no list
		// opens.
		boolean result = setCountryFilter(filterList);
		if (!result) {
			return;
		}

		final ListShowParameter showParameter = ShowFormHelper.createShowListForm(entity, false);
		showParameter.setFormId("bos_listf7");
		showParameter.setBillFormId(entity);
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		if (SWCStringUtils.equals(entity, "hsbs_fetchitem")) {
			// Fetch items are limited to related codes minus those already used; an empty related
			// list adds enable = "-1" instead of an in-list.
			List<String> itemCodeList = FetchConfigHelper.selectRelatedFetchItem(null);
			if (CollectionUtils.isEmpty(itemCodeList)) {
				qFilters.add(new QFilter("enable", "=", "-1"));
			} else {
				// 去除已选项目
				itemCodeList.removeAll(existCodes);
				qFilters.add(new QFilter("uniquecode", "in", itemCodeList));
			}
			// The area or country filter is added only in the fetch-item branch; the other
			// entities get only the "not in" code filter.
			qFilters.addAll(filterList);
		} else {
			qFilters.add(new QFilter("uniquecode", "not in", existCodes));
		}
		// 有效的启用数据
		qFilters.add(new QFilter("enable", "=", "1"));
		qFilters.add(new QFilter("status", "=", "C"));
		// The entity id is the action id, which closedCallBack uses to choose the row field to
		// fill.
		final CloseCallBack closeCallBack = new CloseCallBack(this, entity);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);


	}

	private boolean setCountryFilter(List<QFilter> filterList) {
		String areaType = (String) this.getModel().getValue("areatype");
		// For area type "1" only items of that area type match.
		if (SWCStringUtils.equals(areaType, TYPE_AREA_CHANGE)) {
			filterList.add(new QFilter("areatype", "=", areaType));
			return true;
		}
		DynamicObject country = (DynamicObject) this.getModel().getValue("country");
		if (country == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先设置国家/地区。", "CalResultFetchConfigEdit_1", "swc-hsbs-formplugin", new Object[0]));
			return false;
		}
		QFilter filter = new QFilter("country", "=", country.getLong("id"));
		// Example: country id 100 gives (country = 100 OR areatype = "1"), so items of area type
		// "1" are offered for any country.
		filter.or(new QFilter("areatype", "=", TYPE_AREA_CHANGE));
		filterList.add(filter);
		return true;
	}

	private void setStartEndItem(String itemKey, ListSelectedRow selectedRow) {
		this.getModel().beginInit();
		String name = selectedRow.getName();
		// Loads the fetch item to read its unique code; the display name comes from the list row
		// itself.
		Long pkid = (Long) selectedRow.getPrimaryKeyValue();
		DynamicObject dyObject = FetchConfigHelper.selectDyObjByType(pkid, "hsbs_fetchitem");
		String code = dyObject.getString("uniquecode");
		// 此字段保存取数项目名称
		if (SWCStringUtils.equals("startitem", itemKey)) {
			// The start/end item fields store the name as text, and the matching code fields store
			// the unique code.
			this.getModel().setValue("startitem", name);
			this.getModel().setValue("startitemcode", code);
			this.getModel().endInit();
			updateView("startitem", "startitemcode");
		}
		if (SWCStringUtils.equals("enditem", itemKey)) {
			this.getModel().setValue("enditem", name);
			this.getModel().setValue("enditemcode", code);
			this.getModel().endInit();
			updateView("enditem", "enditemcode");
		}
	}

	private void setObjItemSelect(int selectIndex, Object primaryKeyValue, String entry, String entity) {
		this.getModel().beginInit();
		// Everything up to endInit runs in init mode, so these writes do not reach
		// propertyChanged.
		this.getModel().setValue(entry, primaryKeyValue, selectIndex);
		// 此字段保存取数项目名称
		this.getModel().setValue(FIELD_MATCHCALITEM, ((DynamicObject) this.getModel().getValue(entry)).getString("name"), selectIndex);
		DynamicObject obj = FetchConfigHelper.selectDyObjByType((Long) primaryKeyValue, entity);
		// The storage type of the picked item decides both the displayed data type and whether a
		// strategy is allowed.
		String dataType = obj.getString("datatype.storagetype");
		String dataTypeShow = assembleDataTypeShow(dataType);
		this.getModel().setValue(ITEMDATATYPE, dataTypeShow, selectIndex);
		// The values are set in init mode, so the calc-item change handler that unlocks the row does
		// not run; the match fetch item is unlocked here.
		this.getView().setEnable(Boolean.TRUE, selectIndex, MATCH_FETCH_ITEM);
		// 类型为数值才可编辑处理策略
		if (SWCStringUtils.equals(DATA_TYPE_NUM, dataType) || SWCStringUtils.equals(DATA_TYPE_AMOUNT, dataType)) {
			this.getView().setEnable(Boolean.TRUE, selectIndex, HANDLESTRATEGY);
		} else {
			this.getView().setEnable(Boolean.FALSE, selectIndex, HANDLESTRATEGY);
			// Date and text items cannot have a strategy, so any earlier code and its display text
			// are removed.
			this.getModel().setValue(HANDLESTRATEGY, null, selectIndex);
			this.getModel().setValue(FIELD_STRATEGY, null, selectIndex);
		}

		// 清除行之前的取数项目
		DynamicObject matchFetchItem = (DynamicObject) this.getModel().getValue(MATCH_FETCH_ITEM, selectIndex);
		if (null != matchFetchItem) {
			final DynamicObject fetchItem = FetchConfigHelper.selectDyObjByType(matchFetchItem.getLong("id"),
					"hsbs_fetchitem");
			final String matchDataType = fetchItem.getString("datatype.storagetype");
			// A match fetch item whose storage type differs from the new item's is cleared.
			// Example: new item "amount" with a match item of "num" clears the match item.
			if (!SWCStringUtils.equals(dataType, matchDataType)) {
				cleanOtherData(selectIndex, MATCH_FETCH_ITEM);
			}
		}
		this.getModel().endInit();
		// Locks match fetch item and strategy again on every row still lacking a calculation item,
		// then the whole view is refreshed.
		checkEmptyEntry();
		this.getView().updateView();
	}

	/**
	 * 计算项目对标如果为清空，则卖段取数项目和处理策略不可编辑
	 */
	private void checkEmptyEntry() {
		DynamicObjectCollection fieldEntry = getModel().getEntryEntity("calitemmatchentry");
		// Runs over all rows, not only the changed one; rows with an item are left as they are.
		for(int i=0;i<fieldEntry.size();i++){
			DynamicObject obj = fieldEntry.get(i);
			String itemName = obj.getString(FIELD_MATCHCALITEM);
			if(SWCStringUtils.isEmpty(itemName)){
				this.getView().setEnable(Boolean.FALSE, i, MATCH_FETCH_ITEM, HANDLESTRATEGY);
			}
		}

	}

	private String assembleDataTypeShow(String dataType) {
		String type;
		switch (dataType) {
			// num and amount both map to the decimal code; text and any unknown storage type map
			// to the string code.
			case DATA_TYPE_NUM:
			case DATA_TYPE_AMOUNT:
				type = CalDataTypeEnum.BIGDECIMAL.getCode();
				break;
			case DATA_TYPE_DATE:
				type = CalDataTypeEnum.DATE.getCode();
				break;
			case DATA_TYPE_TEXT:
				type = CalDataTypeEnum.STRING.getCode();
				break;
			default:
				type = CalDataTypeEnum.STRING.getCode();
				break;
		}
		return type;

	}

	/**
	 * Refreshes each named field in turn.
	 */
	private void updateView(String... fields) {
		for (String field : fields) {
			this.getView().updateView(field);
		}
	}

	private void openAreaTypeChangeConfirm(String oldValue) {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGE_AREA_TYPE, this);
		final MessageBoxOptions options = MessageBoxOptions.OKCancel;
		final String msg = ResManager.loadKDString("更改国家/地区类型，关联信息内容将被清空，确认更改？", "CalResultFetchConfigEdit_2",
				"swc-hsbs-formplugin", new Object[0]);
		// The old value is handed over as the custom value that confirmCallBack reads back on No.
		this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null, oldValue);

	}
	
	

	private void checkEntryDataType() {
		EntryGrid entryGrid = (EntryGrid) this.getControl("calitemmatchentry");
		// Reads rows from the grid's bound data so the index matches the row index used by
		// setEnable.
		DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
		this.getModel().beginInit();
		for (int i = 0; i < dataEntitys.length; i++) {
			// 类型为日期或文本类型，则不可编辑处理策略
			if (SWCStringUtils.equals(CalDataTypeEnum.DATE.getCode(), dataEntitys[i].getString(ITEMDATATYPE))
					|| SWCStringUtils.equals(CalDataTypeEnum.STRING.getCode(), dataEntitys[i].getString(ITEMDATATYPE))) {
				this.getView().setEnable(Boolean.FALSE, i, HANDLESTRATEGY);
			}
		}
		this.getModel().endInit();
		this.getView().updateView("calitemmatchentry");
	}


	private void checkEnable() {
		String enable = (String) this.getModel().getValue("enable");
		// Status "1" or "0" locks the number, area type and country; any other value, such as an
		// unset one on a new record, leaves them as they are.
		if (SWCStringUtils.equals("1", enable) || SWCStringUtils.equals("0", enable)) {
			this.getView().setEnable(Boolean.FALSE, "number");
		}
		if (SWCStringUtils.equals("1", enable) || SWCStringUtils.equals("0", enable)) {
			this.getView().setEnable(Boolean.FALSE, "areatype", "country");
		}
	}

	private void setFieldEntryData() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("calitemmatchentry");
		this.getModel().beginInit();
		for (int index = 0; index < entryEntity.size(); index++) {
			final DynamicObject dynamicObject = entryEntity.get(index);
			String strategyCode = dynamicObject.getString(HANDLESTRATEGY);
			// Rebuilds the display text from the stored code for each row, as closedCallBack does
			// when a strategy is picked.
			String strategyName = ResultFetchStrategyEnum.getDesc(strategyCode);
			// 给字段赋值
			this.getModel().setValue(FIELD_STRATEGY, strategyName, index);
		}
		this.getModel().endInit();
	}

	private void cleanConfigData(MessageBoxResult result, String customVaule, String type) {
		// The Yes path removes all rows and date-range values, then re-applies the country
		// visibility rule.
		if (MessageBoxResult.Yes.equals(result)) {
			// 删除所有明细数据
			this.getModel().deleteEntryData("calitemmatchentry");
			// 清除日期范围信息
			cleanFieldData("calscene", "startitem", "startitemcode", "enditem", "enditemcode");
			checkAreaType();
		} else {
			this.getModel().beginInit();
			// 回显到原值，地区
			if (SWCStringUtils.equals(TYPE_AREA_CHANGE, type)) {
				this.getModel().setValue("areatype", customVaule);
			}
			// 回显到原值，国家
			if (SWCStringUtils.equals(TYPE_COUNTRY_CHANGE, type)) {
				this.getModel().setValue("country", Long.valueOf(customVaule));
			}
			this.getModel().endInit();
			this.getView().updateView();
		}
	}

	private void checkAreaType() {
		String areaType = (String) this.getModel().getValue("areatype");
		FieldEdit countryField = this.getControl("country");
		// Area type "2" shows the country as mandatory; any other value clears a set country in
		// init mode and hides it, so setCountryFilter can rely on area type alone for those.
		if ("2".equals(areaType)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "country" });
			countryField.setMustInput(true);
		} else {
			DynamicObject country = (DynamicObject) this.getModel().getValue("country");
			if (country != null) {
				// 清除数据
				this.getModel().beginInit();
				this.getModel().setValue("country", null);
				this.getModel().endInit();
				this.getView().updateView();
			}
			this.getView().setVisible(Boolean.FALSE, new String[] { "country" });
			countryField.setMustInput(false);
		}
	}

	private void openCountryChangeConfirm(String oldValue) {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGE_COUNTRY, this);
		final MessageBoxOptions options = MessageBoxOptions.OKCancel;
		final String msg = ResManager.loadKDString("更改国家/地区,关联信息内容将被清空,确认更改？", "CalResultFetchConfigEdit_3", "swc-hsbs-formplugin", new Object[0]);
		// The old country id travels as the custom value and confirmCallBack turns it back into a
		// Long on No.
		this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null, oldValue);
	}
}
