// Stand-in for the platform's service that runs an operation on data entities: save writes them to the
// store, delete removes them, other operations do nothing of their own; each counts as a success.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objects,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            if ("save".equals(operateKey)) {
                MemoryStore.current().save(entity, object);
            } else if ("delete".equals(operateKey)) {
                MemoryStore.current().delete(entity, new QFilter("id", "=", object.getPkValue()));
            }
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }
}
