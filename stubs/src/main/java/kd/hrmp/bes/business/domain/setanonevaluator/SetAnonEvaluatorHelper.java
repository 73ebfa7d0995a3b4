// Stand-in for the evaluation-service library's helper of anonymous evaluators (not the project's class of that name).
package kd.hrmp.bes.business.domain.setanonevaluator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SetAnonEvaluatorHelper {
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private SetAnonEvaluatorHelper() {
    }

    /** Count temporary passwords of the length in letters and digits, none among the existing ones or each other. */
    public static List<String> getPeerCodeList(int length, int count, Set<String> existing) {
        if (length < 1 && count > 0) {
            throw new IllegalArgumentException("a temporary password needs a length");
        }
        Set<String> taken = new HashSet<>(existing);
        List<String> result = new ArrayList<>();
        while (result.size() < count) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < length; i++) {
                code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
            }
            if (taken.add(code.toString())) {
                result.add(code.toString());
            }
        }
        return result;
    }
}
