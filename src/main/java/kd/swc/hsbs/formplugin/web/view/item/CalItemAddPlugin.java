/*
 * Drives a selection form that shows calculation items from four item entities in a tree and keeps
 * the chosen items in the "itemselectentry" entry grid. beforeBindData builds the tree from a
 * "dataFilter" map passed in by the parent page. The two search boxes filter either the tree or
 * the grid. Operations add or remove grid rows, hand the selection back on save, or reorder one
 * row through a modal move-to dialog whose close callback performs the move. Each event builds a
 * new service around the current view, and the plugin keeps no instance state, so all working data
 * lives in the view's model and controls.
 */
package kd.swc.hsbs.formplugin.web.view.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.cal.calitemtree.service.CalItemTreeAndEntryService;
import kd.swc.hsbp.business.cal.calitemtree.service.CalItemTreeService;
import kd.swc.hsbp.common.constants.CalItemTreeConstants;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 描述: 新增核算项目，树形列表和单据体分录
 *
 */
public class CalItemAddPlugin extends AbstractFormPlugin implements CalItemTreeConstants, SearchEnterListener {

	/**
	 * Entity keys of the item types the tree is built from; every service this plugin creates gets
	 * the same list.
	 */
	private static final List<String> ITEMLIST = Arrays.asList("hsbs_salaryitem", "hsbs_bizitem",
			"hsbs_fetchitem", "hsbs_supportitem");

    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 添加搜索框事件
		Search search = this.getView().getControl("treesearchap");
		// Both search boxes report to search(), which tells them apart by control key.
		search.addEnterListener(this);
		Search searchEntry = this.getView().getControl("columnsearchap");
		searchEntry.addEnterListener(this);
	}

	/**
	 * 搜索树
	 *
	 * @param arg
	 */
	@Override
	public void search(SearchEnterEvent arg) {
		Search search = (Search) arg.getSource();
		TreeView treeView = this.getView().getControl("treeviewap");
		CalItemTreeAndEntryService treeService = new CalItemTreeAndEntryService(treeView, this.getView(), ITEMLIST, "itemselectentry");
		//搜索左侧树
		if (SWCStringUtils.equals("treesearchap", search.getKey())) {
			String searchText = arg.getText();
			List<TreeNode> treeNodes = treeService.searchTree(searchText);
			DynamicObjectCollection selectDataCol = this.getView().getModel().getEntryEntity("itemselectentry");
			// Collects the tree node ids already in the selection grid so that the filtered tree
			// can show them as checked again; duplicate ids collapse into the set.
			Set<String> uniqueCodeSet = selectDataCol.stream().map(selectData -> selectData.getString("treenodeid")).collect(Collectors.toSet());
			treeService.checkSelectedTreeNode(treeNodes, uniqueCodeSet);
		}
		//搜索右侧分录列表
		if (SWCStringUtils.equals("columnsearchap", search.getKey())) {
			String searchText = arg.getText();
			// Only the item number and item name columns are matched against the text.
			treeService.searchEntry(searchText, Arrays.asList("itemnumber", "itemname"));
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 获取父页面传入的过滤条件
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The cast is unchecked, so the parent must supply a map of strings under this key.
		Map<String, String> filterMap = (Map<String, String>) showParameter.getCustomParam("dataFilter");
		TreeView treeView = this.getView().getControl("treeviewap");
		CalItemTreeService treeService = new CalItemTreeService(treeView, this.getView(), ITEMLIST);
		treeService.initTree(filterMap);
	}

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		TreeView treeView = this.getView().getControl("treeviewap");
		CalItemTreeAndEntryService treeService = new CalItemTreeAndEntryService(treeView, this.getView(), ITEMLIST, "itemselectentry");
		String optKey = formOperate.getOperateKey();
		switch (optKey) {
		case "do_moveto":
			this.openMoveToPage(args);
			break;
		case "do_addcolumn":
			// addColumn returns one map per tree node to add, keyed by the tree's field names;
			// each map is renamed here to the grid's column keys, for example "number" becomes
			// "itemnumber" and "uniquecode" becomes "itemunicodeid".
			List<Map<String, Object>> mapList = treeService.addColumn("treenodeid");
			List<Map<String, Object>> addItemList = new ArrayList<Map<String, Object>>(mapList.size());
			mapList.forEach(dataMap -> {
                Map<String, Object> itemEntryMap = new HashMap<>(16);
                itemEntryMap.put("itemcategory", MapUtils.getString(dataMap, "itemcategory"));
                itemEntryMap.put("itemnumber", MapUtils.getString(dataMap, "number"));
                itemEntryMap.put("itemname", MapUtils.getString(dataMap, "name"));
                itemEntryMap.put("itemunicodeid", MapUtils.getLong(dataMap, "uniquecode"));
                itemEntryMap.put("treenodeid", MapUtils.getString(dataMap, "treenodeid"));
                itemEntryMap.put("itemid", MapUtils.getLong(dataMap, "id"));
				// "datatype.id" is read as a single literal key of the map, not as a nested
				// lookup.
				itemEntryMap.put("datatypeid", MapUtils.getLong(dataMap, "datatype.id"));
                addItemList.add(itemEntryMap);
            });
			// All mapped rows are created in one batch call.
			treeService.batchCreateNewEntryRow(addItemList);
			break;
		case "do_removecolumn":
			treeService.removeColumn("treenodeid");
			break;
		case "save":
			// Save hands the selection back through returnData; the operation is not cancelled
			// here.
			treeService.returnData();
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Only the move-to dialog's callback id is handled; any other id is ignored.
		switch (actionId) {
		case "movetoclosed":
			this.moveToClosedEvent(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * 打开移动到页面
	 */
	private void openMoveToPage(BeforeDoOperationEventArgs args) {
		EntryGrid entryGrid = this.getView().getControl("itemselectentry");
		int[] rows = entryGrid.getSelectRows();
		// Cancelling the operation keeps the dialog from opening, so a move always acts on exactly
		// one selected row.
		if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalResultTplAddItemPlugin_2",
					"swc-hsas-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		if (rows.length != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "CalResultTplAddItemPlugin_3",
					"swc-hsas-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsbs_viewitemmoveto");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.setCaption(ResManager.loadKDString("移动到", "CalResultTplAddItemPlugin_5", "swc-hsas-formplugin", new Object[0]));
		// The "movetoclosed" id links the dialog's close to moveToClosedEvent through
		// closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, "movetoclosed"));
		this.getView().showForm(showParameter);
	}

	/**
	 * 移动到窗口关闭事件
	 */
	private void moveToClosedEvent(ClosedCallBackEvent evt) {
		Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
		// Without return data or an "ok" status the dialog counts as cancelled and the grid is
		// left unchanged.
		if (SWCObjectUtils.isEmpty(returnData)) {
			return;
		}
		String clickStatus = MapUtils.getString(returnData, "clickStatus");
		if (!SWCStringUtils.equals("ok", clickStatus)) {
			return;
		}
		EntryGrid entryGrid = this.getView().getControl("itemselectentry");
		// The selection is read again at close time instead of being carried over from when the
		// dialog opened.
		int[] rows = entryGrid.getSelectRows();
		if (rows == null || rows.length == 0) {
			return;
		}
		int oldRow = rows[0];
		// The dialog gives a 1-based row number, which is made 0-based and clamped into the grid:
		// with 5 rows, 9 becomes index 4; a missing key reads as 0, and the resulting -1 clamps to
		// 0.
		int newRow = MapUtils.getIntValue(returnData, "rownumber");
        // 行号需要减一
        newRow = newRow - 1;
        IDataModel model = this.getModel();
        DynamicObjectCollection dataCol = model.getEntryEntity("itemselectentry");
        int size = dataCol.size();
        newRow = newRow > size - 1 ? size - 1 : newRow;
        newRow = newRow < 0 ? 0 : newRow;
        // Moving a row onto its own position changes nothing.
        if (oldRow == newRow) {
            return;
        }
        // The row object is saved before it is deleted so that it can be reinserted. With 5 rows,
        // entering 4 gives index 3: deleting row 1 leaves 4 rows, and inserting at index 3 makes
        // the row the fourth.
        DynamicObject oldObj = dataCol.get(oldRow);
        model.deleteEntryRow("itemselectentry", oldRow);
        model.createNewEntryRow("itemselectentry", newRow, oldObj);
        EntryGrid grid = this.getView().getControl("itemselectentry");
        // Reselects the moved row so that a further move acts on it.
        grid.selectRows(newRow, true);
	}
}
