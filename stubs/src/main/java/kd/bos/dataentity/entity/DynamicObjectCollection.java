// Stand-in for the platform's entry collection: the rows of one entry of a data entity.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** Appends a new, empty row of the entry's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    /** The row type; a collection made without one gets a type that takes any property. */
    public DynamicObjectType getDynamicObjectType() {
        if (rowType == null) {
            rowType = new DynamicObjectType(null, false);
        }
        return rowType;
    }
}
