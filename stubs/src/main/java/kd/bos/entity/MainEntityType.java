// Stand-in for the platform's entity type of a form: the fields its definition gives.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(DynamicObjectType type) {
        super(type.getName(), false);
        type.fields().forEach(this::addField);
        type.entries().forEach(this::addEntry);
    }

    /** The field of the type as a property, or null. */
    public DynamicProperty getProperty(String name) {
        return fieldType(name) == null ? null : new DynamicSimpleProperty(name, fieldType(name));
    }
}
