// Stand-in for the evaluation-service library's start types of a task: "1" starts at the start date, "0" by hand.
package kd.hrmp.bes.common.enums;

public enum EvalTaskStartTypeEnum {
    AUTO("1"), MANUAL("0");

    private final String code;

    EvalTaskStartTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static EvalTaskStartTypeEnum getEnumByCode(String code) {
        for (EvalTaskStartTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
