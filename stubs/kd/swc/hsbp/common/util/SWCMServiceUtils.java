// Replacement for the sibling module's call of another application's service by name. Served: the prompt service
// (hrcs/IHRCSService.queryPromptIdAndContent), answered from prompt records (entity hrcs_prompt: formid, controlkey,
// content) in the store.
package kd.swc.hsbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SWCMServiceUtils {
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        if ("hrcs".equals(appId) && "IHRCSService".equals(serviceName) && "queryPromptIdAndContent".equals(methodName)) {
            Map<Long, String> prompts = new LinkedHashMap<>();
            QFilter filter = new QFilter("formid", "=", args[0]).and(new QFilter("controlkey", "=", args[1]));
            for (DynamicObject prompt : Store.query("hrcs_prompt", filter)) {
                prompts.put(prompt.getLong("id"), prompt.getString("content"));
            }
            return prompts;
        }
        throw new UnsupportedOperationException("service " + appId + "/" + serviceName + "." + methodName + " is not served");
    }
}
