// Stand-in for the platform's multi-language text of a log or prompt: the default text, its resource id and project.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge() {
        this(null, null, null);
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /** The text, or null when there is none. */
    public String loadKDString() {
        return description == null ? null : ResManager.loadKDString(description, resourceID, systemType);
    }
}
