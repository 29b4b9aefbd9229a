/*
 * Collects the ids of bos_org rows that are enabled, have status C and have fisbankroll set, using
 * one query that reads only the id column.
 */
package kd.swc.hsbs.business.basedata.paysubject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 支付主体业务帮助类
 */
public class PaySubjectHelper {

    private PaySubjectHelper() {
    }

    /**
     * 可作为付款资金组织的组织：已审核、可用且具备资金职能的业务单元
     *
     * @return 组织id列表（可修改）
     */
    public static List<Long> getFiReceiveOrgList() {
        // The three conditions are chained with and, so an organization must meet all of them.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("fisbankroll", "=", Boolean.TRUE));
        // QueryServiceHelper returns plain rows, so each id is copied into a Long list sized to
        // the result.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter[] {filter});
        List<Long> orgIds = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
