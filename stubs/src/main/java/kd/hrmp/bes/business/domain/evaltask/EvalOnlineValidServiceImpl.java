// Stand-in for the evaluation-service library's the checks of online evaluation; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evaltask;

public class EvalOnlineValidServiceImpl {
}
