// Stand-in for the platform's base-data service, as a form model hands it out.
package kd.bos.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public interface IBaseDataService {
    default QFilter getBaseDataFilter(String entityNumber, long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
    }
}
