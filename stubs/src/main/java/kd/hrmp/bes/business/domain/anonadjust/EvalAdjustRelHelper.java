// Stand-in for the evaluation-service library's helper of the relation adjustment.
package kd.hrmp.bes.business.domain.anonadjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

public final class EvalAdjustRelHelper {
    private EvalAdjustRelHelper() {
    }

    /** The kind of a content's evaluators: anonmode "10" gives accounts, evalmainbody "10" main bodies. */
    public static EvaluatorTypeEnum getEvaluatorTypeEnum(DynamicObject content) {
        boolean account = "10".equals(content.getString("anonmode"));
        if ("10".equals(content.getString("evalmainbody"))) {
            return account ? EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY : EvaluatorTypeEnum.ANON_MAIN_BODY;
        }
        return account ? EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY : EvaluatorTypeEnum.ANON_NO_MAIN_BODY;
    }
}
