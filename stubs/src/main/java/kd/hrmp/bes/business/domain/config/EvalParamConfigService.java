// Stand-in for the evaluation-service library's the service of the evaluation parameter settings; the issues that call it add its members.
package kd.hrmp.bes.business.domain.config;

public class EvalParamConfigService {
}
