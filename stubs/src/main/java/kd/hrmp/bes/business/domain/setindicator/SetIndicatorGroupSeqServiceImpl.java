// Stand-in for the evaluation-service library's the service of indicator group order; the issues that call it add its members.
package kd.hrmp.bes.business.domain.setindicator;

public class SetIndicatorGroupSeqServiceImpl {
}
