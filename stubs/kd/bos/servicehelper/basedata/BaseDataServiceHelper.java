// Stand-in for the platform's base-data helper: the records an org may use are those it created and those no org created.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The base-data visibility filter for the org; null when no org is given. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null"));
    }
}
