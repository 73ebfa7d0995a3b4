// Stand-in for the evaluation-service library's the helper that sets the objects of a task; the issues that call it add its members.
package kd.hrmp.bes.business.domain.evalsubtask;

public class EvalTaskSetObHelper {
}
