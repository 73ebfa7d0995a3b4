// Stand-in for a property of an entity type: its name and its field type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;
    private final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
