// Stand-in for the evaluation-service library's the helper that maps numbers to names; the issues that call it add its members.
package kd.hrmp.bes.common.utils;

public class NumberNameConvertUtils {
}
