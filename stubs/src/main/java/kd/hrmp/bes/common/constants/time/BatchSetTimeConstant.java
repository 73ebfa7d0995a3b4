// Stand-in for the evaluation-service library's constants of the batch deadline dialogs (no member is used).
package kd.hrmp.bes.common.constants.time;

public interface BatchSetTimeConstant {
}
