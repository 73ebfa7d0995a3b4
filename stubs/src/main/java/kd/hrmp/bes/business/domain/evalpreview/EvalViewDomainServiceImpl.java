// Stand-in for the evaluation-service library's the domain service of the evaluation view; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evalpreview;

public class EvalViewDomainServiceImpl {
}
