// Stand-in for the evaluation-service library's the checks of evaluators; the issues that call it add its members.
package kd.hrmp.bes.business.domain.checkservice;

public class EvaluatorValHelper {
}
