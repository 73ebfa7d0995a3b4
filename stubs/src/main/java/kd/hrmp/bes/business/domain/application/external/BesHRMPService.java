// Stand-in for the evaluation-service library's the service other apps call; the issues that call it add its members.
package kd.hrmp.bes.business.domain.application.external;

public class BesHRMPService {
}
