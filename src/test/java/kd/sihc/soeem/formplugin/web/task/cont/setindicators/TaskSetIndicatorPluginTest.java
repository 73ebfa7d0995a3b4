/*
 * Tests the indicator-setting form of task content 11, reached under the content page and the task
 * form. Area '0' holds select indicators 31 and 33 and number indicator 32, with weights 40, 30
 * and 30.5. Area '1' holds multiple-choice indicator 35 with two options. Grid edits are checked
 * in the task's indicator and option entries, and label labelap32 shows the weight total.
 */
package kd.sihc.soeem.formplugin.web.task.cont.setindicators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class TaskSetIndicatorPluginTest {
    private static final String FORM = "soeem_tasksetindicator";

    /** The settings form of content 11 in the area, its content rounding weights by the carry type. */
    private static String scenario(String area, String carryType, String steps) {
        // carryType is spliced into the content. The tests pass '10' except when comparing even
        // splits under '20' and '30'.
        return "{'open': {'form': 'soeem_tasksetindicator', 'status': 'EDIT', 'params': {'areacode': '" + area + "',"
                + " 'contententryentityid': 1000000000011}, 'parent': {'form': 'soeem_evalcontent', 'params':"
                + " {'contententryentityid': 1000000000011}, 'parent': {'form': 'soeem_evaltask', 'model': {'contententryentity': ["
                + "{'id': 1000000000011, 'scoreaccuracy': 2, 'carrytype': '" + carryType + "', 'calcmethod': '1', 'indicatorsubentry': ["
                + "{'id': 31, 'areacode': '0', 'indicatortype': 'A', 'indicatorname': 'Integrity', 'weight': 40},"
                + "{'id': 32, 'areacode': '0', 'indicatortype': 'C', 'indicatorname': 'Results', 'weight': 30},"
                + "{'id': 33, 'areacode': '0', 'indicatortype': 'A', 'indicatorname': 'Teamwork', 'weight': 30.5},"
                + "{'id': 35, 'areacode': '1', 'indicatortype': 'B', 'indicatorname': 'Skills'}], 'optsubentry': ["
                + "{'id': 41, 'indicator': 31, 'optname': 'Good', 'optscore': 10, 'optsindicaseq': 1},"
                + "{'id': 44, 'indicator': 33, 'optname': 'Fair', 'optscore': 5, 'optsindicaseq': 2},"
                + "{'id': 43, 'indicator': 33, 'optname': 'Good', 'optscore': 8, 'optsindicaseq': 1},"
                + "{'id': 48, 'indicator': 35, 'optname': 'Java', 'optsindicaseq': 1},"
                + "{'id': 49, 'indicator': 35, 'optname': 'SQL', 'optsindicaseq': 2}]}]}}}}, 'steps': [" + steps + "]}";
    }

    private static JSONObject content(JSONObject outcome) {
        return Scenarios.view(outcome, "soeem_evaltask").getJSONObject("model").getJSONArray("contententryentity").getJSONObject(0);
    }

    private static JSONObject form(JSONObject outcome) {
        return Scenarios.view(outcome, FORM);
    }

    @Test
    void theScoreGridsShowTheAreaIndicatorsAndTheirWeightTotal() {
        // Indicator 33's options appear in optsindicaseq order, Good (seq 1) before Fair (seq 2),
        // even though Fair comes first in the data. The weights 40 + 30 + 30.5 give 100.50%.
        JSONObject view = form(Runner.run(scenario("0", "10", "")));
        JSONArray select = view.getJSONObject("model").getJSONArray("scoreselectentryentity");
        assertEquals(2, select.size());
        assertEquals("Good", select.getJSONObject(1).get("option0"));
        assertEquals("Fair", select.getJSONObject(1).get("option1"));
        assertEquals(32, view.getJSONObject("model").getJSONArray("scorenumberentryentity").getJSONObject(0).getIntValue("indicatorsn"));
        assertEquals("100.50%", view.getJSONObject("controls").getJSONObject("labelap32").get("text"));
        // Row 0 is indicator 31, which has one option, and its score1 cell is disabled.
        assertEquals(false, view.getJSONObject("controls").getJSONObject("score1[0]").get("enable"));
    }

    @Test
    void editsReachTheIndicatorsAndOptionsOfTheContent() {
        // Weight 45 replaces 40, so the total rises to 105.50%. score1 of row 1 is Fair (id 44),
        // the second option by sequence and index 1 in optsubentry. The threshold on number row 0
        // reaches indicator 32 and makes it reason-required.
        JSONObject outcome = Runner.run(scenario("0", "10", "{'do': 'setValue', 'field': 'weightss', 'value': 45, 'row': 0},"
                + "{'do': 'setValue', 'field': 'score1', 'value': 6, 'row': 1},"
                + "{'do': 'setValue', 'field': 'needresscorebelow', 'value': 60, 'row': 0}"));
        JSONArray indicators = content(outcome).getJSONArray("indicatorsubentry");
        assertEquals(45, indicators.getJSONObject(0).getIntValue("weight"));
        assertEquals(60, indicators.getJSONObject(1).getIntValue("needresscorebelow"));
        assertTrue(indicators.getJSONObject(1).getBooleanValue("isresrequired"));
        assertEquals(6, content(outcome).getJSONArray("optsubentry").getJSONObject(1).getIntValue("optscore"));
        assertEquals("105.50%", form(outcome).getJSONObject("controls").getJSONObject("labelap32").get("text"));
    }

    @Test
    void batchSettingAppliesToTheSelectedRowsOnly() {
        // The first batch click with no selection gives the tip. With row 1 (indicator 33)
        // selected, required and score 9 reach only that indicator: its Good option (id 43, index
        // 2) becomes 9, indicator 31's option stays 10, and row 0 stays not required.
        JSONObject outcome = Runner.run(scenario("0", "10", "{'do': 'click', 'key': 'batchsetss'},"
                + "{'do': 'selectRows', 'key': 'scoreselectentryentity', 'rows': [1]}, {'do': 'click', 'key': 'batchsetss'},"
                + "{'do': 'setValue', 'field': 'isrequiredss', 'value': '1'}, {'do': 'setValue', 'field': 'score', 'value': 9, 'row': 0},"
                + "{'do': 'click', 'key': 'btnok'}"));
        assertEquals("请选择要执行的数据。\n", Scenarios.messages(form(outcome)));
        JSONArray rows = form(outcome).getJSONObject("model").getJSONArray("scoreselectentryentity");
        assertEquals(false, rows.getJSONObject(0).get("isrequiredss"));
        assertEquals(9, rows.getJSONObject(1).getIntValue("score0"));
        assertTrue(content(outcome).getJSONArray("indicatorsubentry").getJSONObject(2).getBooleanValue("isrequired"));
        assertEquals(10, content(outcome).getJSONArray("optsubentry").getJSONObject(0).getIntValue("optscore"));
        assertEquals(9, content(outcome).getJSONArray("optsubentry").getJSONObject(2).getIntValue("optscore"));
    }

    @Test
    void reasonOptionsOfAMultipleChoiceIndicatorMakeItsReasonRequired() {
        // In area '1' the reason link of row 0 offers Java;SQL. Returning SQL makes the row and
        // indicator 35 reason-required, and marks SQL (index 4) as needing a reason.
        JSONObject outcome = Runner.run(scenario("1", "10", "{'do': 'hyperlink', 'field': 'needreasonoptionom', 'row': 0},"
                + "{'do': 'closeChild', 'returnData': 'SQL'}"));
        assertEquals("Java;SQL", Scenarios.view(outcome, "soeem_taskselectoptions").getJSONObject("params").get("option"));
        JSONObject row = form(outcome).getJSONObject("model").getJSONArray("openmultientryentity").getJSONObject(0);
        assertEquals("SQL", row.get("needreasonoptionom"));
        assertTrue(row.getBooleanValue("isresrequiredom"));
        assertTrue(content(outcome).getJSONArray("indicatorsubentry").getJSONObject(3).getBooleanValue("isresrequired"));
        assertTrue(content(outcome).getJSONArray("optsubentry").getJSONObject(4).getBooleanValue("isneedresopt"));
    }

    @Test
    void weightsAreSplitEvenlyByTheCarryTypeAfterConfirming() {
        // Three indicators split 100 into thirds. Carry type '20' rounds up to 33.34 (total
        // 100.02%), and '30' rounds down to 33.33 (total 99.99%).
        String steps = "{'do': 'click', 'key': 'selectvector'}, {'do': 'confirm', 'result': 'Yes'}";
        JSONObject up = form(Runner.run(scenario("0", "20", steps)));
        assertEquals("所有指标将均分权重，均分权重为33.34%，是否确定？\n", Scenarios.messages(up));
        assertEquals("100.02%", up.getJSONObject("controls").getJSONObject("labelap32").get("text"));
        JSONObject outcome = Runner.run(scenario("0", "30", steps));
        assertEquals("99.99%", form(outcome).getJSONObject("controls").getJSONObject("labelap32").get("text"));
        assertEquals(33.33, content(outcome).getJSONArray("indicatorsubentry").getJSONObject(1).getDoubleValue("weight"));
        assertEquals(true, form(outcome).getJSONObject("controls").getJSONObject("selectedvector").get("visible"));
    }
}
