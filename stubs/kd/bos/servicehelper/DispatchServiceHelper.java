// Stand-in for the platform's call of another application's service by name; replaces the attendance application's
// integration service (wtc/wtis ISalaryIntegrationService), which reads attendance items (wtbd_attitem) and periods
// (wtbd_attperiod) from the store with the filters and window that the caller passes.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    private static final String ATT_ITEM = "wtbd_attitem";
    private static final String ATT_PERIOD = "wtbd_attperiod";

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        String service = cloudId + "/" + appId + "/" + serviceName;
        if (!"wtc/wtis/ISalaryIntegrationService".equals(service)) {
            throw new UnsupportedOperationException("no service " + service);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> param = (Map<String, Object>) paras[0];
        switch (methodName) {
            case "getAttitem":
                return page(ATT_ITEM, param);
            case "getAttitemCount":
                return Store.query(ATT_ITEM, (QFilter[]) param.get("filters")).size();
            case "getAttperiod":
                return page(ATT_PERIOD, param);
            case "getAttperiodCount":
                return Store.query(ATT_PERIOD, (QFilter[]) param.get("filters")).size();
            default:
                throw new UnsupportedOperationException("no method " + service + "." + methodName);
        }
    }

    /** The records passing the filters, from row "start", at most "end" of them. */
    private static DynamicObject[] page(String entity, Map<String, Object> param) {
        List<DynamicObject> rows = Store.query(entity, (QFilter[]) param.get("filters"));
        int start = Math.min(((Number) param.get("start")).intValue(), rows.size());
        int end = Math.min(start + ((Number) param.get("end")).intValue(), rows.size());
        return rows.subList(start, end).toArray(new DynamicObject[0]);
    }
}
