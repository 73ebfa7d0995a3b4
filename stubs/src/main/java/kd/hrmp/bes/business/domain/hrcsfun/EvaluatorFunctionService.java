// Stand-in for the evaluation-service library's evaluator functions (HR functions of hrcs_function): a
// function's "expression" names the property of the evaluated person's employment (hrpi_depemp, the depempid of
// the object row) that holds its evaluators' employee ids (one id, or ids separated by commas).
package kd.hrmp.bes.business.domain.hrcsfun;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;
import kd.hrmp.bes.business.domain.hrcsfun.bo.GetEvaluatorParam;
import kd.hrmp.bes.business.domain.hrcsfun.bo.GetEvaluatorResult;

public final class EvaluatorFunctionService {
    private EvaluatorFunctionService() {
    }

    /** Runs each function for each evaluated employment of its call, under the call's body. */
    public static GetEvaluatorResult invokeHrcsFunction(List<GetEvaluatorParam> params) {
        GetEvaluatorResult result = new GetEvaluatorResult();
        for (GetEvaluatorParam param : params) {
            String expression = param.getFunctionDO().getString("expression");
            long bodyId = Values.toLong(param.getEvalBodyDO().getPkValue());
            for (Long evalObjId : param.getEvalObjIdList()) {
                DynamicObject depEmp = MemoryStore.current().find("hrpi_depemp", evalObjId);
                Object evaluators = depEmp == null || expression == null || !depEmp.containsProperty(expression)
                        ? null : depEmp.get(expression);
                if (evaluators instanceof DynamicObject) {
                    evaluators = ((DynamicObject) evaluators).getPkValue();
                }
                List<Long> ids = new ArrayList<>();
                for (String id : evaluators == null ? new String[0] : evaluators.toString().split(",")) {
                    if (!id.trim().isEmpty()) {
                        ids.add(Long.valueOf(id.trim()));
                    }
                }
                result.addEvaluatorIds(evalObjId, bodyId, ids);
            }
        }
        result.setSuccess(true);
        return result;
    }
}
