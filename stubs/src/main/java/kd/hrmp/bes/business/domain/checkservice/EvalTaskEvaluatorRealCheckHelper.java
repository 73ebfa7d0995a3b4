// Stand-in for the evaluation-service library's checks of a task's real-name evaluators: every relation of a
// content needs an evaluator, outer evaluators need a name and a phone, and nobody evaluates themself.
package kd.hrmp.bes.business.domain.checkservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskEvaluatorRealCheckHelper {
    private EvalTaskEvaluatorRealCheckHelper() {
    }

    private static CheckValidateMsg fail(String message, String key, DynamicObject content) {
        CheckValidateMsg msg = new CheckValidateMsg();
        msg.setPass(false);
        msg.getMsgList().add(String.format(ResManager.loadKDString(message, key, "hrmp-bes-business"), content.getString("contentname")));
        return msg;
    }

    /** Every relation row of every content has inner evaluators, or the content has outer ones. */
    public static CheckValidateMsg evaluatorSaveCheck(DynamicObject task) {
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            boolean hasOuter = !content.getDynamicObjectCollection("realoutsidersubentry").isEmpty();
            for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
                if (!hasOuter && relation.getDynamicObjectCollection("inevaluator").isEmpty()) {
                    return fail("测评内容“%s”存在未设置评价者的评价关系。", "EvalTaskEvaluatorRealCheckHelper_0", content);
                }
            }
            if (!hasOuter && content.getDynamicObjectCollection("evaluatorrealsubentry").isEmpty()) {
                return fail("请为测评内容“%s”设置评价者。", "EvalTaskEvaluatorRealCheckHelper_1", content);
            }
        }
        return new CheckValidateMsg();
    }

    public static CheckValidateMsg outEvaluatorSaveValid(DynamicObject task) {
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            for (DynamicObject outer : content.getDynamicObjectCollection("realoutsidersubentry")) {
                if (outer.getString("evaloroutname") == null || outer.getString("evaloroutname").isEmpty()
                        || outer.getString("evalorouttel") == null || outer.getString("evalorouttel").isEmpty()) {
                    return fail("测评内容“%s”的外部评价者须填写姓名和手机号码。", "EvalTaskEvaluatorRealCheckHelper_2", content);
                }
            }
        }
        return new CheckValidateMsg();
    }

    /** An evaluated person is not among the inner evaluators of their own relation. */
    public static CheckValidateMsg specificEvaluatorValid(DynamicObject task) {
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
                for (DynamicObject evaluator : relation.getDynamicObjectCollection("inevaluator")) {
                    if (evaluator.getLong("fbasedataid.id") == relation.getLong("evaledobj")) {
                        return fail("测评内容“%s”中被评价对象不能评价自己。", "EvalTaskEvaluatorRealCheckHelper_3", content);
                    }
                }
            }
        }
        return new CheckValidateMsg();
    }
}
