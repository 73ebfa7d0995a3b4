// Stand-in for the evaluation-service library's sources of a sub-task's evaluator, with the codes the sub-tasks
// store ("10" an inner person and "11" an outer one, as the adjust dialog reads them; the others this stand-in's).
package kd.hrmp.bes.common.enums;

public enum EvalDataSourceEnum {
    ENTERPRISE_PERSON("10"), OUTSIDE_PERSON("11"), SYSTEM_USER("12"), ACCOUNT_ANON("20"), NUMBER_ANON("21");

    private final String code;

    EvalDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
