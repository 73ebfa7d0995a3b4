// Stand-in for the platform's data model of a base data form, as the copy event hands it on.
package kd.bos.mvc.base;

import kd.bos.entity.datamodel.IDataModel;

public interface BaseModel extends IDataModel {
}
