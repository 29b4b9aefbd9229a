package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

/**
 * Description：业务数据协同参数
 *
 */
public class BizDataParamPlugin extends SingleParamBasePlugin {

}
