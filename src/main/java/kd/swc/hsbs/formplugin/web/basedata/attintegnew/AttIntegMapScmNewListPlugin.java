package kd.swc.hsbs.formplugin.web.basedata.attintegnew;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 考勤集成映射方案列表插件
 */
public class AttIntegMapScmNewListPlugin extends SWCDataBaseList {

}
