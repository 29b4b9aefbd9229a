// Replacement for the sibling module's multi-language text bridge (kd.hr.hbp): a text with its resource key.
package kd.hr.hbp.common.model;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceKey;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceKey, String project) {
        this.text = text;
        this.resourceKey = resourceKey;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceKey, project);
    }
}
