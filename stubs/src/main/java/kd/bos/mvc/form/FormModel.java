// Stand-in for the platform's data model of a view: it reads and writes the data entity and fires
// beforePropertyChanged / propertyChanged to the view's plugins when a value changes.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

public class FormModel extends AbstractFormDataModel implements kd.bos.mvc.base.BaseModel {
    private final FormView view;
    private DynamicObjectType type;
    private DynamicObject data;
    private boolean initializing;

    FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** A type drawn at run time takes the place of the form's. */
    void setEntityType(DynamicObjectType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** Takes a stored row as the data entity, its values converted to the form's field types. */
    void load(DynamicObject stored) {
        data = new DynamicObject(type);
        copy(stored, data);
    }

    /** Copies the values the target's type has; entry rows become new rows of the entry's row type. */
    private static void copy(DynamicObject from, DynamicObject to) {
        for (java.util.Map.Entry<String, Object> value : from.values().entrySet()) {
            if (to.getDataEntityType().entryType(value.getKey()) != null && value.getValue() instanceof java.util.Collection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(value.getKey());
                for (Object row : (java.util.Collection<?>) value.getValue()) {
                    copy((DynamicObject) row, rows.addNew());
                }
            } else if (to.getDataEntityType().has(value.getKey())) {
                to.set(value.getKey(), value.getValue());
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

    /** The rows of the entry; those of a sub-entry are the ones of its entry's focused row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        for (Map.Entry<String, DynamicObjectType> parent : type.entries().entrySet()) {
            if (parent.getValue().entryType(entry) != null) {
                return getEntryEntity(parent.getKey()).get(view.focusRow(parent.getKey())).getDynamicObjectCollection(entry);
            }
        }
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
        change(holder, field, value, holder == data ? 0 : getEntryEntity(type.entryOf(field)).indexOf(holder));
    }

    @Override
    public void setValue(String field, Object value, int row, int parentRow) {
        for (Map.Entry<String, DynamicObjectType> entry : type.entries().entrySet()) {
            String subEntry = entry.getValue().entryOf(field);
            if (subEntry != null) {
                DynamicObject parent = getEntryEntity(entry.getKey()).get(parentRow);
                change(parent.getDynamicObjectCollection(subEntry).get(row), field, value, row);
                return;
            }
        }
        throw new IllegalArgumentException("no sub-entry holds " + field);
    }

    /** Sets the value on the object that holds the field, with the property-change events. */
    private void change(DynamicObject holder, String field, Object value, int rowIndex) {
        Object oldValue = holder.get(field);
        Object newValue = Values.convert(value, holder.getDataEntityType().fieldType(field));
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        if (initializing) {
            holder.set(field, newValue);
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(property(field),
                new ChangeData[]{new ChangeData(rowIndex, holder, oldValue, newValue)});
        for (IFormPlugin plugin : view.plugins()) {
            plugin.beforePropertyChanged(args);
        }
        holder.set(field, newValue);
        holder.getDataEntityState().setBizChanged(field);
        for (IFormPlugin plugin : view.plugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** The changed property: its name, which is also its text. */
    private static IDataEntityProperty property(String field) {
        return new IDataEntityProperty() {
            @Override
            public String getName() {
                return field;
            }

            @Override
            public String toString() {
                return field;
            }
        };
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

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        int count = 0;
        for (List<Object> one : values.values().values()) {
            count = Math.max(count, one.size());
        }
        int[] rows = batchCreateNewEntryRow(entry, count);
        DynamicObjectCollection entryRows = getEntryEntity(entry);
        for (Map.Entry<String, List<Object>> field : values.values().entrySet()) {
            for (int i = 0; i < field.getValue().size(); i++) {
                entryRows.get(rows[i]).set(field.getKey(), field.getValue().get(i));
            }
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        renumber(rows);
        return at;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entryRows.size()) {
                entryRows.remove(sorted[i]);
            }
        }
        renumber(entryRows);
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryEntity(entry).size();
        return size == 0 ? -1 : Math.min(view.focusRow(entry), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        view.select(entry, new int[]{row});
    }

    /** The model holds the entry rows themselves, so there is no cache to refresh. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /**
     * Always true in this stub, because the data entity exists from construction; the platform's
     * model reports whether data has been loaded yet.
     */
    @Override
    public boolean isDataLoaded() {
        return true;
    }

    /**
     * The argument is ignored in this stub, so nothing records that the data changed; the
     * platform's model keeps this flag.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public void createNewData(DynamicObject newData) {
        load(newData);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }
}
