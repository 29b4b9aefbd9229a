// Stand-in for the platform's org-unit service: the org hierarchy per view, from bos_org_structure records in the store
// (view, org, parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /** The superior orgs of an org in a view (e.g. "29"), nearest first; the list can be changed. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        long current = orgId;
        while (true) {
            List<DynamicObject> links = Store.query("bos_org_structure", new QFilter("view", "=", viewNumber),
                    new QFilter("org", "=", current));
            long parent = links.isEmpty() ? 0L : links.get(0).getLong("parent");
            if (parent == 0L || superiors.contains(parent) || parent == orgId) {
                return superiors;
            }
            superiors.add(parent);
            current = parent;
        }
    }
}
