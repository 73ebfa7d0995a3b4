// Stand-in for the evaluation-service library's the service of option order; the issues that call it add its members.
package kd.hrmp.bes.business.domain.setindicator;

public class EvalSubOptsSeqService {
}
