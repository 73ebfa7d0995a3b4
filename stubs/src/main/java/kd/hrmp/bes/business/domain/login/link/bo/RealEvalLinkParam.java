// Stand-in for the evaluation-service library's parameters of a real-name evaluation link.
package kd.hrmp.bes.business.domain.login.link.bo;

import kd.hrmp.bes.common.enums.EvaluatorType;

public class RealEvalLinkParam extends GenEvalLinkParam {
    public void setEvaluatorType(EvaluatorType evaluatorType) {
        put("evaluatorType", evaluatorType);
    }
}
