/*
 * Adds nothing of its own; every behaviour comes from SWCHisBaseDataSummaryEdit.
 */
package kd.swc.hsbs.formplugin.web.view;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

public class SalarySlipViewSummaryEdit extends SWCHisBaseDataSummaryEdit {

}
