// Stand-in for the evaluation-service library's the sub-task domain service; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evalsubtask;

public class EvalSubTaskDomainServiceImpl {
}
