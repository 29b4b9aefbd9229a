/*
 * Pay-roll scheme edit plugin that ties the business app, the related scheme and the
 * trigger-operation entry together. One F7 handler scopes all three lookups: apps to the default
 * collaboration clouds, related schemes to the same app but not this record, and trigger
 * operations to the same app but not ones already in the entry. Changing the app clears the
 * related scheme and the entry, since both depend on it. Adding entry rows needs an app, and
 * saving needs at least one filled trigger row. A helper keeps each row's system-preset flag in
 * step on load, bind and trigger change.
 */
package kd.swc.hsbs.formplugin.web.basedata.cloudcolla;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbs.business.cloudcolla.HSBSCloudCollaHelper;

/**
 * 发薪方案编辑插件
 */
public class PayRollActEdit extends AbstractFormPlugin implements IBillPlugin, BeforeF7SelectListener {

	private static final String BIZAPP = "bizapp";
	private static final String PREPAYROLLACT = "prepayrollact";
	private static final String TRIGGER_COLLA = "triggercolla";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All three controls share this plugin's beforeF7Select, which branches on the property
		// name.
		BasedataEdit bizApp = this.getControl(BIZAPP);
		bizApp.addBeforeF7SelectListener(this);
		BasedataEdit prePayRollAct = this.getControl(PREPAYROLLACT);
		prePayRollAct.addBeforeF7SelectListener(this);
		BasedataEdit triggerColla = this.getControl(TRIGGER_COLLA);
		triggerColla.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterLoadData(EventObject e) {
		// 触发操作初始化IsSysPreset字段值
		HSBSCloudCollaHelper.getInstance().initEntryIsSysPreset(getView(), TRIGGER_COLLA, "istriggercollasyspreset");
		// The helper has just written the preset flags, so the model is marked unchanged; loading
		// alone then does not count as an unsaved edit.
		this.getModel().setDataChanged(false);
		// 若父视图是方案范本，则不能修改
		// When opened from the scheme template form, the modify button is hidden so the scheme
		// cannot be changed.
		String parentEntityId = this.getView().getParentView().getEntityId();
		switch (parentEntityId) {
		case "hsbs_payrollactgtpl":
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_modify" });
			break;
		default:
			break;
		}
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 触发操作设置IsSysPreset字段值
		HSBSCloudCollaHelper.getInstance().initEntryIsSysPreset(this.getView(),TRIGGER_COLLA, "istriggercollasyspreset");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
		case TRIGGER_COLLA:
			// 触发操作设置IsSysPreset字段值
			ChangeData changeData = e.getChangeSet()[0];
			HSBSCloudCollaHelper.getInstance().setEntryIsSysPreset(changeData, this.getView(),"istriggercollasyspreset");
			break;
		case BIZAPP:
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// Both clears happen between beginInit and endInit. The two updateView calls
			// afterwards push the cleared values to the client.
			model.beginInit();
			// 清空关联方案
			this.getModel().getDataEntity().set(PREPAYROLLACT, null);
			// 清空触发操作
			this.getModel().deleteEntryData("entryentity");
			model.endInit();
			this.getView().updateView(PREPAYROLLACT);
			this.getView().updateView("entryentity");
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
		case "newentry": // 触发操作分录新增时
			DynamicObject bizapp = this.getModel().getDataEntity().getDynamicObject(BIZAPP);
			// Adding a row without an app is cancelled with a tip. This matches the trigger F7,
			// which adds no app filter when bizapp is null.
			if (null == bizapp) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择“协作应用”。", "PayRollActEdit_1", "swc-hsbs-formplugin", new Object[0]));
				args.setCancel(true);
			}
			break;
		case "save": // 保存时，不允许协作操作信息为空
			DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
			// Rows with an empty trigger operation are ignored. For example, three blank rows
			// cancel the save, while one filled row among blanks lets it proceed.
			List<DynamicObject> validEntryEntities = entryEntities.stream()
					.filter(entry -> !SWCObjectUtils.isEmpty(entry.getDynamicObject(TRIGGER_COLLA)))
					.collect(Collectors.toList());
			if (CollectionUtils.isEmpty(validEntryEntities)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写“协作操作信息”。", "PayRollActEdit_0", "swc-hsbs-formplugin", new Object[0]));
				args.setCancel(true);
			}
			break;
		}
	}

	/**
	 * 基础资料单选框过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		// The cast requires every F7 opened through this handler to show a list.
		ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
		switch (fieldKey) {
		case BIZAPP:
			// 协作应用仅可选默认协作云下的应用
			List<String> cloudIdList = HSBSCloudCollaHelper.getDefaultCloudIds();
			listShowParameter.setCustomParam("bizcloudids", cloudIdList);
			
			listShowParameter.setCustomParam("focusCloudId", "/U+QDTL900//");
			QFilter filter = new QFilter("bizcloud", "in", cloudIdList);
			listShowParameter.getListFilterParameter().getQFilters().add(filter);
			break;
		case PREPAYROLLACT:
			// 关联发薪方案：仅可选同一协作应用下的其他发薪方案
			// 参数-协作应用=当前单据的协作应用
			DynamicObject bizApp = this.getModel().getDataEntity().getDynamicObject(BIZAPP);
			if (null != bizApp) {
				QFilter filter1 = new QFilter(BIZAPP+".id","=",bizApp.get("id"));
				listShowParameter.getListFilterParameter().getQFilters().add(filter1);
			}
			// 参数-PK≠当前单据的PK值
			Long pkId = this.getModel().getDataEntity().getLong("id");
			// An unsaved record has id 0, so self-exclusion starts only after the first save.
			if (null != pkId && 0 != pkId) {
				QFilter filter2 = new QFilter("id","!=",pkId);
				listShowParameter.getListFilterParameter().getQFilters().add(filter2);
			}
			break;
		case TRIGGER_COLLA:
			DynamicObject bizAppDy = this.getModel().getDataEntity().getDynamicObject(BIZAPP);
			// With no app chosen, the trigger selector opens without the app and duplicate
			// filters.
			if (null == bizAppDy) {
				return;
			}
			// 触发操作仅可选当前协作应用下、且分录中尚未选择的协作操作
			QFilter filter3 = new QFilter("bizapp.id", "=", bizAppDy.get("id"));
			listShowParameter.getListFilterParameter().getQFilters().add(filter3);
			DynamicObjectCollection entryEntities = this.getModel()
					.getEntryEntity("entryentity");
			if (CollectionUtils.isNotEmpty(entryEntities)) {
				// Ids of trigger operations already in the entry are collected, skipping null and
				// 0 (empty cells). For example, rows holding 5, 0 and 7 exclude 5 and 7.
				List<Object> selectedIds = entryEntities.stream()
						.filter(entry -> null != entry.get("triggercolla.id") && 0 != entry.getLong("triggercolla.id"))
						.map(entry -> entry.get("triggercolla.id")).collect(Collectors.toList());
				// The "not in" filter is added only when at least one id was found.
				if (CollectionUtils.isNotEmpty(selectedIds)) {
					QFilter filter4 = new QFilter("id", "not in", selectedIds);
					listShowParameter.getListFilterParameter().getQFilters().add(filter4);
				}
			}
			break;
		default:
			break;
		}
	}
}
