/*
 * Drives the evaluation-indicator form through scripted scenarios and checks how it handles
 * options: quoting an option group, switching option source or type behind a confirmation, the
 * twenty-row cap, the lock on options of an indicator used by templates, and the locks that follow
 * preset and audit status. Every test builds its input with scenario(), whose seeded data stays
 * the same; only the opened record, its status, the manual row count and the steps vary. Results
 * are read from the form's view or from the writes returned by Runner.run.
 */
package kd.sihc.soeem.formplugin.web.indicators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalIndicatorsPluginTest {
    /**
     * Key used to look up the indicator form's view in each outcome; scenario() opens the same
     * form.
     */
    private static final String FORM = "soeem_evalindicator";

    /**
     * Builds the manual option rows of indicator 101. Row i gets name Oi, description di and seq
     * i+1, so manual(2) gives O0/d0/1 and O1/d1/2. Zero rows give an empty string, which leaves
     * the entity array empty.
     */
    private static String manual(int rows) {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            // The comma goes before every row except the first, so the result drops into a JSON
            // array with no trailing separator.
            json.append(i == 0 ? "" : ",").append("{'entityname': 'O").append(i).append("', 'entitydiscript': 'd").append(i)
                    .append("', 'seq': ").append(i + 1).append('}');
        }
        return json.toString();
    }

    /**
     * The steps string is spliced into the step array as it stands, so it must be empty or hold
     * comma-separated JSON objects with no trailing comma.
     */
    private static String scenario(long pkId, String status, int manualRows, String steps) {
        // Indicator 101 (status A, source '2') holds the manual rows and is referenced by both
        // templates T1 and T2. Indicator 102 is audited and quotes group 201, which has three
        // options. Indicator 103 is system preset, 104 is a type-B draft and 105 has status B.
        return "{'data': {"
                + "'soeem_evaloptgroup': [{'id': 201, 'name': 'Three', 'optiongroup': [{'evaname': 'A', 'evadescription': 'Top'},"
                + "  {'evaname': 'B', 'evadescription': 'Mid'}, {'evaname': 'C', 'evadescription': 'Low'}]},"
                + "  {'id': 202, 'name': 'Two', 'optiongroup': [{'evaname': 'Yes'}, {'evaname': 'No'}]}],"
                + "'soeem_evalindicator': [{'id': 101, 'status': 'A', 'indicatortype': 'A', 'radiogroupfield': '2',"
                + "  'manuallyentity': [" + manual(manualRows) + "]},"
                + "  {'id': 102, 'status': 'C', 'indicatortype': 'A', 'radiogroupfield': '1', 'quotegroupid': 201},"
                + "  {'id': 103, 'status': 'C', 'indicatortype': 'D', 'radiogroupfield': '1', 'issyspreset': true},"
                + "  {'id': 104, 'status': 'A', 'indicatortype': 'B', 'radiogroupfield': '1'},"
                + "  {'id': 105, 'status': 'B', 'indicatortype': 'A', 'radiogroupfield': '2'}],"
                + "'soeem_evaltemp': [{'id': 901, 'name': 'T1', 'indicatorentryentity': [{'id': 1, 'indicatorbase': 101}]},"
                + "  {'id': 902, 'name': 'T2', 'indicatorentryentity': [{'id': 2, 'indicatorbase': 101}]}],"
                + "'hbp_basedataconfig': [{'id': 1, 'entitynumber': 'soeem_evalindicator', 'audit': true}]},"
                + "'open': {'form': 'soeem_evalindicator', 'pkId': " + pkId + ", 'status': '" + status + "'},"
                + "'steps': [" + steps + "]}";
    }

    /**
     * Adds a ';' after the field of every row, so O0 and O1 give "O0;O1;". A blank field still
     * adds a lone ';', which is how blank rows are counted.
     */
    private static String names(JSONArray rows, String field) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            names.append(rows.getJSONObject(i).getString(field)).append(';');
        }
        return names.toString();
    }

    @Test
    void quotedGroupFillsTheOptionsAndIsSaved() {
        // Opens 104, quotes group 202 from the picker and saves. The picker lists both groups,
        // quoteentry gets Yes and No in order, and the first write stores 202 as the quote group.
        JSONObject outcome = Runner.run(scenario(104, "EDIT", 0, "{'do': 'click', 'key': 'quote'},"
                + "{'do': 'closeChild', 'returnData': [202]}, {'do': 'click', 'key': 'bar_save'}"));
        JSONObject view = Scenarios.view(outcome, FORM);
        assertEquals("[201,202]", view.getJSONArray("shownForms").getJSONObject(0).getString("rows"));
        assertEquals("Yes;No;", names(view.getJSONObject("model").getJSONArray("quoteentry"), "quotename"));
        assertEquals(202L, outcome.getJSONArray("writes").getJSONObject(0).getJSONObject("row").getJSONObject("quotegroupid").getLongValue("id"));
    }

    @Test
    void switchingTheSourceAsksAndCancelKeepsTheManualOptions() {
        // Indicator 101 starts with source '2' and two rows. Switching the source to '1' asks
        // first, and cancelling must restore the source and leave every name and description as it
        // was.
        JSONObject view = Scenarios.play(scenario(101, "EDIT", 2, "{'do': 'setValue', 'field': 'radiogroupfield', 'value': '1'},"
                + "{'do': 'confirm', 'result': 'Cancel'}"), FORM);
        assertEquals("切换“选项来源”，将清空已维护的“选项”数据，确定切换？\n", Scenarios.messages(view));
        assertEquals("2", view.getJSONObject("model").getString("radiogroupfield"));
        assertEquals("O0;O1;", names(view.getJSONObject("model").getJSONArray("manuallyentity"), "entityname"));
        assertEquals("d0;d1;", names(view.getJSONObject("model").getJSONArray("manuallyentity"), "entitydiscript"));
    }

    @Test
    void cancelKeepsEveryManualOptionAlsoTwoLeftBlank() {
        // Two blank rows are added before the switch. "O0;O1;;;" shows that the cancel keeps all
        // four rows, blanks included.
        String addBlank = "{'do': 'itemClick', 'key': 'manuallytoolbar', 'item': 'addbank'},";
        JSONObject view = Scenarios.play(scenario(101, "EDIT", 2, addBlank + addBlank
                + "{'do': 'setValue', 'field': 'radiogroupfield', 'value': '1'}, {'do': 'confirm', 'result': 'Cancel'}"), FORM);
        assertEquals("O0;O1;;;", names(view.getJSONObject("model").getJSONArray("manuallyentity"), "entityname"));
    }

    @Test
    void confirmedTypeSwitchClearsTheOptionsAndCancelRestoresTheType() {
        String change = "{'do': 'setValue', 'field': 'indicatortype', 'value': 'D'},";
        // Confirming type 'D' blanks both names (";;") without removing the rows, and hides the
        // options panel. Cancelling the same change restores type 'A' and keeps the names.
        JSONObject cleared = Scenarios.play(scenario(101, "EDIT", 2, change + "{'do': 'confirm', 'result': 'Yes'}"), FORM);
        assertEquals(";;", names(cleared.getJSONObject("model").getJSONArray("manuallyentity"), "entityname"));
        assertFalse(cleared.getJSONObject("controls").getJSONObject("evaluoptions").getBooleanValue("visible"));
        JSONObject kept = Scenarios.play(scenario(101, "EDIT", 2, change + "{'do': 'confirm', 'result': 'Cancel'}"), FORM);
        assertEquals("A", kept.getJSONObject("model").getString("indicatortype"));
        assertEquals("O0;O1;", names(kept.getJSONObject("model").getJSONArray("manuallyentity"), "entityname"));
    }

    @Test
    void manualOptionsStopAtTwenty() {
        String add = "{'do': 'itemClick', 'key': 'manuallytoolbar', 'item': 'addbank'}";
        // From 19 rows, one add reaches 20. From 20 rows, the add shows the limit message and the
        // count stays at 20.
        JSONObject added = Scenarios.play(scenario(101, "EDIT", 19, add), FORM);
        assertEquals(20, added.getJSONObject("model").getJSONArray("manuallyentity").size());
        JSONObject full = Scenarios.play(scenario(101, "EDIT", 20, add), FORM);
        assertEquals("最多支持20个选项。\n", Scenarios.messages(full));
        assertEquals(20, full.getJSONObject("model").getJSONArray("manuallyentity").size());
    }

    @Test
    void referencedIndicatorKeepsItsOptionNamesButNotItsDescriptions() {
        // Renaming option row 1 of the referenced indicator is refused on save, with both template
        // names joined by '、', and nothing is written. Changing only that row's description saves
        // one write.
        JSONObject refused = Runner.run(scenario(101, "EDIT", 2, "{'do': 'setValue', 'field': 'entityname', 'value': 'X', 'row': 1},"
                + "{'do': 'click', 'key': 'bar_save'}"));
        assertEquals("当前测评指标已被测评模板“T1、T2”引用，不允许修改指标的评价选项。\n", Scenarios.messages(Scenarios.view(refused, FORM)));
        assertTrue(refused.getJSONArray("writes").isEmpty());
        JSONObject saved = Runner.run(scenario(101, "EDIT", 2, "{'do': 'setValue', 'field': 'entitydiscript', 'value': 'new', 'row': 1},"
                + "{'do': 'click', 'key': 'bar_save'}"));
        assertEquals(1, saved.getJSONArray("writes").size());
    }

    @Test
    void presetAndAuditedIndicatorsAreLocked() {
        // Preset 103 opened for edit comes up in VIEW status with save hidden. Audited 102 has its
        // options disabled and quote hidden, yet it still shows group 201's three option names.
        JSONObject preset = Scenarios.play(scenario(103, "EDIT", 0, ""), FORM);
        assertEquals("VIEW", preset.getString("status"));
        assertFalse(preset.getJSONObject("controls").getJSONObject("bar_save").getBooleanValue("visible"));
        JSONObject audited = Scenarios.play(scenario(102, "VIEW", 0, ""), FORM);
        assertFalse(audited.getJSONObject("controls").getJSONObject("evaluoptions").getBooleanValue("enable"));
        assertFalse(audited.getJSONObject("controls").getJSONObject("quote").getBooleanValue("visible"));
        assertEquals("A;B;C;", names(audited.getJSONObject("model").getJSONArray("quoteentry"), "quotename"));
    }

    /**
     * Reads the status of the first stored write, so the outcome must contain at least one write.
     */
    private static String storedStatus(JSONObject outcome) {
        return outcome.getJSONArray("writes").getJSONObject(0).getJSONObject("row").getString("status");
    }

    @Test
    void auditStoresCAndLocksTheOptionsWhileUnauditAndUnsubmitStoreAAndFreeThem() {
        // Auditing 105 stores 'C' and locks save and both option sources. Unauditing 102 stores
        // 'A' and frees them again, and unsubmitting 105 also stores 'A'.
        JSONObject audited = Runner.run(scenario(105, "VIEW", 0, "{'do': 'click', 'key': 'bar_audit'}"));
        JSONObject controls = Scenarios.view(audited, FORM).getJSONObject("controls");
        assertEquals("C", storedStatus(audited));
        assertFalse(controls.getJSONObject("bar_save").getBooleanValue("visible"));
        assertFalse(controls.getJSONObject("quoteoptions").getBooleanValue("enable"));
        assertFalse(controls.getJSONObject("addmanually").getBooleanValue("enable"));
        JSONObject unaudited = Runner.run(scenario(102, "VIEW", 0, "{'do': 'click', 'key': 'bar_unaudit'}"));
        controls = Scenarios.view(unaudited, FORM).getJSONObject("controls");
        assertEquals("A", storedStatus(unaudited));
        assertTrue(controls.getJSONObject("quoteoptions").getBooleanValue("enable"));
        assertTrue(controls.getJSONObject("addmanually").getBooleanValue("enable"));
        assertEquals("A", storedStatus(Runner.run(scenario(105, "VIEW", 0, "{'do': 'click', 'key': 'bar_unsubmit'}"))));
    }
}
