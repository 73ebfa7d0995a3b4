// Stand-in for the platform's form data model: the data entity of a view and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObjectCollection getEntryEntity(String entry);

    Object getValue(String field);

    Object getValue(String field, int row);

    void setValue(String field, Object value);

    void setValue(String field, Object value, int row);

    /** Sets a field of a sub-entry: row `row` of the sub-entry in row `parentRow` of its entry. */
    void setValue(String field, Object value, int row, int parentRow);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    /** Appends one row per value of the setter's fields: the n-th value of each field fills row n. */
    int[] batchCreateNewEntryRow(String entry, TableValueSetter values);

    int insertEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryRow(String entry, int row);

    int getEntryRowCount(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    /** The focused row of the entry, or -1 when it has no rows. */
    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    void updateEntryCache(DynamicObjectCollection rows);

    /** Between beginInit and endInit, values change without property-change events. */
    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void setDataChanged(boolean changed);

    /** Takes the object's values as the new data entity. */
    void createNewData(DynamicObject data);

    DynamicObjectType getDataEntityType();
}
