/*
 * Adds no behaviour of its own; all handling comes from SWCDataBaseEdit.
 */
package kd.swc.hsbs.formplugin.web.formula;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class FormulaExampleEdit extends SWCDataBaseEdit {}
