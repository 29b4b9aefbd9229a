// Replacement for the HR export event after referenced base data is loaded: the records, listed in their order.
package kd.hr.expt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs {
    private final String entityId;
    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String entityId, DynamicObject[] datas) {
        this.entityId = entityId;
        this.datas = datas;
    }

    public String getEntityId() {
        return entityId;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
