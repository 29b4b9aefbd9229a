// Replacement for another application's prompt service (hrcs IHRCSService): the prompts of a form's control, read from
// prompt records in the store (entity hrcs_prompt: formid, controlkey, content).
package kd.bos.host.service.hrcs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IHRCSService {
    public static Map<Long, String> queryPromptIdAndContent(String formId, String controlKey, DynamicObject data) {
        Map<Long, String> prompts = new LinkedHashMap<>();
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("controlkey", "=", controlKey));
        for (DynamicObject prompt : Store.query("hrcs_prompt", filter)) {
            prompts.put(prompt.getLong("id"), prompt.getString("content"));
        }
        return prompts;
    }

    /** The prompt contents of a form's control, in the order they are stored. */
    public static List<String> queryPromptContent(String formId, String controlKey, DynamicObject data) {
        return queryPromptForString(formId, controlKey, data);
    }

    /** The prompt texts of a form's control, in the order they are stored. */
    public static List<String> queryPromptForString(String formId, String controlKey, DynamicObject data) {
        return new ArrayList<>(queryPromptIdAndContent(formId, controlKey, data).values());
    }
}
