// Stand-in for the evaluation-service library's the data of the online evaluation view; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evalonline;

public class EvalOnlineViewDateModelService {
}
