// Stand-in for the platform's change state of a data entity: the fields the user changed through the model.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Set<String> bizChanged = new LinkedHashSet<>();

    DataEntityState(DynamicObjectType type) {
        this.type = type;
    }

    /** The field's place among the fields of its type. */
    private int ordinal(String name) {
        return new ArrayList<>(type.fields().keySet()).indexOf(name);
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String name : bizChanged) {
            properties.add(new IDataEntityProperty() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public int getOrdinal() {
                    return ordinal(name);
                }
            });
        }
        return properties;
    }

    public void setBizChanged(String name) {
        bizChanged.add(name);
    }

    public void setBizChanged(int ordinal, boolean changed) {
        String name = ordinal < 0 || ordinal >= type.fields().size() ? null : new ArrayList<>(type.fields().keySet()).get(ordinal);
        if (name != null && changed) {
            bizChanged.add(name);
        } else if (name != null) {
            bizChanged.remove(name);
        }
    }
}
