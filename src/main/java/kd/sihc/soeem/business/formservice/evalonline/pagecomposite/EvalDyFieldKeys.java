package kd.sihc.soeem.business.formservice.evalonline.pagecomposite;

/**
 * Keys of the fields drawn on an evaluation paper: a prefix by indicator type and the id of the
 * indicator or evaluated object the field answers for.
 */
public final class EvalDyFieldKeys {
    /** Single choice (indicator type A): the chosen option's sequence (optsindicaseq). */
    public static final String SINGLE = "radio_";
    /** Multiple choice (type B): the chosen option ids, comma separated. */
    public static final String MULTIPLE = "check_";
    /** Score (type C). */
    public static final String NUMERIC = "num_";
    /** Text (type D). */
    public static final String TEXT = "text_";
    /** The reason asked for a score beyond the indicator's limits. */
    public static final String REASON = "reason_";

    private EvalDyFieldKeys() {
    }

    public static String prefix(String indicatorType) {
        switch (String.valueOf(indicatorType)) {
            case "A":
                return SINGLE;
            case "B":
                return MULTIPLE;
            case "C":
                return NUMERIC;
            default:
                return TEXT;
        }
    }

    public static boolean isNumericKey(String key) {
        return key != null && key.startsWith(NUMERIC);
    }

    /** The id after the prefix of a drawn key. */
    public static long idOf(String key) {
        return Long.parseLong(key.substring(key.indexOf('_') + 1));
    }
}
