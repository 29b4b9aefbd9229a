/*
 * List plugin that limits the business-app filter by the custom parameter "appid". With no appid,
 * init changes nothing. For any value other than hsbs, filterContainerInit makes the first common
 * filter column mandatory and reduces its options to the single app with that number, selected by
 * default. The set-filter and F7 hooks for bizapp.name both append the filter built by
 * getAppIdFilter. That filter differs for hsbs and for every other app id.
 */
package kd.swc.hsbs.formplugin.web.basedata.cloudcolla;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description 列表过滤面板：按协作应用过滤
 */
public class OpFilterContainerList extends AbstractListPlugin {

	private static final String APP_ID = "appid";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String HSBS = "hsbs";
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		//处理只能选定某一个协作应用
		String appId = getAppId();
		if(SWCStringUtils.isEmpty(appId)) {
			return;
		}
		if(!SWCStringUtils.equals(HSBS, appId)) {
			List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
			// The first common filter column is cast to a base-data column, so this relies on the
			// business-app column coming first.
			CommonBaseDataFilterColumn  bizAppColumn = (CommonBaseDataFilterColumn) filterColumns.get(0);
			bizAppColumn.setMustInput(true);
			
			// The app is looked up by number in the dev-portal bizapp table; its id and name
			// become the only option and the default.
			DynamicObject bizAppDyobj = getBizAppDyobj(appId);
			
			List<ComboItem> comboItems = bizAppColumn.getComboItems();
			// Clearing the list first leaves exactly one choice. For example, appid "xyz" shows
			// only the app numbered xyz.
			comboItems.clear();
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(bizAppDyobj.getString("name")));
			comboItem.setValue(bizAppDyobj.getString("id"));
			comboItems.add(comboItem);
			bizAppColumn.setComboItems(comboItems);	
			bizAppColumn.setDefaultValue(bizAppDyobj.getString("id"));;
		}
	}
	
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		String fieldName = args.getFieldName();
		switch (fieldName) {
		case "bizapp.name":
			List<QFilter> bizAppFilters = args.getQFilters();
			// The same filter is applied when the column value is set and when the F7 opens, so
			// the results and the selector agree.
			bizAppFilters.add(getAppIdFilter());
			break;
		default:
			break;
		}
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		String fieldName = args.getFieldName();
		switch (fieldName) {
		case "bizapp.name":
			List<QFilter> bizAppFilters = args.getQfilters();
			bizAppFilters.add(getAppIdFilter());
			break;
		default:
			break;
		}
	}
	
	
	private DynamicObject getBizAppDyobj(String appId) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(BOS_DEVPORTAL_BIZAPP);
		QFilter qFilter = new QFilter("number", "=", appId);
		return serviceHelper.queryOne("id, name", new QFilter[]{qFilter});
	}
	
	//处理协作应用的过滤条件
	private QFilter getAppIdFilter() {
		String appId = getAppId();
		if(SWCStringUtils.isEmpty(appId)) {
			// Null means the app id adds no restriction.
			return null;
		}
		switch (appId) {
		case HSBS:
			// For hsbs, the filter matches apps routed to swc that are visible and of type "0",
			// rather than matching a single app number.
			QFilter qFilter = new QFilter("dbroute", "=", "swc");
			qFilter.and("visible", "=", Boolean.TRUE);
			qFilter.and("type", "=", "0");
			return qFilter;
		default:
			return new QFilter("number", "=",appId);
		}
	}
	
	
	private String getAppId() {
		return (String)this.getView().getFormShowParameter().getCustomParam(APP_ID);
	}
}
