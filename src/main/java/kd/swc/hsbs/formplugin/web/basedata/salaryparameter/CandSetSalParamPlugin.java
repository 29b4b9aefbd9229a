/*
 * Keeps the behavior of the shared single-parameter base class and, after its data binding, fills
 * two labels with localized notes: how candidate salary applications are created by manual push,
 * and that parameter changes apply only to collaborations created afterwards.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description： 候选人定薪参数
 */
public class CandSetSalParamPlugin extends SingleParamBasePlugin {
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        this.setText("labelap5", ResManager.loadKDString("*手工下推3、手工下推生成对应的候选人定薪申请单：【薪酬管理】-【定调薪管理】-【候选人定薪协作】中，选择候选人定薪协作点击【创建申请单】按钮生成候选人定薪申请单。",
            "CandSetSalParamPlugin_0","swc-hsbs-formplugin",new Object[0]));
        this.setText("labelap6", ResManager.loadKDString("（注意：修改参数后，只对修改后生成的候选人定薪协作生效，例如从“确认入职后”修改为“确认入职前”并保存参数，修改前已存在的候选人定薪协作仍会是在确认入职后自动生成候选人定薪申请单。）",
            "CandSetSalParamPlugin_1","swc-hsbs-formplugin",new Object[0]));
    }
}
