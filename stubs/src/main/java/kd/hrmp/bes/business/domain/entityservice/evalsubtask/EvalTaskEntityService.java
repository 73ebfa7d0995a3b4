// Stand-in for the evaluation-service library's the data service of tasks; the issues that call it add its members.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

public class EvalTaskEntityService {
}
