/*
 * Import plugin for pay-subject business data. It puts PaySubjectImportHrValidatorHandler in the
 * fill-in-legal validator slot. It turns off model-view selection on the import start page. When
 * the paying fund organization reference is looked up, it limits the choice to the organizations
 * that PaySubjectHelper returns. The framework calls each hook through its HRImportPlugin
 * callbacks, and most of them first run the interface's default behavior.
 */
package kd.swc.hsbs.formplugin.web.basedata.paysubject;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.hsbs.business.basedata.paysubject.PaySubjectHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 薪酬主体业务档案引入插件
 */
public class PaySubjectImportHrEdit extends SWCDataBaseList implements HRImportPlugin {

    //导入开始前触发，初始化校验器，设置业务校验器为扩展校验器
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        // The handler put in this slot checks the imported rows against their stored pay-subject
        // records and against the cash-integration rules for the payment-organization entries.
        args.setValidator(
            ValidatorEnum.FILL_IN_LEGAL_VALIDATOR,
            new PaySubjectImportHrValidatorHandler());
    }

    //导入校检后事件
    @Override
    public void afterValidate(AfterValidateEventArgs args) {
        HRImportPlugin.super.afterValidate(args);
    }

    //引入起始页加载后事件
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        // The start page then gives no choice of model view, so the import runs without one being
        // chosen.
        args.setEnableSelectModelView(false);
    }

    //基础资料参照框查询前事件
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HRImportPlugin.super.beforeQueryRefBd(args);
        String entityId = args.getEntityId();
        if(SWCStringUtils.equals("hsbs_paysubject",entityId)){
            String fieldId = args.getFieldId();
            if(SWCStringUtils.equals("agentpayorg",fieldId)){//付款资金组织字段
                // The lookup is narrowed only for the agentpayorg field of hsbs_paysubject. All
                // other entity and field pairs keep the filters that arrived with the event.
                QFilter[] qfilters = args.getFilters();
                List<Long> fiOrgList = PaySubjectHelper.getFiReceiveOrgList();
                // A null list leaves the filters as they were, and they are still written back. A
                // non-null list, even an empty one, is appended as an "id in" filter. For example,
                // the filters [A] and the list [1, 2] become [A, id in (1, 2)].
                if (fiOrgList != null) {
                    QFilter qFilter = new QFilter("id", "in", fiOrgList);
                    qfilters = ArrayUtils.addAll(qfilters, qFilter);
                }
                args.setFilters(qfilters);
            }
        }
    }
}
