// Stand-in for the evaluation-service library's check of a task's anonymous evaluators: with specific
// evaluators ("10") each content needs accounts, outer evaluators or an evaluator limit.
package kd.hrmp.bes.business.domain.checkservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskAnonymousReviewerCheckHelper {
    private EvalTaskAnonymousReviewerCheckHelper() {
    }

    public static CheckValidateMsg setAnonymousReviewerSaveCheck(DynamicObject task) {
        CheckValidateMsg msg = new CheckValidateMsg();
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            if ("10".equals(content.getString("specificevaluator")) && content.getInt("evaluatornummax") == 0
                    && content.getDynamicObjectCollection("evaluatoranonsubentry").isEmpty()
                    && content.getDynamicObjectCollection("anonoutsidersubentry").isEmpty()) {
                msg.setPass(false);
                msg.getMsgList().add(String.format(ResManager.loadKDString("请为测评内容“%s”设置评价者。",
                        "EvalTaskAnonymousReviewerCheckHelper_0", "hrmp-bes-business"), content.getString("contentname")));
                return msg;
            }
        }
        return msg;
    }
}
