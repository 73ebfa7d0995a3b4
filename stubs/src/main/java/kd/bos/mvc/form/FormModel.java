// Stand-in for the platform's data model of a view: it reads and writes the data entity and fires
// beforePropertyChanged / propertyChanged to the view's plugins when a value changes.
package kd.bos.mvc.form;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;

    FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** Takes a stored row as the data entity, its values converted to the form's field types. */
    void load(DynamicObject stored) {
        data = new DynamicObject(type);
        for (java.util.Map.Entry<String, Object> value : stored.values().entrySet()) {
            if (data.getDataEntityType().has(value.getKey())) {
                data.set(value.getKey(), value.getValue());
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    /** The object that holds the field: the data entity, or the row of the field's entry. */
    private DynamicObject holder(String field, int row) {
        String entry = type.entryOf(field);
        if (entry == null) {
            return data;
        }
        return getEntryEntity(entry).get(row < 0 ? view.focusRow(entry) : row);
    }

    @Override
    public Object getValue(String field) {
        return getValue(field, -1);
    }

    @Override
    public Object getValue(String field, int row) {
        return holder(field, row).get(field);
    }

    @Override
    public void setValue(String field, Object value) {
        setValue(field, value, -1);
    }

    @Override
    public void setValue(String field, Object value, int row) {
        DynamicObject holder = holder(field, row);
        Object oldValue = holder.get(field);
        Object newValue = Values.convert(value, holder.getDataEntityType().fieldType(field));
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        int rowIndex = holder == data ? 0 : getEntryEntity(type.entryOf(field)).indexOf(holder);
        PropertyChangedArgs args = new PropertyChangedArgs(() -> field,
                new ChangeData[]{new ChangeData(rowIndex, holder, oldValue, newValue)});
        for (IFormPlugin plugin : view.plugins()) {
            plugin.beforePropertyChanged(args);
        }
        holder.set(field, newValue);
        for (IFormPlugin plugin : view.plugins()) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }
}
