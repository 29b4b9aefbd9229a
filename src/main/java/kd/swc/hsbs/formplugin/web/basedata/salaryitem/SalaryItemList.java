/*
 * List plugin for salary items that shapes filters, columns and row text. When the show parameter
 * "isAssembleStruInsCategory" is "true", a wrapped data provider looks up the insurance category
 * names for each fetched page and caches them by item id, and packageData writes that text into
 * the "struinstagtxt" column; the "struinstag.name" column is dropped in that mode, and the text
 * column is dropped otherwise. Salary item type filters are limited by the "createOrg" value in
 * the page cache, and a toolbar item opens the statistic tag tree in a new tab.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryitem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪酬项目
 */
public class SalaryItemList extends SWCDataBaseList {
	
	/**
	 * Cache from salary item id to "level2_category" text, filled by the custom data provider and
	 * read when the text column is packaged; entries from earlier pages stay, as nothing here
	 * removes them.
	 */
	private Map<Long, String> salartItemStruInsCategoryRel = new HashMap<>(16);
	// 参保类别显示列
	private static final String STRUINSTAGTXT = "struinstagtxt";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("viewbystatistictag");
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumnList) {
			if (filterColumn.getFieldName().equals("enable")){
				List<ComboItem> comboItems = ((CommonFilterColumn) filterColumn).getComboItems();
				// Sorts the enable filter options by value in descending order: for values "1" and
				// "0" the diff is positive, compare returns -1, so "1" comes first.
				Collections.sort(comboItems, new Comparator<ComboItem>() {
					@Override
					public int compare(ComboItem o1, ComboItem o2) {
						int diff = o1.getValue().compareTo(o2.getValue());
						if (diff > 0) {
							return -1;
						} else if (diff < 0) {
							return 1;
						}
						return 0;
					}
				});
				((CommonFilterColumn) filterColumn).setComboItems(comboItems);
			}
		}
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The provider is replaced only in assemble mode; otherwise the default provider stays and
		// the cache is never filled.
		if(this.isAssembleStruInsCategory()) {
			args.setListDataProvider(new ListDataProvider() {
				
				@Override
				public DynamicObjectCollection getData(int start, int limit) {
					// The base provider fetches the page first, the ids of its rows drive one
					// extra query, and the rows are returned unchanged.
					DynamicObjectCollection rows = super.getData(start, limit);
					if(rows.isEmpty()) {
						return rows;
					}
					List<Long> salaryItemIds = new ArrayList<>(10);
					for(DynamicObject row :rows) {
						salaryItemIds.add(row.getLong("id"));
					}
					if(!salaryItemIds.isEmpty()) {
						// Goes through the outer plugin instance so the cache filled here is the
						// same one packageData reads.
						SalaryItemList.this.assembleSalaryItemStruInsCategoryRel(salaryItemIds);
					}
					return rows;
				}
				
			});
		}
	}
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		if(this.isAssembleStruInsCategory()) {
			List<IListColumn> cols =  args.getListColumns();
			// Only one of the two insurance columns survives: assemble mode drops the raw tag
			// name, and the other mode drops the computed text column, which would have no cached
			// value to show.
			cols.removeIf(col -> SWCStringUtils.equals("struinstag.name", col.getListFieldKey()));
		}else {
			List<IListColumn> cols =  args.getListColumns();
			cols.removeIf(col -> SWCStringUtils.equals(SalaryItemList.STRUINSTAGTXT, col.getListFieldKey()));
		}
	}
	
	private boolean isAssembleStruInsCategory() {
		// Only the exact string "true" turns the mode on; a missing parameter or any other value
		// leaves it off.
		String isAssembleStruInsCategory = (String) this.getView().getFormShowParameter().getCustomParam("isAssembleStruInsCategory");
		if(SWCStringUtils.equals("true", isAssembleStruInsCategory)) {
			return true;
		}
		return false;
	}
	
	private void assembleSalaryItemStruInsCategoryRel(List<Long> salaryItemIds) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
		QFilter qFilter = new QFilter("id", "in" , salaryItemIds);
		// One query over the page's ids reads both category names through the structure tag
		// reference.
		DynamicObject[] dyobjs =  serviceHelper.query("id, struinstag.struinscategoryl2.name, struinstag.struinscategory.name", new QFilter[] {qFilter});
		for(DynamicObject dyobj : dyobjs) {
			// An item without a structure tag gets no text, so it keeps its default display value.
			if (dyobj.getString("struinstag.struinscategory.name") == null) {
				continue;
			}
			// The text joins the level-two name and the category name with an underscore, so "A"
			// and "B" give "A_B"; a later query for the same id overwrites the entry.
			this.salartItemStruInsCategoryRel.put(dyobj.getLong("id"), String.format("%s_%s",dyobj.getString("struinstag.struinscategoryl2.name"), dyobj.getString("struinstag.struinscategory.name")));
		}
	}
	
	@Override
	public void packageData(PackageDataEvent event) {
		super.packageData(event);
		// The column descriptor is the event source; only "struinstagtxt" gets custom text, and
		// every other column keeps what the base packaging produced.
		ColumnDesc columnDesc = (ColumnDesc) event.getSource();
		String fieldKey = columnDesc.getFieldKey();
		switch (fieldKey) {
		case SalaryItemList.STRUINSTAGTXT:
			struInsTagTxtPackageData(event);
			break;
		default:
			break;
		}
	}
	
	private void struInsTagTxtPackageData(PackageDataEvent event) {
		Long salaryItemId = event.getRowData().getLong("id");
		if(null == salaryItemId) {
			return;
		}
		// A row missing from the cache, or mapped to empty text, returns early and keeps the value
		// set by the base packaging.
		String struInsCategory = this.salartItemStruInsCategoryRel.get(salaryItemId);
		if(SWCStringUtils.isEmpty(struInsCategory)) {
			return;
		}
		event.setFormatValue(struInsCategory);
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		switch (args.getFieldName()) {
        case "salaryitemtype.id":
        case "salaryitemtype.name":
            // Narrows the salary item type F7 lookup to the base data filter of
            // "hsbs_salaryitemtype" for the organization id stored under "createOrg"; a null
            // filter adds nothing.
            QFilter orgFilter = SWCPermissionServiceHelper
                    .getBaseDataFilter("hsbs_salaryitemtype", Long.valueOf(getPageCache().get("createOrg")));
            if (orgFilter != null) {
                args.addCustomQFilter(orgFilter);
            }
            break;
        default:
            break;
    }
	}

	@Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        switch (args.getFieldName()) {
            case "salaryitemtype.id":
            case "salaryitemtype.name":
                String createOrg = getPageCache().get("createOrg");
                QFilter orgFilter = null;
                // This path checks the cached organization for blank before parsing it, so when no
                // organization is stored no filter is added.
                if (StringUtils.isNotBlank(createOrg)) {
                    orgFilter = SWCPermissionServiceHelper
                            .getBaseDataFilter("hsbs_salaryitemtype", Long.valueOf(createOrg));
                }
                if (orgFilter != null) {
                    args.addCustomQFilter(orgFilter);
                }
                break;
            default:
                break;
        }
    }
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "viewbystatistictag":
			this.openStatisticTagItemView();
			break;
		default:
			break;
		}
	}
	
	private void openStatisticTagItemView() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsbs_statistictagtree");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Appending "statistictagtree" to this list's page id gives the tree tab its page id; the
        // caption is loaded as a localized string.
        showParameter.setPageId(this.getView().getPageId()+"statistictagtree");
        showParameter.setCaption(ResManager.loadKDString("按类别查看薪酬项目", "SalaryItemList_0", "swc-hsbs-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }
	
}
