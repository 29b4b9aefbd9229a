// Replacement for the HR import event after referenced base data is found: the records, matched in their order.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs {
    private final String entityId;
    private final String fieldId;
    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String entityId, String fieldId, DynamicObject[] datas) {
        this.entityId = entityId;
        this.fieldId = fieldId;
        this.datas = datas;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
