// Stand-in for one error or validation message of an operation result, on the row it is about.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private String message;
    private final Object pkValue;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
