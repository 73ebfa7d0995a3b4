// Stand-in for the evaluation-service library's task statuses, with the codes the plugins store and compare.
package kd.hrmp.bes.common.enums;

public enum EvalTaskStatusEnum {
    ON_HOLD("A"), PENDING_START("B"), IN_PROGRESS("C"), PAUSED("D"), COMPLETED("E");

    private final String code;

    EvalTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The status with the code, or null. */
    public static EvalTaskStatusEnum getEnumByCode(String code) {
        for (EvalTaskStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
