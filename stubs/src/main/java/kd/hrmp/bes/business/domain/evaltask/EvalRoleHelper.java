// Stand-in for the evaluation-service library's role helper: the platform's role and permission service that
// would give the task's evaluators their role is not rebuilt, so nothing is assigned.
package kd.hrmp.bes.business.domain.evaltask;

import kd.bos.dataentity.entity.DynamicObject;

public final class EvalRoleHelper {
    private EvalRoleHelper() {
    }

    public static void addEvaluatorToRole(DynamicObject evalTask) {
    }
}
