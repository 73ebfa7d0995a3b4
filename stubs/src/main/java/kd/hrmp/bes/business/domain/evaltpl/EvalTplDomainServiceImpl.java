// Stand-in for the evaluation-service library's the template domain service; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evaltpl;

public class EvalTplDomainServiceImpl {
}
