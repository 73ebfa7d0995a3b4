// Stand-in for the platform's base of form data models.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
    public DynamicObjectCollection getEntityEntity(String entry) {
        return getEntryEntity(entry);
    }
}
