// Replacement for the sibling module's history base-data summary edit base (kd.swc.hsbp): passes every event through.
package kd.swc.hsbp.formplugin.web;

public class SWCHisBaseDataSummaryEdit extends SWCDataBaseEdit {
}
