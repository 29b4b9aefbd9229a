package kd.swc.hsbs.formplugin.web.basedata;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

/**
 * 单表-基础资料编辑页
 *
 */
public class HisBaseDataSummaryEdit extends SWCHisBaseDataSummaryEdit {

}
