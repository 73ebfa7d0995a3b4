// Stand-in for one error or validation message of an operation result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
