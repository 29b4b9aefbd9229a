// Replacement for the HR collaboration app's message service: API descriptions, kept as the "xmldesc" text of the API
// deploy records (hrcs_apideploy) in the store.
package kd.bos.host.service.hrcs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class IHRCSMsgService {
    private IHRCSMsgService() {
    }

    /** The API description document of an API deploy record; null when there is no such record. */
    public static String getXMLDescById(Long apiId) {
        DynamicObject deploy = Store.load("hrcs_apideploy", apiId);
        return deploy == null ? null : deploy.getString("xmldesc");
    }
}
