/*
 * Edit plugin that adds no behavior beyond what SWCDataBaseEdit provides.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class BizItemCatagoryEdit extends SWCDataBaseEdit {
}
