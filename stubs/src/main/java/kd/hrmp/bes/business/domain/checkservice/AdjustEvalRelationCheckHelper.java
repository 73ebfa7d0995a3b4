// Stand-in for the evaluation-service library's checks of adjusted relations: the outer evaluators of the
// task on the view need a name and a phone.
package kd.hrmp.bes.business.domain.checkservice;

import kd.bos.form.IFormView;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public final class AdjustEvalRelationCheckHelper {
    private AdjustEvalRelationCheckHelper() {
    }

    public static CheckValidateMsg evaluatorSaveCheck(IFormView view) {
        return EvalTaskEvaluatorRealCheckHelper.outEvaluatorSaveValid(view.getModel().getDataEntity(true));
    }
}
