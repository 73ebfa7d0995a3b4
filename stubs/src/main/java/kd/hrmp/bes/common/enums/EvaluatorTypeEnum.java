// Stand-in for the evaluation-service library's kinds of anonymous evaluators: with or without accounts, with or without main bodies.
package kd.hrmp.bes.common.enums;

public enum EvaluatorTypeEnum {
    ANON_ACCOUNT_MAIN_BODY, ANON_ACCOUNT_NO_MAIN_BODY, ANON_MAIN_BODY, ANON_NO_MAIN_BODY
}
