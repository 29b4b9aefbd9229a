/*
 * Reads a business item group's saved style settings and flags groups as audited after a
 * successful audit. Each method builds its own SWCDataServiceHelper bound to hsbs_bizitemgroup, so
 * the two methods share no state.
 */
package kd.swc.hsbs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务项目分组：样式设置的读取，审核成功后的审核标识
 */
public class BizItemGroupServiceHelper {

    private static final String ENTITY = "hsbs_bizitemgroup";

    public BizItemGroupServiceHelper() {
    }

    /**
     * 已保存的样式设置（导入及查看样式、币种填充方式、系统填充币种），分组不存在时返回null
     */
    public DynamicObject getStyleSettingById(Long bizItemGroupId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        return helper.queryOne("id,modeltype,currencyfilltype,sysfillcurrency", bizItemGroupId);
    }

    /**
     * 审核成功的分组标记为已审核
     */
    public void updateSuccessAuditDatas(List<Long> bizItemGroupIds) {
        // A null or empty list returns at once, so neither the in-filter query nor the update
        // runs.
        if (bizItemGroupIds == null || bizItemGroupIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject[] groups = helper.query("id,isaudit", new QFilter[] {new QFilter("id", "in", bizItemGroupIds)});
        for (DynamicObject group : groups) {
            // Only isaudit changes, and it is set to the string "1". The whole loaded array is
            // then saved in one update call.
            group.set("isaudit", "1");
        }
        helper.update(groups);
    }
}
