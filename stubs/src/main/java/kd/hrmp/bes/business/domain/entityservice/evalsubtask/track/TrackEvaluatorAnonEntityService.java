// Stand-in for the evaluation-service library's the data service of anonymous evaluators in tracking; the issues that call it add its members.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

public class TrackEvaluatorAnonEntityService {
}
