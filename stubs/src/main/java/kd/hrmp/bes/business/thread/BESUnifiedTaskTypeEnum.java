// Stand-in for the evaluation-service library's names of its thread pools.
package kd.hrmp.bes.business.thread;

public enum BESUnifiedTaskTypeEnum {
    SOEEM_ADJUSTEVALRELATIONPLUGIN_POOL
}
