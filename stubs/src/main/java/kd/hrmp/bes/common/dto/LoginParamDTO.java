// Stand-in for the evaluation-service library's login of an evaluator to online evaluation: the task,
// the content and who evaluates.
package kd.hrmp.bes.common.dto;

import java.io.Serializable;

public class LoginParamDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long evalTaskId;
    private Long evalContentId;
    private Long evaluatorId;
    private String evaluatorType;

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public Long getEvalContentId() {
        return evalContentId;
    }

    public void setEvalContentId(Long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public Long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(Long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    @Override
    public String toString() {
        return "LoginParamDTO{evalTaskId=" + evalTaskId + ", evalContentId=" + evalContentId + ", evaluatorId="
                + evaluatorId + ", evaluatorType=" + evaluatorType + "}";
    }
}
