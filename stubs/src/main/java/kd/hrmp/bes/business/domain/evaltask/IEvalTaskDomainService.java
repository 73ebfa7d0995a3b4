// Stand-in for the evaluation-service library's task domain service interface; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evaltask;

public interface IEvalTaskDomainService {
}
