// Stand-in for the event when a view asks for its entity type: a plugin may hand in a type drawn at run time.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GetEntityTypeEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType originalEntityType;
    private transient DynamicObjectType newEntityType;

    public GetEntityTypeEventArgs(Object source, DynamicObjectType originalEntityType) {
        super(source);
        this.originalEntityType = originalEntityType;
    }

    public DynamicObjectType getOriginalEntityType() {
        return originalEntityType;
    }

    public DynamicObjectType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(DynamicObjectType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
