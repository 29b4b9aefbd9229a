// Replacement for the HR platform's application helper (kd.hr.hbp): the apps of given clouds, read from the
// bos_devportal_bizapp records in the store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRAppServiceHelper {
    /** The ids of the apps whose cloud is one of the given clouds. */
    public static List<String> getAPPByCloudIds(List<String> cloudIds) {
        List<String> appIds = new ArrayList<>();
        for (DynamicObject app : Store.query("bos_devportal_bizapp", new QFilter("bizcloud", "in", cloudIds))) {
            appIds.add(app.getString("id"));
        }
        return appIds;
    }
}
