// Stand-in for the evaluation-service library's number helper.
package kd.hrmp.bes.common.utils;

public final class NumUtil {
    private NumUtil() {
    }

    /** An evaluator number: three digits at least, so that numbers sort as text. */
    public static String formatNumber(int number) {
        return String.format("%03d", number);
    }
}
