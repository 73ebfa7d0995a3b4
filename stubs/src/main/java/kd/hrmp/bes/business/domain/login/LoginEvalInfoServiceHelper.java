// Stand-in for the evaluation-service library's the checks at an evaluator's login; the issues that call it add its members.
package kd.hrmp.bes.business.domain.login;

public class LoginEvalInfoServiceHelper {
}
