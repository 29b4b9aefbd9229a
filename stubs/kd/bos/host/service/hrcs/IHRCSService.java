// Replacement for the HR collaboration app's prompt service: prompts are hrcs_prompt records {entity, field, content}.
package kd.bos.host.service.hrcs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class IHRCSService {
    private IHRCSService() {
    }

    /** The prompt texts set for a field of an entity, in the order they were stored; never null. */
    public static List<String> queryPromptForString(String entity, String field, DynamicObject data) {
        List<String> prompts = new ArrayList<>();
        for (DynamicObject prompt : Store.query("hrcs_prompt", new QFilter("entity", "=", entity), new QFilter("field", "=", field))) {
            prompts.add(prompt.getString("content"));
        }
        return prompts;
    }
}
