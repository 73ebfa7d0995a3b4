// Stand-in for the evaluation-service library's checks of an evaluator on the evaluation page.
package kd.hrmp.bes.business.domain.evaltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.LoginParamDTO;

public interface EvalOnlineValidService {
    /** Why the evaluator may no longer evaluate the content, or an empty text. */
    String validEvaluatorDel(Long evalTaskId, Long evalContentId, LoginParamDTO loginParam, DynamicObject evalTask, String evaluatorEnum);
}
