/*
 * Tests the business parameter configuration form: its read-only open and save, the first save
 * with no stored row, clearing of letter and symbol input that breaks the rules, the save checks
 * that depend on anonmode, and the order of picked discontinuation rows. Scenarios open the form
 * on one stored row (1010) and click bar_modify before the steps. Outcomes are read from the view
 * and from the written row.
 */
package kd.sihc.soeem.formplugin.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalParamConfigEditTest {
    private static final String FORM = "soeem_parameterconfig";

    /**
     * config is spliced after the default fields, so a test can add a field or repeat one, such as
     * anonmode, to replace its default.
     */
    private static String scenario(String config, String steps) {
        return "{'data': {'soeem_parameterconfig': [{'id': 1010, 'anonmode': '10', 'accountletter': 'EV', 'accountnumdigit': 4,"
                + "  'pwdnumdigit': 4, 'displayversion': '0', 'nologinsetting': '0'" + config + "}],"
                + "'soeem_evaledobjdiscont': [{'id': 3, 'evaledobjtype': '10', 'issyspreset': true, 'createtime': '2025-01-01'},"
                + "  {'id': 5, 'evaledobjtype': '10', 'issyspreset': false, 'createtime': '2025-02-01'},"
                + "  {'id': 7, 'evaledobjtype': '10', 'issyspreset': true, 'createtime': '2025-03-01'},"
                + "  {'id': 9, 'evaledobjtype': '20', 'issyspreset': true, 'createtime': '2025-01-01'}]},"
                + "'open': {'form': 'soeem_parameterconfig'}, 'steps': [{'do': 'click', 'key': 'bar_modify'}," + steps + "]}";
    }

    @Test
    void storedSettingsOpenReadOnlyAndSaveBackToView() {
        JSONObject outcome = Runner.run(scenario("", "{'do': 'setValue', 'field': 'pwdletter', 'value': 'xy'},"
                + "{'do': 'click', 'key': 'bar_save'}"));
        JSONObject view = Scenarios.view(outcome, FORM);
        assertEquals("业务参数配置", view.getString("caption"));
        // After bar_save the form returns to VIEW status; the written row keeps the typed
        // pwdletter and carries nologinsetting 1, although the stored row had 0.
        assertEquals("VIEW", view.getString("status"));
        JSONObject saved = outcome.getJSONArray("writes").getJSONObject(0).getJSONObject("row");
        assertEquals("xy", saved.getString("pwdletter"));
        assertEquals("1", saved.getString("nologinsetting"));
    }

    @Test
    void firstSavedSettingsAreTheRowTheResultListsRead() {
        // Opened with no stored data and no modify click, the first save still writes id 1010 with
        // aianalysis true.
        JSONObject outcome = Runner.run("{'open': {'form': 'soeem_parameterconfig'}, 'steps': [{'do': 'setValue', 'field': 'anonmode',"
                + " 'value': '20'}, {'do': 'setValue', 'field': 'aianalysis', 'value': true}, {'do': 'click', 'key': 'bar_save'}]}");
        JSONObject saved = outcome.getJSONArray("writes").getJSONObject(0).getJSONObject("row");
        assertEquals("1010 true", saved.getString("id") + " " + saved.getString("aianalysis"));
    }

    @Test
    void lettersAndSymbolsThatBreakTheRuleAreCleared() {
        JSONObject model = Scenarios.play(scenario("", "{'do': 'setValue', 'field': 'accountletter', 'value': 'AB1'},"
                + "{'do': 'setValue', 'field': 'pwdletter', 'value': 'xy'}, {'do': 'setValue', 'field': 'pwdspecialsymbol', 'value': '#a'}"),
                FORM).getJSONObject("model");
        // accountletter AB1 and pwdspecialsymbol #a are cleared, while pwdletter xy stays.
        assertEquals(null, model.get("accountletter"));
        assertEquals("xy", model.getString("pwdletter"));
        assertEquals(null, model.get("pwdspecialsymbol"));
    }

    @Test
    void saveRulesFollowTheAnonMode() {
        JSONObject refused = Runner.run(scenario("", "{'do': 'setValue', 'field': 'accountnumdigit', 'value': 0},"
                + "{'do': 'click', 'key': 'bar_save'}, {'do': 'click', 'key': 'bar_cancel'}"));
        JSONObject view = Scenarios.view(refused, FORM);
        // A zero account digit count blocks the save with a message and no write, and bar_cancel
        // then brings back the stored 4.
        assertEquals("请按要求填写账号生成方式的“随机数”。\n", Scenarios.messages(view));
        assertTrue(refused.getJSONArray("writes").isEmpty());
        assertEquals(4, view.getJSONObject("model").getIntValue("accountnumdigit"));
        // With displayversion 1, a zero password length is refused in the same way.
        JSONObject version = Runner.run(scenario(", 'displayversion': '1', 'pwdnumdigit': 0", "{'do': 'click', 'key': 'bar_save'}"));
        assertEquals("请按要求填写临时密码生成方式的“生成长度”。\n", Scenarios.messages(Scenarios.view(version, FORM)));
        // Under anonmode 20 the save goes through anyway and writes CPRW, 6 digits and password
        // length 0 in place of the entered values.
        JSONObject forced = Runner.run(scenario(", 'anonmode': '20', 'accountnumdigit': 0", "{'do': 'click', 'key': 'bar_save'}"));
        JSONObject row = forced.getJSONArray("writes").getJSONObject(0).getJSONObject("row");
        assertEquals("CPRW", row.getString("accountletter"));
        assertEquals(6, row.getIntValue("accountnumdigit"));
        assertEquals(0, row.getIntValue("pwdnumdigit"));
    }

    @Test
    void pickedDiscontinuationsAreWrittenPresetFirstThenOldestFirst() {
        // The F7 on perdiscont opens a multi-select list of the three type-10 rows 3, 5 and 7.
        // Picking rows 1, 0, 2 stores them as 3, 7, 5: preset rows come before the non-preset 5,
        // and among presets 3 comes first because it was created before 7.
        JSONObject outcome = Runner.run(scenario("", "{'do': 'f7', 'field': 'perdiscont'},"
                + "{'do': 'selectRows', 'key': 'billlistap', 'rows': [1, 0, 2]}, {'do': 'click', 'key': 'btnok'}"));
        JSONObject view = Scenarios.view(outcome, FORM);
        JSONObject shown = view.getJSONArray("shownForms").getJSONObject(0);
        assertEquals("soeem_listf7maxselect", shown.getString("form"));
        assertEquals("[3,5,7]", shown.getString("rows"));
        JSONArray picked = view.getJSONObject("model").getJSONArray("perdiscont");
        assertEquals("[3,7,5]", "[" + picked.getJSONObject(0).getString("fbasedataid_id") + "," + picked.getJSONObject(1).getString("fbasedataid_id")
                + "," + picked.getJSONObject(2).getString("fbasedataid_id") + "]");
    }
}
