/*
 * Dialog for choosing a target salary-item group. After new data is created it fills "entryentity"
 * from the opener's custom parameter, a list of maps with groupName, groupDisplayName,
 * salaryItemType and seq. The "close_confirm" operation is cancelled with a tip when no row is
 * selected. After it runs, the first selected row is packed into a SalaryItemGroupObject and
 * returned to the parent together with the opener's "fromParentSeq" value.
 */
package kd.swc.hsbs.formplugin.web.view;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbs.common.vo.SalaryItemGroupObject;

public class SalarySlipViewMoveGroupPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY="entryentity";

    @Override
    public void initialize() {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        FormShowParameter param= getView().getFormShowParameter();
        // The opener must pass this parameter as a list; each element is read as a Map in
        // setEntryValueBySalaryItemType, and a missing list fails at coll.size().
        List<Object> entryEntitycoll = (List<Object>)param.getCustomParam(ENTRYENTITY);
        setEntryValueBySalaryItemType(entryEntitycoll);
    }

    private void setEntryValueBySalaryItemType(List<Object> coll) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are deleted first, so the grid holds only the groups passed in.
        model.deleteEntryData(ENTRYENTITY);
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // Field order must match each addRow call: group name, display name, salary item type id,
        // then the group's seq stored in parentSeq.
        setter.addField("groupname");
        setter.addField("groupdisplayname");
        setter.addField("salaryitemtype");
        setter.addField("parentSeq");
        for (int i=0;i<coll.size();i++){
            Map<String,Object> map= (Map<String, Object>) coll.get(i);
            // The type id goes through toString, so a numeric or string value both become a Long;
            // a missing salaryItemType key fails here.
            Long salaryItemTypeId= Long.valueOf(map.get("salaryItemType").toString() );
            Object groupNameObj=map.get("groupName");
            Object groupDisplayName=map.get("groupDisplayName");
            Object seq=map.get("seq");
            setter.addRow(groupNameObj,groupDisplayName,salaryItemTypeId,seq);
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, setter);
        getView().updateView(ENTRYENTITY);
        model.endInit();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("close_confirm".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            // Checking in beforeDoOperation lets the operation be cancelled with a tip before it
            // runs.
            if (selectedRows == null || selectedRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有选中行","SalarySlipViewMoveGroupPlugin_0",
                                "swc-hsbs-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("close_confirm".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            // Selection is checked again here, and with no selected row nothing is returned to the
            // parent.
            if (selectedRows == null || selectedRows.length == 0) {
                return;
            }
            SalaryItemGroupObject groupObject = new SalaryItemGroupObject();
            // Only the first selected row is used, even if several are selected.
            DynamicObject dynamicObject = this.getModel().getEntryEntity(ENTRYENTITY).get(selectedRows[0]);
            // parentSeq holds the seq passed in by the opener, so the returned group carries the
            // same seq it arrived with.
            groupObject.setSeq(dynamicObject.getInt("parentSeq"));
            groupObject.setGroupName(dynamicObject.getString("groupname"));
            groupObject.setGroupDisplayName(dynamicObject.getString("groupdisplayname"));
            DynamicObject struinstagDyObj = dynamicObject.getDynamicObject("struinstag");
            // When struinstag or salaryitemtype is empty, the matching setter is not called.
            if(struinstagDyObj!=null) {
            		groupObject.setStruinstag(struinstagDyObj.getLong("id"));
            }
            DynamicObject salaryItemTypeDyObj=dynamicObject.getDynamicObject("salaryitemtype");
            if(salaryItemTypeDyObj!=null) {
              groupObject.setSalaryItemType(salaryItemTypeDyObj.getLong("id"));
            }
            Map<String,Object> returnData=new HashMap<>();
            returnData.put("selectedObj",groupObject);
            // fromParentSeq is copied unchanged from this dialog's own custom parameters and
            // returned alongside the selected group.
            returnData.put("fromParentSeq",this.getView().getFormShowParameter().getCustomParam("fromParentSeq"));
            getView().returnDataToParent(returnData);
        }
    }
}
