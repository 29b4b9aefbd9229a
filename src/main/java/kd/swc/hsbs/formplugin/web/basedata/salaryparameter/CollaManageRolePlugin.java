/*
 * After the base class binds data, fills labels labelap3 and labelap4 with localized text
 * explaining the two collaboration control function choices. For each choice, the text says which
 * management organization governs collaboration task arrangement and which generated documents and
 * tasks are hidden.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description： 协作管控职能
 */
public class CollaManageRolePlugin extends SingleParamBasePlugin {
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        this.setText("labelap3", ResManager.loadKDString("“协作管控职能”为“算发薪管理”时，将基于“算发薪管理组织”管控协作任务编排，并隐藏基于“薪酬管理”管控职能生成的薪酬核定单和协作任务 ；" +
            "人员变动发生后，将查询员工行政组织-员工管理关系策略中“算发薪管理”的默认HR管理组织，用于匹配协作任务编排，并生成薪酬核定单或协作任务；", "CollaManageRolePlugin_0","swc-hsbs-formplugin",new Object[0]));
        this.setText("labelap4",ResManager.loadKDString("“协作管控职能”为“薪酬管理”时，将基于“薪酬管理组织”管控协作任务编排，并隐藏基于“算发薪管理”管控职能生成的薪酬核定单和协作任务 ；" +
            "人员变动发生后，将查询员工行政组织-员工管理关系策略中“薪酬管理”的默认HR管理组织，用于匹配协作任务编排，并生成薪酬核定单或协作任务。", "CollaManageRolePlugin_1","swc-hsbs-formplugin",new Object[0]));
    }
}
