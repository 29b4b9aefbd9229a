// Replacement for the sibling module's bill edit-form plug-in base (kd.swc.hsbp): passes every event through.
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCCoreBaseBillEdit extends AbstractFormPlugin {
}
