// Stand-in for the event when a view creates its new data entity: a plugin may hand in its own.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class BizDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private transient DynamicObject dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = (DynamicObject) dataEntity;
    }
}
