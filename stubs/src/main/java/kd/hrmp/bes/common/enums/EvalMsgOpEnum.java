// Stand-in for the evaluation-service library's kinds of task message.
package kd.hrmp.bes.common.enums;

public enum EvalMsgOpEnum {
    BEGIN, SUSPEND, URGING, RETURN
}
