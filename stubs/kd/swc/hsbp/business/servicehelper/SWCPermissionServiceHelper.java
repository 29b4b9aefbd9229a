// Replacement for the sibling module's permission helper (kd.swc.hsbp); a plain stand-in of the platform's permission
// service. Data rules are records of the entity perm_datarule in the store: user, app, entity, permitem and the rule's
// property, cp and value. Org permissions are perm_orgperm records: user, app, entity, permitem, and either org (one
// org id) or allorg true. Base data is visible to the org that created it (createorg), as the platform's base-data
// helper has it.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SWCPermissionServiceHelper {
    /** The data-rule filters of the current user on an entity and permission item; null when no rule applies. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNum, String permItemId) {
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject rule : Store.query("perm_datarule", permFilter(RequestContext.get().getCurrUserId(), appId, entityNum, permItemId))) {
            filters.add(new QFilter(rule.getString("property"), rule.getString("cp"), rule.get("value")));
        }
        return filters.isEmpty() ? null : filters;
    }

    /** A user's data rules on a base-data field of an entity (rules whose permitem is the field, as below), all at once. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId) {
        QFilter all = null;
        for (DynamicObject rule : Store.query("perm_datarule", permFilter(userId, appId, entityNum, propKey))) {
            QFilter f = new QFilter(rule.getString("property"), rule.getString("cp"), rule.get("value"));
            all = all == null ? f : all.and(f);
        }
        return all;
    }

    /** The current user's data rules on a base-data field of an entity (rules whose permitem is the field), all at once. */
    public static QFilter getDataRuleForBdProp(String appId, String entityNum, String propKey) {
        return getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, entityNum, propKey, null);
    }

    /** The records of one user's permission item on an entity of an app. */
    private static QFilter permFilter(long userId, String appId, String entityNum, String permItemId) {
        QFilter mine = new QFilter("user", "=", userId);
        mine.and("app", "=", appId).and("entity", "=", entityNum).and("permitem", "=", permItemId);
        return mine;
    }

    /** Whether the current user is a super user: a bos_user record with issuperuser true. */
    public static boolean isSuperUser() {
        DynamicObject user = Store.load("bos_user", RequestContext.get().getCurrUserId());
        return user != null && user.getBoolean("issuperuser");
    }

    /** The orgs in which the current user holds a permission item on an entity. */
    public static HasPermOrgResult getPermOrgs(String viewType, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject perm : Store.query("perm_orgperm", permFilter(RequestContext.get().getCurrUserId(), appId, entityNum, permItemId))) {
            if (perm.getBoolean("allorg")) {
                return permOrgs(true, orgs);
            }
            orgs.add(perm.getLong("org"));
        }
        return permOrgs(false, orgs);
    }

    /** Whether the user holds a permission item on an entity in any org (a perm_orgperm record). */
    public static boolean hasPerm(long userId, String appId, String entityNum, String permItemId) {
        return !Store.query("perm_orgperm", permFilter(userId, appId, entityNum, permItemId)).isEmpty();
    }

    private static HasPermOrgResult permOrgs(boolean all, List<Long> orgs) {
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return all;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }

    /** The base data that an org may use. */
    public static QFilter getBaseDataFilter(String entityNum, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entityNum, orgId);
    }

    /** The base data that any of the orgs may use: those they created and those no org created. */
    public static QFilter getBaseDataFilter(String entityNum, List<Long> orgIds, boolean withOrgs) {
        return new QFilter("createorg", "in", orgIds).or(new QFilter("createorg", "is null"));
    }

    /** The orgs of the target entity's records that the current user may see through a permission item: "org in" the
     *  orgs where the user holds it, or every record with all-org permission. */
    public static QFilter getOrgFilterByOrgPerm(String appId, String entityNum, String permItemId, String targetEntity) {
        HasPermOrgResult orgs = getPermOrgs("15", appId, entityNum, permItemId);
        return orgs.hasAllOrgPerm() ? new QFilter("1", "=", 1) : new QFilter("org", "in", orgs.getHasPermOrgs());
    }

    /** The payroll groups (hsas_payrollgrp) of the orgs where the current user holds a permission item; null with
     *  all-org permission (no restriction). */
    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entityNum, String permItemId) {
        HasPermOrgResult orgs = getPermOrgs("15", appId, entityNum, permItemId);
        if (orgs.hasAllOrgPerm()) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject group : Store.query("hsas_payrollgrp", new QFilter("org", "in", orgs.getHasPermOrgs()))) {
            ids.add(group.getLong("id"));
        }
        return ids;
    }
}
