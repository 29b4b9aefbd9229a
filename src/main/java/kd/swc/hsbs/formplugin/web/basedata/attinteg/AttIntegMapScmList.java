package kd.swc.hsbs.formplugin.web.basedata.attinteg;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 考勤字段同步集成关系-管理工作台列表
 *
 */
public class AttIntegMapScmList extends AbstractListPlugin {

}
