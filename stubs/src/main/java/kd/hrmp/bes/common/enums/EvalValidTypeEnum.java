// Stand-in for the evaluation-service library's kinds of check in online evaluation; the code is the
// callback id of the confirm a failed check shows.
package kd.hrmp.bes.common.enums;

public enum EvalValidTypeEnum {
    EVAL_TASK_STATUS_ENUM("evaltaskstatus"), EVALUATOR_DEL_ENUM("evaluatordel"),
    EVALUATOR_CON_DEL_ENUM("evaluatorcondel"), OBJ_DEL_ENUM("objdel"), EVALUATOR_CON_OBJ_DEL_ENUM("evaluatorconobjdel"),
    SUBTASK_FINISH_ENUM("subtaskfinish"), CUR_OVER_EVALUATOR_NUM("curoverevaluatornum"),
    QRCODE_FINISH_USE("qrcodefinishuse");

    private final String code;

    EvalValidTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
