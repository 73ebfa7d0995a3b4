/*
 * Anonymous evaluator settings of an evaluation task. In anonymous mode every content row of the
 * task carries the same anonymous settings, accounts ("evaluatoranonsubentry") and outer
 * evaluators ("anonoutsidersubentry"). The account and password generation fields accept only
 * letters, and the symbol field only special symbols; an empty value passes. Accounts and temporary
 * passwords are generated from the content's settings, a fixed part followed by random digits, none
 * equal to one already given out.
 */
package kd.sihc.soeem.business.domain.setanonevaluator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class SetAnonEvaluatorHelper {

    private static final Pattern LETTER = Pattern.compile("[A-Za-z]*");

    private static final Pattern SPECIAL_SYMBOL = Pattern.compile("\\p{Punct}*");

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final List<String> ANON_FIELDS = List.of("specificevaluator", "evalmainbody", "evaluatornummax", "anonmode",
            "accountletter", "accountnumdigit", "pwdletter", "pwdspecialsymbol", "pwdnumdigit", "evaluatorscope",
            "setouterevaluator", "nologinsetting", "displayversion", "wordlength");

    /**
     * 新增测评内容时，从已有的第一条测评内容同步匿名评价者信息
     */
    public static void syncAnonEvaluatorInfoToContent(IFormView view, DynamicObject content) {
        DynamicObject source = null;
        for (DynamicObject entry : view.getModel().getEntryEntity("contententryentity")) {
            if (entry != content) {
                source = entry;
                break;
            }
        }
        if (source == null) {
            return;
        }
        for (String field : ANON_FIELDS) {
            content.set(field, source.get(field));
        }
        for (String subEntry : new String[]{"evaluatoranonsubentry", "anonoutsidersubentry"}) {
            DynamicObjectCollection rows = content.getDynamicObjectCollection(subEntry);
            rows.clear();
            for (DynamicObject row : source.getDynamicObjectCollection(subEntry)) {
                DynamicObject copy = rows.addNew();
                HRDynamicObjectUtils.copy(row, copy);
                copy.set("id", ID.genLongId());
            }
        }
    }

    /**
     * 匿名评价时，评价者人数为不同账号数加不同外部评价者数
     */
    public static void setEvalNum(IFormView view) {
        if (!HRStringUtils.equals("2", String.valueOf(view.getModel().getValue("realorcryptonym")))) {
            return;
        }
        Set<String> accounts = new HashSet<>();
        Set<String> outers = new HashSet<>();
        for (DynamicObject entry : view.getModel().getEntryEntity("contententryentity")) {
            entry.getDynamicObjectCollection("evaluatoranonsubentry").forEach(row -> accounts.add(row.getString("accountanon")));
            entry.getDynamicObjectCollection("anonoutsidersubentry").forEach(row -> outers.add(row.getString("evalorouttelanon")));
        }
        view.getModel().setValue("evalnum", accounts.size() + outers.size());
    }

    /**
     * 是否只包含字母
     */
    public static boolean isMatchLetter(String letter) {
        return letter == null || LETTER.matcher(letter).matches();
    }

    /**
     * 是否只包含特殊符号
     */
    public static boolean isSpecialSymbol(String symbol) {
        return symbol == null || SPECIAL_SYMBOL.matcher(symbol).matches();
    }

    /**
     * 生成账号：字母 + 随机数
     */
    public static List<String> getAccountList(String letter, int numDigit, int count, Set<String> existAccount) {
        return generate(letter == null ? "" : letter, numDigit, count, existAccount);
    }

    /**
     * 生成临时密码：字母 + 特殊符号 + 随机数
     */
    public static List<String> getPeerCodeList(String letter, String symbol, int numDigit, int count, Set<String> existPassword) {
        return generate((letter == null ? "" : letter) + (symbol == null ? "" : symbol), numDigit, count, existPassword);
    }

    /** Count values of the prefix and numDigit random digits, new to the existing ones and to each other. */
    private static List<String> generate(String prefix, int numDigit, int count, Set<String> exist) {
        Set<String> taken = new HashSet<>(exist);
        List<String> values = new ArrayList<>(count);
        for (int tries = 0; values.size() < count; tries++) {
            if (tries > 100 * count + 1000) {
                throw new KDBizException(ResManager.loadKDString("随机数位数不足，无法生成更多的账号或密码。",
                        "SetAnonEvaluatorHelper_0", "sihc-soeem-business"));
            }
            StringBuilder value = new StringBuilder(prefix);
            for (int i = 0; i < numDigit; i++) {
                value.append(RANDOM.nextInt(10));
            }
            if (taken.add(value.toString())) {
                values.add(value.toString());
            }
        }
        return values;
    }
}
