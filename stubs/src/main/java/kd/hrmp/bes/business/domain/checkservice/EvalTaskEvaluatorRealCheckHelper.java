// Stand-in for the evaluation-service library's the checks of a task's real-name evaluators; the issues that call it add its members.
package kd.hrmp.bes.business.domain.checkservice;

public class EvalTaskEvaluatorRealCheckHelper {
}
