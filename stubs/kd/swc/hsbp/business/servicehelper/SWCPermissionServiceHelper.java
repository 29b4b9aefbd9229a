// Replacement for the sibling module's permission helper (kd.swc.hsbp); a plain stand-in of the platform's permission
// service. Data rules are records of the entity perm_datarule in the store: user, app, entity, permitem and the rule's
// property, cp and value.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {
    /** The data-rule filters of the current user on an entity and permission item; null when no rule applies. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNum, String permItemId) {
        QFilter mine = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        mine.and("app", "=", appId).and("entity", "=", entityNum).and("permitem", "=", permItemId);
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject rule : Store.query("perm_datarule", mine)) {
            filters.add(new QFilter(rule.getString("property"), rule.getString("cp"), rule.get("value")));
        }
        return filters.isEmpty() ? null : filters;
    }
}
