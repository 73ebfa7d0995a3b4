// Stand-in for the platform's operation result: success, the ids it handled, its message and errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts as success, with empty id and error lists whose getters return the lists themselves.
 */
public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
