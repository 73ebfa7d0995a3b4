/*
 * Runs the anonymous evaluator page as opened from the task wizard on two contents, and checks
 * that its settings and rows are mirrored into both contents of the parent task model. run gives
 * both contents the same defaults plus the test's extra fields, adds an optional user fragment and
 * plays the steps. set, click and confirm build the steps; page, contents and sub read back the
 * page view, the parent's content rows and one sub-entry of a content. The tests cover account
 * generation and export, rule checks, evaluator bodies, switches that clear rows, character rules,
 * outer evaluators and export permissions.
 */
package kd.sihc.soeem.formplugin.web.task.setevaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class SetAnonEvaluatorPluginTest {
    private static final String PAGE = "soeem_setanonyevaluator";
    private static final String BODY = "soeem_setevaluatorsubject";

    /** The page opened by the task wizard on its two contents, both with the given settings and rows. */
    private static JSONObject run(String user, String content, String... steps) {
        // These rules fix the generated formats: account letters CPRW plus 6 digits, and password
        // letters pw, symbol # and 4 digits, as the regexes below check.
        String row = "'specificevaluator': '10', 'evalmainbody': '20', 'anonmode': '10', 'accountletter': 'CPRW',"
                + " 'accountnumdigit': 6, 'pwdletter': 'pw', 'pwdspecialsymbol': '#', 'pwdnumdigit': 4, 'displayversion': '2',"
                + " 'setouterevaluator': '20'" + (content.isEmpty() ? "" : ", " + content);
        // user is appended right after the id, so a non-empty value must start with a comma. The
        // permission item row supplies the item name shown in the denial message.
        return Runner.run("{'user': {'id': 1001" + user + "}, 'data': {'bes_evaltask': [{'id': 9001, 'org': 100}],"
                + " 'perm_permitem': [{'id': 1, 'number': '47150e89000000ac', 'name': 'View'}]},"
                + " 'open': {'form': '" + PAGE + "', 'appId': 'soeem',"
                + "  'params': {'contententryentityids': [1000000000011, 1000000000012], 'evalTaskId': 9001},"
                + "  'parent': {'form': 'soeem_evaltask', 'model': {'id': 9001, 'realorcryptonym': '2', 'contententryentity': ["
                + "   {'id': 1000000000011, 'contentname': 'Leaders', " + row + "},"
                + "   {'id': 1000000000012, 'contentname': 'Staff', " + row + "}]}}},"
                + " 'steps': [" + String.join(",", steps) + "]}");
    }

    /**
     * A content that already holds one account, with a maximum of one, so switches that clear rows
     * have something to clear.
     */
    private static final String ONE_ACCOUNT = "'evaluatornummax': 1, 'evaluatoranonsubentry': [{'id': 21, 'accountanon': 'CPRW000001'}]";

    private static String set(String field, Object value) {
        // value is inserted raw, so strings are passed already quoted and numbers bare.
        return "{'form': '" + PAGE + "', 'do': 'setValue', 'field': '" + field + "', 'value': " + value + "}";
    }

    private static String click(String key) {
        return "{'form': '" + PAGE + "', 'do': 'click', 'key': '" + key + "'}";
    }

    private static String confirm(String result) {
        return "{'do': 'confirm', 'result': '" + result + "'}";
    }

    private static JSONObject page(JSONObject outcome) {
        return Scenarios.view(outcome, PAGE);
    }

    private static JSONArray contents(JSONObject outcome) {
        return Scenarios.view(outcome, "soeem_evaltask").getJSONObject("model").getJSONArray("contententryentity");
    }

    private static JSONArray sub(JSONObject outcome, int content, String subEntry) {
        return contents(outcome).getJSONObject(content).getJSONArray(subEntry);
    }

    @Test
    void generatedAccountsReachEveryContentAndTheExportDropsTheIdColumn() {
        JSONObject outcome = run("", "", set("evaluatornummax", 3), click("generateaccount"), confirm("Yes"),
                "{'do': 'exportEntry', 'key': 'export_entrydata_hr', 'entry': 'entryentity'}");
        JSONObject page = page(outcome);
        assertEquals("将按照“账号/临时密码生成方式”进行数据生成，是否确定？\n", Scenarios.messages(page));
        JSONArray rows = page.getJSONObject("model").getJSONArray("entryentity");
        Set<String> accounts = new HashSet<>();
        for (Object row : rows) {
            accounts.add(((JSONObject) row).getString("accountanon"));
            // CPRW plus six digits follows accountletter and accountnumdigit. pw# plus four digits
            // follows pwdletter, pwdspecialsymbol and pwdnumdigit.
            assertTrue(((JSONObject) row).getString("accountanon").matches("CPRW\\d{6}"));
            assertTrue(((JSONObject) row).getString("passwordanon").matches("pw#\\d{4}"));
        }
        // A set of size three shows that the three generated accounts are distinct.
        assertEquals(3, accounts.size());
        for (int content = 0; content < 2; content++) {
            assertEquals(3, contents(outcome).getJSONObject(content).getIntValue("evaluatornummax"));
            // Each content gets the same maximum, and the same accounts at the same positions, as
            // the page.
            assertEquals(rows.getJSONObject(2).get("accountanon"), sub(outcome, content, "evaluatoranonsubentry").getJSONObject(2).get("accountanon"));
        }
        JSONObject sheet = page.getJSONArray("sheets").getJSONObject(0);
        // The exported header leaves out the row id column, while the data columns match the page
        // rows.
        assertFalse(sheet.getJSONObject("header").containsKey("entryentity_id"));
        assertEquals(rows.getJSONObject(1).get("passwordanon"), sheet.getJSONArray("rows").getJSONObject(1).get("passwordanon"));
    }

    @Test
    void generationAndBodiesAskForTheirRulesFirst() {
        // Trace: with no maximum set, generation asks for the maximum. With displayversion '1' and
        // a maximum of 2, it asks for the password length. With evalmainbody '10' and zero account
        // digits, opening the body dialog asks for the account digits and shows no dialog.
        JSONObject page = page(run("", "", click("generateaccount")));
        assertEquals("请按要求填写“评价者人数上限”。\n", Scenarios.messages(page));
        page = page(run("", "'displayversion': '1'", set("evaluatornummax", 2), click("generateaccount")));
        assertEquals("请按要求填写临时密码生成方式的“生成长度”。\n", Scenarios.messages(page));
        JSONObject outcome = run("", "'evalmainbody': '10', 'accountnumdigit': 0", click("setevaluatorbody"));
        assertEquals("请按要求填写账号生成方式的“随机数”。\n", Scenarios.messages(page(outcome)));
        assertEquals(0, page(outcome).getJSONArray("shownForms").size());
    }

    @Test
    void bodiesSetInTheDialogGetOneAccountEachParticipant() {
        String dialog = "{'form': '" + BODY + "', ";
        // Two bodies are set in the dialog: Leader with weight 60 and 2 participants, and Peer
        // with 40 and 3. The weights add to 100, so OK is played without a confirm step, and the
        // dialog is then opened again.
        JSONObject outcome = run("", "'evalmainbody': '10'", click("setevaluatorbody"),
                dialog + "'do': 'itemClick', 'key': 'toolbarap', 'item': 'newentry'}",
                dialog + "'do': 'itemClick', 'key': 'toolbarap', 'item': 'newentry'}",
                dialog + "'do': 'setValue', 'field': 'evalbodynameanon', 'value': 'Leader', 'row': 0}",
                dialog + "'do': 'setValue', 'field': 'evalbodyweightanon', 'value': 60, 'row': 0}",
                dialog + "'do': 'setValue', 'field': 'participantnumber', 'value': 2, 'row': 0}",
                dialog + "'do': 'setValue', 'field': 'evalbodynameanon', 'value': 'Peer', 'row': 1}",
                dialog + "'do': 'setValue', 'field': 'evalbodyweightanon', 'value': 40, 'row': 1}",
                dialog + "'do': 'setValue', 'field': 'participantnumber', 'value': 3, 'row': 1}",
                dialog + "'do': 'click', 'key': 'btnok'}", click("setevaluatorbody"));
        JSONObject page = page(outcome);
        // The dialog receives the page's anonmode, '10'.
        assertEquals("10", page.getJSONArray("shownForms").getJSONObject(0).getJSONObject("params").get("anonmode"));
        JSONArray rows = page.getJSONObject("model").getJSONArray("entryentity");
        // 2 + 3 participants give 5 rows, one account each: rows 0 and 1 for Leader, rows 2 to 4
        // for Peer.
        assertEquals(5, rows.size());
        assertEquals("Leader", rows.getJSONObject(1).get("evalbodynameanon"));
        assertEquals("Peer", rows.getJSONObject(2).get("evalbodynameanon"));
        assertEquals(3, rows.getJSONObject(4).getIntValue("participantnumber"));
        assertTrue(rows.getJSONObject(4).getString("accountanon").matches("CPRW\\d{6}"));
        assertEquals("Peer", sub(outcome, 1, "evaluatoranonsubentry").getJSONObject(4).get("evalbodynameanon"));
        // Opened again, the dialog gets one row a body.
        JSONArray again = Scenarios.view(outcome, BODY).getJSONObject("model").getJSONArray("entryentity");
        assertEquals(2, again.size());
        assertEquals("Peer", again.getJSONObject(1).get("evalbodynameanon"));
    }

    @Test
    void switchesThatWouldClearRowsAskAndRestoreOnCancel() {
        // Cancel on the anonmode switch restores '10' on the page and in the content, and keeps
        // the account row.
        JSONObject outcome = run("", ONE_ACCOUNT, set("anonmode", "'20'"), confirm("Cancel"));
        assertEquals("10", page(outcome).getJSONObject("model").get("anonmode"));
        assertEquals("10", contents(outcome).getJSONObject(1).get("anonmode"));
        assertEquals(1, sub(outcome, 1, "evaluatoranonsubentry").size());

        // Yes on evalmainbody '10' clears the accounts on the page and in both contents, resets
        // the maximum to 0 and shows the body button.
        outcome = run("", ONE_ACCOUNT, set("evalmainbody", "'10'"), confirm("Yes"));
        assertEquals("切换后将清空已有评价者数据，确定继续？\n", Scenarios.messages(page(outcome)));
        assertEquals(0, page(outcome).getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals(0, sub(outcome, 0, "evaluatoranonsubentry").size());
        assertEquals("10", contents(outcome).getJSONObject(1).get("evalmainbody"));
        assertEquals(0, contents(outcome).getJSONObject(1).getIntValue("evaluatornummax"));
        assertEquals(true, page(outcome).getJSONObject("controls").getJSONObject("setevaluatorbody").get("visible"));

        // Yes on specificevaluator '20' also moves anonmode and evalmainbody to '20', clears the
        // accounts and shows the blank panel.
        outcome = run("", ONE_ACCOUNT, set("specificevaluator", "'20'"), confirm("Yes"));
        JSONObject model = page(outcome).getJSONObject("model");
        assertEquals("20", model.get("anonmode"));
        assertEquals("20", contents(outcome).getJSONObject(0).get("evalmainbody"));
        assertEquals(0, sub(outcome, 1, "evaluatoranonsubentry").size());
        assertEquals(true, page(outcome).getJSONObject("controls").getJSONObject("specblankflexpanelap").get("visible"));
    }

    @Test
    void ruleFieldsKeepOnlyLettersOrSymbols() {
        // accountletter rejects 'AB1' for its digit and pwdspecialsymbol rejects '#x' for its
        // letter, so both end null, while 'xy' is kept. The second content mirrors the page.
        JSONObject outcome = run("", "", set("accountletter", "'AB1'"), set("pwdletter", "'xy'"), set("pwdspecialsymbol", "'#x'"));
        JSONObject model = page(outcome).getJSONObject("model");
        assertNull(model.get("accountletter"));
        assertEquals("xy", model.get("pwdletter"));
        assertNull(model.get("pwdspecialsymbol"));
        assertNull(contents(outcome).getJSONObject(1).get("accountletter"));
        assertEquals("xy", contents(outcome).getJSONObject(1).get("pwdletter"));
    }

    @Test
    void outerEvaluatorsFollowThePageIntoEveryContent() {
        String outer = "{'form': '" + PAGE + "', 'do': 'itemClick', 'key': 'outertoolbarap', 'item': ";
        // Trace: turning outer evaluators on ('10') shows their panel. Two rows are added, row 1
        // gets a name and row 0 is deleted, which leaves one named row in the content.
        JSONObject outcome = run("", "", set("setouterevaluator", "'10'"), outer + "'newentry'}", outer + "'newentry'}",
                "{'do': 'setValue', 'field': 'evaloroutnameanon', 'value': 'Wang', 'row': 1}",
                "{'do': 'selectRows', 'key': 'outerentryentity', 'rows': [0]}", outer + "'deleteentry'}");
        assertEquals(true, page(outcome).getJSONObject("controls").getJSONObject("outerevaluatorpanelap").get("visible"));
        JSONArray outers = sub(outcome, 1, "anonoutsidersubentry");
        assertEquals(1, outers.size());
        assertEquals("Wang", outers.getJSONObject(0).get("evaloroutnameanon"));

        // Turning them off ('20') with Yes clears the content's outer rows and hides the panel.
        outcome = run("", "'setouterevaluator': '10', 'anonoutsidersubentry': [{'id': 31, 'evaloroutnameanon': 'Wang'}]",
                set("setouterevaluator", "'20'"), confirm("Yes"));
        assertEquals("关闭后将清空外部评价者范围数据，确定继续？\n", Scenarios.messages(page(outcome)));
        assertEquals(0, sub(outcome, 0, "anonoutsidersubentry").size());
        assertEquals(false, page(outcome).getJSONObject("controls").getJSONObject("outerevaluatorpanelap").get("visible"));
    }

    @Test
    void exportIsRefusedWithoutTheTaskPermission() {
        String export = "{'do': 'exportEntry', 'key': 'export_entrydata_hr', 'entry': 'entryentity'}";
        // Denying the permission number listed in perm_permitem gives a message that names that
        // item as View. Denying the second value gives the organisation message instead. Neither
        // run exports a sheet.
        JSONObject page = page(run(", 'deny': ['47150e89000000ac']", ONE_ACCOUNT, export));
        assertEquals("无“测评任务”的“View”权限，请联系管理员。\n", Scenarios.messages(page));
        assertFalse(page.containsKey("sheets"));
        page = page(run(", 'deny': ['soeem_evaltask/4R/453QZPYP5']", ONE_ACCOUNT, export));
        assertEquals("无该组织的操作权限，请联系管理员。\n", Scenarios.messages(page));
        assertFalse(page.containsKey("sheets"));
    }
}
