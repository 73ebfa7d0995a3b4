// Stand-in for the evaluation-service library's sub-task statuses (taskstatus: A to evaluate, B evaluating,
// C evaluated, D waived); the plugins name only the first.
package kd.hrmp.bes.common.enums;

public enum EvalSubTaskStatusEnum {
    UN_EVALUATE("A");

    private final String code;

    EvalSubTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
