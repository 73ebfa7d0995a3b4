// Stand-in for a plain (not entry, not reference) property of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, String type) {
        super(name, type);
    }
}
