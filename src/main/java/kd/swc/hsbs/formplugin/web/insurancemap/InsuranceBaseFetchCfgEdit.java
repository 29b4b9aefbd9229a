/*
 * Drives the edit form of a base-fetch config, whose standard fetch item is held twice: as a
 * display name in basefetchitemname and as an ID in basefetchitem. The name is filled from the
 * list picker, from a name lookup when the form is bound, or by typing. On save-like operations
 * the ID is cleared or resolved from the name. Its change records are deleted on save and on
 * close, so change history shows only the name. The accumulator and standard-item F7 pickers are
 * filtered by the form's country, and the accumulator picker also by the create org's data
 * permission.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.insurance.service.SInsurBaseFetchCfgService;
import kd.swc.hsbs.common.enums.HSBSErrorInfoEnum;

/**
 * Description 基数提取规则配置详情界面插件
 *
 */
public class InsuranceBaseFetchCfgEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
	
	private static final Log     log = LogFactory.getLog(InsuranceBaseFetchCfgEdit.class);

	/**
	 * Key of the text field that holds the fetch item name; it is also registered as a click
	 * source, so clicking it opens the item list instead of a plain F7.
	 */
	private static final String BASE_FETCH_ITEM_NAME = "basefetchitemname";
	/**
	 * 累积器
	 */
	private static final String ACCUMULATOR = "accumulator";
	/**
	 * 薪酬标准项目
	 */
	private static final String SALARY_STD_ITEM = "standarditem";

	@Override
	public void registerListener(EventObject eventObject) {
		// Both F7 fields share this plugin's beforeF7Select, which tells them apart by property
		// name.
		this.addClickListeners(new String[]{BASE_FETCH_ITEM_NAME});
		BasedataEdit accumulator = this.getControl(ACCUMULATOR);
		accumulator.addBeforeF7SelectListener(this);
		
		BasedataEdit salaryStdItem = this.getControl(SALARY_STD_ITEM);
		salaryStdItem.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Called again in beforeBindData; addDefaultHint keeps any non-blank content already set,
		// so the second call does not overwrite it.
		this.addDefaultHint();
	}
	
	@Override
	public void beforeBindData(EventObject eventObject) {
		this.addDefaultHint();

		// 新增和编辑状态下才可修改编号
		// 如果入参（历史版本入口进入）定义把“历史版本号”控件设置为不可见
		if (Boolean.TRUE.toString().equals(this.getView().getFormShowParameter().getCustomParam("hideHisversion"))) {
			TextEdit hisversion = this.getControl("hisversion");
			hisversion.setVisible(null, Boolean.FALSE);
		}
		//按钮的状态（新增和编辑）
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		//获取模态标识判断是否为从历史版本进入
		Boolean numberEnabled = (OperationStatus.ADDNEW.equals(operationStatus) || OperationStatus.EDIT.equals(operationStatus))
				&&  !BaseDataHisHelper.isHisList(this.getView());
		// The number is editable only when adding or editing, and not when the form was opened
		// from the history list.
		this.getView().setEnable(numberEnabled, new String[]{ "number" });


		// Runs before binding so the name field shows the stored item's current name.
		this.baseFetchItem();
	}
	/**
	 * 点击事件
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		//点击事件的源控件实例
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		switch (key){
			case BASE_FETCH_ITEM_NAME:
				// Items offered in the list must belong to the form's country and be enabled ("1")
				// and in status "C".
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				Long countryId = dataEntity.getLong("country.id");
				QFilter auditAndEnableFilter = new QFilter("enable", "=", "1");
				auditAndEnableFilter.and("status", "=", "C");
				List<QFilter> qFilters = new ArrayList<>(10);
				qFilters.add(new QFilter("country", "=", countryId));
				qFilters.add(auditAndEnableFilter);
				//添加过滤作用域
				ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters,null);
				FormShowParameter para = ShowFormHelper.createShowListForm("sitbs_basefetchitem",false);
				//设置页面的作用域（过滤规则）
				((ListShowParameter)para).setListFilterParameter(listFilterParameter);
				//设置弹窗的返回值
				para.setCloseCallBack(new CloseCallBack(this, "sitbs_basefetchitem"));
				//在当前页面显示一个菜单对应的页面
				this.getView().showForm(para);
				break;
			default:
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		long countryId = this.getModel().getDataEntity(true).getLong("country.id");
		// Country id 0 is listed with the form's country, so records with country id 0 are offered
		// as well; for country 1001 the filter is country.id in (0, 1001).
		QFilter qFilter = new QFilter("country.id", "in", Arrays.asList(0L, countryId));
		
		if (ACCUMULATOR.equals(beforeF7SelectEvent.getProperty().getName())) {
			long createOrgId = this.getModel().getDataEntity(true).getLong("createorg.id");
			// The accumulator permission filter is built from the create org, so the picker is
			// cancelled with a tip until a create org is chosen.
			if (createOrgId == 0L) {
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(HSBSErrorInfoEnum.BASE_FETCH_CFG_FOR_MUST_INPUT_CREATE_ORG_FIRST.getInfo());
				return;
			}
			
			// The permission filter for hsas_accumulator is ANDed onto the country filter, so both
			// must hold.
			qFilter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", createOrgId));
			beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qFilter));
		} else if (SALARY_STD_ITEM.equals(beforeF7SelectEvent.getProperty().getName())) {
			beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qFilter));
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 获取字段变动详情
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is examined below; an empty change set leaves nothing to
		// compare.
		if (changeSet == null || changeSet.length == 0) {
			return;
		}
		
		IDataEntityProperty property = e.getProperty();
		// 基数提取源变化
		if ("fetchsrc".equals(property.getName())) {
			Object oldValue = changeSet[0].getOldValue();
			Object newValue = changeSet[0].getNewValue();
			// 之前为空时不处理；值有变化时清空其它基数提取页签
			if (oldValue instanceof String 
					&& SWCStringUtils.isNotEmpty((String)oldValue) 
					&& !String.valueOf(oldValue).equals(newValue)) {
				// The first fetch source (previous value null or empty) clears nothing. Later
				// switches reset every other source's field: switching from A to B clears the
				// field keyed A.
				ComboProp comboProp = (ComboProp)property;
				String currFetchSrc = (String)newValue;
				this.resetFetchSrc(comboProp, currFetchSrc);
			}
		} else if (BASE_FETCH_ITEM_NAME.equals(property.getName())) {
			// 提取项目名称被清空时，同时清空提取项目ID
			String newValue = (String)changeSet[0].getNewValue();
			// An emptied name also drops the ID, so a stale ID cannot outlive its name.
			if (SWCStringUtils.isEmpty(newValue)) {
				this.getModel().setValue("basefetchitem", null);
			}
		}
	}
	
	@SuppressWarnings("squid:S3776")
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		// The ID is settled in the same way for each of these five operations before the operation
		// runs.
		switch (operateKey) {
			case "save":
			case "submit":
			case "auditconfirmchange":
			case "confirmchange":
			case "changesave":
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				String baseFetchItemName = dataEntity.getString(BASE_FETCH_ITEM_NAME);
				// With no name the ID is cleared and its change record removed. The method then
				// returns before the isDetail option below is set.
				if (SWCStringUtils.isEmpty(baseFetchItemName)) {
					// 名称为空时清空标准提取项目ID
					dataEntity.set("basefetchitem", null);
					// 去除提交后本字段变更记录（避免无名称情况下变更历史还有提取项目ID变更信息）
					BizChangedHelper.operateBizChangedSet(dataEntity, Collections.singletonList("basefetchitem"), BizChangedHelper.OperateEnum.DELETE);
					return;
				}

				// An ID of 0 means the name was typed rather than picked, so the ID is looked up
				// by exact name. A value counts as found only if it is a Long other than 0.
				if (dataEntity.getLong("basefetchitem") == 0L) {
					Table<String, String, Object> baseFetchItemInfoTable = SInsurBaseFetchCfgService.getBaseFetchItemInfoByName(
							Collections.singletonList(baseFetchItemName));
					Object baseFetchItemIdObj = baseFetchItemInfoTable.get(baseFetchItemName, "id");
					// 校验提取项目存在
					if (baseFetchItemIdObj instanceof Long && !Long.valueOf(0L).equals(baseFetchItemIdObj)) {
						dataEntity.set("basefetchitem", baseFetchItemIdObj);
						
						// 标准提取基数项目已修改，需要更新变更详情
						BizChangedHelper.operateBizChangedSet(dataEntity, Collections.singletonList("basefetchitem"), BizChangedHelper.OperateEnum.DELETE);
					} else {
						// An unknown name cancels the operation, reports the name, and leaves the
						// ID empty.
						args.setCancel(true);
						this.getView().showErrorNotification(HSBSErrorInfoEnum.BASE_FETCH_CFG_FOR_ITEM_NOT_EXISTS.getInfo(baseFetchItemName));
						this.getModel().setValue("basefetchitem", null);
						return;
					}
				}

				OperateOption option = formOperate.getOption();
				// The operation receives isDetail = "true" as an option variable.
				option.setVariableValue("isDetail", Boolean.TRUE.toString());
				
				break;
			default:
				break;
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// 获取通过标准提取字段类型返回的数据
		if("sitbs_basefetchitem".equals(evt.getActionId())){
			// Only the first selected row is used; its name and primary key fill the two fields
			// together.
			ListSelectedRowCollection selRow = (ListSelectedRowCollection)evt.getReturnData();
			if(selRow != null && !selRow.isEmpty()){
				this.getModel().setValue(BASE_FETCH_ITEM_NAME, selRow.get(0).getName());
				this.getModel().setValue("basefetchitem", selRow.get(0).getPrimaryKeyValue());
			}
		}
	}
	
	
	
	/**
	 * 不保留标准提取基数项目ID的变更历史
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The ID's change record is removed again on close, so a picked ID left on the form does
		// not appear as a change.
		BizChangedHelper
				.operateBizChangedSet(this.getModel().getDataEntity(true), Collections.singletonList("basefetchitem"), BizChangedHelper.OperateEnum.DELETE);
	}
	
	/**
	 * 连查标准提取项目，获取从表数据
	 */
	private void baseFetchItem() {
		// 获取标准提取项目ID
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		long baseFetchItemId = dataEntity.getLong("basefetchitem");

		// 标准提取项目ID不存在时，不处理
		if (baseFetchItemId == 0L) {
			// A form without a stored item ID keeps its name as entered.
			return;
		}
		
		// 查询标准提取项目信息
		Map<Long, Map<String, String>> resultMap = SInsurBaseFetchCfgService.getBaseFetchItemInfoByStatus(
				Lists.newArrayList(baseFetchItemId), 1);
		// 存在结果且从表记录不为空时同步名称
		if (resultMap != null && resultMap.get(baseFetchItemId) != null) {
			Map<String, String> fetchItemInfo = resultMap.get(baseFetchItemId);
			if (fetchItemInfo != null && !fetchItemInfo.isEmpty()) {
				// 同步标准提取项目信息
				this.getModel().setValue(BASE_FETCH_ITEM_NAME, fetchItemInfo.get("name"));
			}
		}
		
		// 不留下数据变更标记
		this.getView().getModel().setDataChanged(false);
	}
	
	/**
	 * 切换基数提取维度类型后，重置其它未选择的页签内容<br/>
	 * 如果切换后没有选择维度，则清空所有字段<br/>
	 * 
	 * @param comboProp
	 * @param currFetchSrc
	 */
	private void resetFetchSrc(ComboProp comboProp, String currFetchSrc) {
		// Each combo item's value doubles as the key of a field on the entity; values with no
		// matching property are skipped. With items X, Y, Z and new value Y, X and Z are set to
		// null; with an empty new value all three are.
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		if (comboItems != null) {
			boolean fetchSrcEmpty = SWCStringUtils.isEmpty(currFetchSrc);
			for (ValueMapItem comboItem : comboItems) {
				if (dataEntity.getDataEntityType().getProperties().containsKey(comboItem.getValue())) {
					// 当前为空时清空所有字段
					if (fetchSrcEmpty) {
						this.getModel().setValue(comboItem.getValue(), null);
						continue;
					}
					
					if (!currFetchSrc.equals(comboItem.getValue())) {
						this.getModel().setValue(comboItem.getValue(), null);
					}
				}
			}
		}
	}
	
	private void addDefaultHint() {
		Hint hintAp = this.getControl("hintap");
		// The hint control may be absent from the layout, in which case there is nothing to fill.
		if (hintAp == null) {
			return;
		}
		
		String hintContent = hintAp.getHintContent();
		// A hint that already has non-blank content is left alone.
		if (hintContent != null && hintContent.trim().length() != 0) {
			return;
		}

		// The three notice texts are joined with HTML line breaks so each shows on its own line.
		String contentInfo = HSBSErrorInfoEnum.BASE_FETCH_CFG_FOR_CFG_NOTICE_01.getInfo() + "<br/>"
				+ HSBSErrorInfoEnum.BASE_FETCH_CFG_FOR_CFG_NOTICE_02.getInfo() + "<br/>"
				+ HSBSErrorInfoEnum.BASE_FETCH_CFG_FOR_CFG_NOTICE_03.getInfo();

		hintAp.setHintContent(contentInfo);
	}
}
