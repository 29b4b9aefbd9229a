/*
 * Single-parameter form for tax unit settings: after the base class binds data, it fills the
 * labels labelap3 and labelap4 with localized guidance on linking contract, pay, insurance and tax
 * units to legal entities.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter.sit;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbs.formplugin.web.basedata.salaryparameter.SingleParamBasePlugin;

public class TaxUnitParamBasePlugin  extends SingleParamBasePlugin {

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        setText("labelap3", ResManager.loadKDString("系统建议将劳动合同主体、薪酬支付主体、参保单位、纳税单位都统一基于法律实体构建，这有助于识别法律法规风险。例如，员工的劳动合同主体与参保单位不一致，可能导致无法进行工伤保险理赔。", "TaxUnitParamBasePlugin_3",  "swc-hsbs-formplugin", new Object[0]));
        setText("labelap4", ResManager.loadKDString("若初始上线时未设置关联法律实体，后续需要关联法律实体时需自行开启参数控制，并为系统已有的劳动合同主体、薪酬支付主体、参保单位、纳税单位关联法律实体。", "TaxUnitParamBasePlugin_4",  "swc-hsbs-formplugin", new Object[0]));
    }
}
