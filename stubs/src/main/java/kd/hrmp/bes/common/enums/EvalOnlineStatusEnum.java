// Stand-in for the evaluation-service library's statuses of a content or object in online evaluation.
package kd.hrmp.bes.common.enums;

public enum EvalOnlineStatusEnum {
    TOEVAL("A"), COMPLE("B"), EVALED("C"), WAIVER("D");

    private final String code;

    EvalOnlineStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
