// Replacement for the sibling module's list plug-in base (kd.swc.hsbp): keeps the current org under "createOrg" in the
// list's page cache.
package kd.swc.hsbp.formplugin.web;

import kd.bos.context.RequestContext;
import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
    }
}
