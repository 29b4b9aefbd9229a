package kd.swc.hsbs.formplugin.web.view;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工资条汇总表-查看汇总表插件
 */
public class SalarySlipViewSummaryPlugin extends AbstractFormPlugin {

}
