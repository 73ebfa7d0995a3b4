// Stand-in for the platform's form data model: the data entity of a view and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObjectCollection getEntryEntity(String entry);

    Object getValue(String field);

    Object getValue(String field, int row);

    void setValue(String field, Object value);

    void setValue(String field, Object value, int row);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);
}
