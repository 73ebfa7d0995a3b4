// Stand-in for the evaluation-service library's evaluator type carried by a real-name evaluation link.
package kd.hrmp.bes.common.enums;

public enum EvaluatorType {
    SYSTEM_IN,
    SYSTEM_OUT
}
