/*
 * Anonymous evaluator settings of an evaluation task. In anonymous mode every content row of the
 * task carries the same anonymous settings, accounts ("evaluatoranonsubentry") and outer
 * evaluators ("anonoutsidersubentry"). The account and password generation fields accept only
 * letters, and the symbol field only special symbols; an empty value passes. Accounts and temporary
 * passwords are generated from the content's settings, a fixed part followed by random digits, none
 * equal to one already given out. The anonymous evaluator page (its grids "entryentity" and
 * "outerentryentity") keeps the content rows of its parent in step; a temporary password there is
 * wordlength letters and digits (display version "1"), else the password letters and symbols and
 * pwdnumdigit random digits.
 */
package kd.sihc.soeem.business.domain.setanonevaluator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class SetAnonEvaluatorHelper {

    /**
     * The * quantifier lets an empty string match. Example: "ab" passes, "ab1" fails.
     */
    private static final Pattern LETTER = Pattern.compile("[A-Za-z]*");

    /**
     * \p{Punct} covers ASCII punctuation only. Example: "#!" passes, "#a" fails, and an empty
     * string passes.
     */
    private static final Pattern SPECIAL_SYMBOL = Pattern.compile("\\p{Punct}*");

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * These settings are copied from a content row to the page and from the page to every content
     * row. They must be field names present on both.
     */
    private static final List<String> ANON_FIELDS = List.of("specificevaluator", "evalmainbody", "evaluatornummax", "anonmode",
            "accountletter", "accountnumdigit", "pwdletter", "pwdspecialsymbol", "pwdnumdigit", "evaluatorscope",
            "setouterevaluator", "nologinsetting", "displayversion", "wordlength");

    /**
     * These are copied from each evaluation body onto each account row that belongs to it.
     */
    private static final List<String> BODY_FIELDS = List.of("evalbodynameanon", "evalbodyweightanon", "participantnumber", "descriptionanon");

    /**
     * 新增测评内容时，从已有的第一条测评内容同步匿名评价者信息
     */
    public static void syncAnonEvaluatorInfoToContent(IFormView view, DynamicObject content) {
        // The first content row other than the new one is the source. The comparison is by
        // identity, so the new row is skipped even when it is not the last.
        DynamicObject source = null;
        for (DynamicObject entry : view.getModel().getEntryEntity("contententryentity")) {
            if (entry != content) {
                source = entry;
                break;
            }
        }
        // With no other content row, the new content keeps its own values.
        if (source == null) {
            return;
        }
        for (String field : ANON_FIELDS) {
            content.set(field, source.get(field));
        }
        for (String subEntry : new String[]{"evaluatoranonsubentry", "anonoutsidersubentry"}) {
            copyRows(source.getDynamicObjectCollection(subEntry), content.getDynamicObjectCollection(subEntry));
        }
    }

    /** The rows copied under new ids in place of the target's rows. */
    private static void copyRows(DynamicObjectCollection from, DynamicObjectCollection to) {
        // Clearing first makes the target end up with exactly the source rows.
        to.clear();
        for (DynamicObject row : from) {
            DynamicObject copy = to.addNew();
            HRDynamicObjectUtils.copy(row, copy);
            // A fresh id keeps the copied rows from sharing ids with their source rows.
            copy.set("id", ID.genLongId());
        }
    }

    /**
     * 用测评内容初始化匿名评价者页面：设置（空值保留页面默认值）、账号和外部评价者
     */
    public static void initializeData(DynamicObject content, IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        for (String field : ANON_FIELDS) {
            Object value = content.get(field);
            // Null or empty-string settings are skipped, so the page's default stays.
            if (value != null && !"".equals(value)) {
                data.set(field, value);
            }
        }
        copyRows(content.getDynamicObjectCollection("evaluatoranonsubentry"), view.getModel().getEntryEntity("entryentity"));
        copyRows(content.getDynamicObjectCollection("anonoutsidersubentry"), view.getModel().getEntryEntity("outerentryentity"));
    }

    /** The content rows of the page's parent, or none. */
    private static List<DynamicObject> contents(IFormView view) {
        // A page opened without a parent syncs nothing.
        return view.getParentView() == null ? List.of() : view.getParentView().getModel().getEntryEntity("contententryentity");
    }

    /**
     * 匿名设置字段同步到每条测评内容
     */
    public static void syncAnonEvaluatorToContentEntity(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        // Every content row gets the same value, which keeps them identical in anonymous mode.
        contents(view).forEach(content -> content.set(field, value));
    }

    /**
     * 外部评价者字段变更同步到每条测评内容的同一行
     */
    public static void syncOuterEvaluatorInfoToParent(IFormView view, String field, ChangeData change) {
        for (DynamicObject content : contents(view)) {
            DynamicObjectCollection rows = content.getDynamicObjectCollection("anonoutsidersubentry");
            // Contents with fewer outer rows than the changed row index are skipped. Example: a
            // change at row 3 skips a content that has only 2 outer rows.
            if (change.getRowIndex() < rows.size()) {
                rows.get(change.getRowIndex()).set(field, change.getNewValue());
            }
        }
    }

    /**
     * 清空每条测评内容的子分录
     */
    public static void syncDeleteSubEntryToParent(IFormView view, String subEntry) {
        // The whole sub-entry is cleared, not only the deleted rows.
        contents(view).forEach(content -> content.getDynamicObjectCollection(subEntry).clear());
    }

    /** The page's grid copied into the sub-entry of every content row. */
    private static void syncRows(IFormView view, String entry, String subEntry) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        // Each content row gets its own copy of the grid, with new row ids.
        contents(view).forEach(content -> copyRows(rows, content.getDynamicObjectCollection(subEntry)));
    }

    public static void syncEvaluatorSubEntryToParent(IFormView view) {
        syncRows(view, "entryentity", "evaluatoranonsubentry");
    }

    public static void synAddOuterEvaluatorEntryToParent(IFormView view) {
        syncRows(view, "outerentryentity", "anonoutsidersubentry");
    }

    public static void syncDeleteEvaluatorEntryToParent(IFormView view) {
        // After a deletion, both grids are copied again in full, so each content row matches the
        // page.
        syncRows(view, "entryentity", "evaluatoranonsubentry");
        syncRows(view, "outerentryentity", "anonoutsidersubentry");
    }

    /**
     * 按评价者人数上限生成账号和临时密码，替换已有账号
     */
    public static void generateAccount(IFormView view) {
        // Old accounts are removed first, so the new batch only has to be unique within itself.
        view.getModel().deleteEntryData("entryentity");
        newAccountRows(view.getModel(), view.getModel().getDataEntity().getInt("evaluatornummax"));
    }

    /**
     * 按评价主体的参与人数生成账号，每个账号带其评价主体
     */
    public static void setEvaluatorBodyWithAccount(IFormView view, DynamicObjectCollection bodies) {
        IDataModel model = view.getModel();
        model.deleteEntryData("entryentity");
        // The row count is the total of all participant numbers. Example: bodies with 2 and 3
        // participants give 5 account rows. The first 2 get the first body's fields and the next 3
        // get the second's, which uses up the iterator exactly.
        Iterator<DynamicObject> rows = newAccountRows(model, bodies.stream().mapToInt(body -> body.getInt("participantnumber")).sum());
        for (DynamicObject body : bodies) {
            for (int i = 0; i < body.getInt("participantnumber"); i++) {
                DynamicObject row = rows.next();
                BODY_FIELDS.forEach(field -> row.set(field, body.get(field)));
            }
        }
    }

    /**
     * 不生成账号：一个评价主体一行
     */
    public static void setEvaluatorBodyWithoutAccount(IFormView view, DynamicObjectCollection bodies) {
        IDataModel model = view.getModel();
        model.deleteEntryData("entryentity");
        for (DynamicObject body : bodies) {
            // createNewEntryRow returns the new row's index, and getEntryRowEntity fetches that
            // row.
            DynamicObject row = model.getEntryRowEntity("entryentity", model.createNewEntryRow("entryentity"));
            BODY_FIELDS.forEach(field -> row.set(field, body.get(field)));
        }
    }

    /** New rows of the page's grid, one an account, with their temporary passwords. */
    private static Iterator<DynamicObject> newAccountRows(IDataModel model, int count) {
        DynamicObject data = model.getDataEntity();
        // An empty set means accounts are checked for uniqueness only within this batch.
        List<String> accounts = getAccountList(data.getString("accountletter"), data.getInt("accountnumdigit"), count, new HashSet<>());
        // With display version "1", each password has wordlength characters. Otherwise it is the
        // password letters and symbols followed by pwdnumdigit random digits.
        List<String> passwords = HRStringUtils.equals("1", data.getString("displayversion"))
                ? kd.hrmp.bes.business.domain.setanonevaluator.SetAnonEvaluatorHelper.getPeerCodeList(data.getInt("wordlength"), count, new HashSet<>())
                : getPeerCodeList(data.getString("pwdletter"), data.getString("pwdspecialsymbol"), data.getInt("pwdnumdigit"), count, new HashSet<>());
        // Rows come back in creation order, so callers can fill them in sequence through the
        // iterator.
        List<DynamicObject> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            DynamicObject row = model.getEntryRowEntity("entryentity", model.createNewEntryRow("entryentity"));
            row.set("accountanon", accounts.get(i));
            row.set("passwordanon", passwords.get(i));
            rows.add(row);
        }
        return rows.iterator();
    }

    /**
     * 匿名评价时，评价者人数为不同账号数加不同外部评价者数
     */
    public static void setEvalNum(IFormView view) {
        // The count is only recomputed when realorcryptonym is "2". A null value becomes "null"
        // and returns early.
        if (!HRStringUtils.equals("2", String.valueOf(view.getModel().getValue("realorcryptonym")))) {
            return;
        }
        // Sets count an account or outer phone once, even when several content rows repeat it.
        // Example: two content rows that each hold accounts A1 and A2 and outer phone T give 2 + 1
        // = 3.
        Set<String> accounts = new HashSet<>();
        Set<String> outers = new HashSet<>();
        for (DynamicObject entry : view.getModel().getEntryEntity("contententryentity")) {
            entry.getDynamicObjectCollection("evaluatoranonsubentry").forEach(row -> addIfNotBlank(accounts, row.getString("accountanon")));
            entry.getDynamicObjectCollection("anonoutsidersubentry").forEach(row -> addIfNotBlank(outers, row.getString("evalorouttelanon")));
        }
        view.getModel().setValue("evalnum", accounts.size() + outers.size());
    }

    /** The value added to the set unless it is null or blank. */
    private static void addIfNotBlank(Set<String> set, String value) {
        if (!HRStringUtils.isBlank(value)) {
            set.add(value);
        }
    }

    /**
     * 是否只包含字母
     */
    public static boolean isMatchLetter(String letter) {
        // Null passes, just like an empty string.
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
        // A null letter gives accounts made of digits only.
        return generate(letter == null ? "" : letter, numDigit, count, existAccount);
    }

    /**
     * 生成临时密码：字母 + 特殊符号 + 随机数
     */
    public static List<String> getPeerCodeList(String letter, String symbol, int numDigit, int count, Set<String> existPassword) {
        // The letters come first, then the symbols, then the digits. Example: "ab", "#" and 3
        // digits can give "ab#472".
        return generate((letter == null ? "" : letter) + (symbol == null ? "" : symbol), numDigit, count, existPassword);
    }

    /** Count values of the prefix and numDigit random digits, new to the existing ones and to each other. */
    private static List<String> generate(String prefix, int numDigit, int count, Set<String> exist) {
        // Working on a copy keeps the caller's set unchanged.
        Set<String> taken = new HashSet<>(exist);
        List<String> values = new ArrayList<>(count);
        for (int tries = 0; values.size() < count; tries++) {
            // The try limit stops the loop when too few values are possible. Example: 2 digits
            // allow only 100 values, so asking for 150 throws after 16,000 tries. With 0 digits
            // only the prefix itself can be made, so asking for 2 values throws.
            if (tries > 100 * count + 1000) {
                throw new KDBizException(ResManager.loadKDString("随机数位数不足，无法生成更多的账号或密码。",
                        "SetAnonEvaluatorHelper_0", "sihc-soeem-business"));
            }
            StringBuilder value = new StringBuilder(prefix);
            for (int i = 0; i < numDigit; i++) {
                value.append(RANDOM.nextInt(10));
            }
            // add returns false for a value already taken, and another one is drawn.
            if (taken.add(value.toString())) {
                values.add(value.toString());
            }
        }
        return values;
    }
}
