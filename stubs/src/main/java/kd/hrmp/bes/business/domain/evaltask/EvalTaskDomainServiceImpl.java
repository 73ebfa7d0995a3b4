// Stand-in for the evaluation-service library's the task domain service; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evaltask;

public class EvalTaskDomainServiceImpl implements IEvalTaskDomainService {
}
