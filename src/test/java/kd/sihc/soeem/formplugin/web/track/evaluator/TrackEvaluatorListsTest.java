/*
 * Tests the two evaluator lists of tracking: REA for named evaluators and ANO for anonymous ones.
 * Each scenario is one comma-joined string of steps, such as a select followed by a click. The
 * steps run in order within one run, so the assertions see their combined effect: messages
 * collected on a view, forms shown in order, rows written, and operations sent to the parent list.
 * Named-list runs go through Runner.run on real(...) data for evaluator11. Anonymous-list runs go
 * through Scenarios.play on anon(...) data and vary its first two arguments.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import static kd.sihc.soeem.formplugin.web.track.TrackScenario.URGE_RETURN;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.anon;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.click;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.real;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class TrackEvaluatorListsTest {
    private static final String REA = "soeem_trackevaluatorrea";
    private static final String ANO = "soeem_trackevaluatorano";

    /**
     * Builds one step string. It selects the given rows of the billlistap grid, as a
     * comma-separated index list such as "0, 1", and then clicks button. Callers join further
     * steps to it with another comma.
     */
    private static String selectAndClick(String form, String rows, String button) {
        return select(form, "billlistap", rows) + "," + click(form, button);
    }

    @Test
    void namedEvaluatorsShowProgressAndAreProxiedOneAtATime() {
        JSONObject outcome = Runner.run(real("", "evaluator11", selectAndClick(REA, "0, 1", "proxyrecord") + ","
                + selectAndClick(REA, "1", "proxyrecord")));
        JSONObject list = Scenarios.view(outcome, REA);
        assertEquals("1/2", list.getJSONArray("rows").getJSONObject(0).getString("evalprogress"));
        assertEquals("0/2", list.getJSONArray("rows").getJSONObject(1).getString("evalprogress"));
        assertEquals("每次只能为一位评价者进行“代评价”。\n", Scenarios.messages(list));
        JSONObject proxy = list.getJSONArray("shownForms").getJSONObject(0);
        assertEquals("soeem_evalonlinepc", proxy.getString("form"));
        // The params are compared as one JSON text, so any change in their keys, values or key
        // order fails this line.
        assertEquals("{\"evalbodyId\":71,\"employeeId\":82,\"evaluatoridtype\":\"1\",\"evaluatorid\":\"13800000002\","
                + "\"evaluatorsource\":\"2\",\"taskId\":1,\"contentId\":11,\"ispoxyrecord\":\"1\",\"recorderid\":1001}",
                proxy.getString("params"));
        // Reads the view of the opened paper as well. Opening it must therefore load its model:
        // the errorflex panel is hidden and perinfoentity has two rows.
        JSONObject paper = Scenarios.view(outcome, "soeem_evalonlinepc");
        assertEquals("{\"visible\":false}", paper.getJSONObject("controls").getString("errorflex"));
        assertEquals(2, paper.getJSONObject("model").getJSONArray("perinfoentity").size());
    }

    @Test
    void urgeAndReturnMessageTheSelectedEvaluatorsOfTheContent() {
        // Urge runs on rows 0 and 1, then return is clicked with no new select step. Each is
        // expected to write one row, urge first and return second, which the indices of writes
        // below rely on.
        JSONObject outcome = Runner.run(real(URGE_RETURN, "evaluator11", selectAndClick(REA, "0, 1", "urge") + ","
                + click(REA, "return")));
        JSONArray writes = outcome.getJSONArray("writes");
        assertEquals(2, writes.size());
        JSONObject urge = writes.getJSONObject(0).getJSONObject("row");
        assertEquals("URGING", urge.getString("msgscene"));
        // The three id lists are joined with | so one assertion checks them together. The two
        // selected rows give content [11], outsider [82] and inner [901].
        assertEquals("[11]|[82]|[901]", urge.getString("taskcontentids") + "|" + urge.getString("realoutsiderids") + "|"
                + urge.getString("realinnerids"));
        assertEquals(504, writes.getJSONObject(1).getJSONObject("row").getIntValue("msgtemplate"));
        // Each of the two actions asks the parent track list to run refreshtree, so that list
        // records two operations.
        assertEquals("[\"refreshtree\",\"refreshtree\"]", Scenarios.view(outcome, "soeem_evaltracklist").getString("operations"));
    }

    @Test
    void urgeIsRefusedWithoutItsMessageTemplate() {
        // With "" in place of URGE_RETURN, urge is expected to find no matching message template.
        // It reports the failure on the list and writes nothing.
        JSONObject outcome = Runner.run(real("", "evaluator11", selectAndClick(REA, "0", "urge")));
        assertEquals("催办失败：未找到符合条件的消息模板。\n", Scenarios.messages(Scenarios.view(outcome, REA)));
        assertEquals(0, outcome.getJSONArray("writes").size());
    }

    @Test
    void anonymousEvaluatorsShowTheirAccountsAndAreReturnedWhileInProgress() {
        // Status C is expected to allow return. Running it on rows 0 and 1 yields optreturn and
        // then refresh.
        JSONObject list = Scenarios.play(anon("C", "10", "", selectAndClick(ANO, "0, 1", "return")), ANO);
        JSONObject row = list.getJSONArray("rows").getJSONObject(0);
        // gentime is cut to its first ten characters, so only the yyyy-MM-dd date is compared and
        // never the time of day.
        assertEquals("A001|pw-1|2026-11-01|2/2", row.getString("accountanon") + "|" + row.getString("accountanonpd") + "|"
                + row.getString("gentime").substring(0, 10) + "|" + row.getString("evalprogress"));
        assertEquals("[\"optreturn\",\"refresh\"]", list.getString("operations"));
        // Status D is refused with the message that only in-progress tasks may be returned. The
        // grid also hides its selection checkboxes.
        JSONObject paused = Scenarios.play(anon("D", "10", "", selectAndClick(ANO, "0", "return")), ANO);
        assertEquals("只有“进行中”的测评任务允许退回，请刷新查看最新测评任务状态。\n", Scenarios.messages(paused));
        assertEquals("{\"showSelCheckbox\":false}", paused.getJSONObject("controls").getString("gridview"));
    }

    @Test
    void accountsAreLeftOutWhenAnonymousEvaluatorsDoNotLogIn() {
        // An empty step string only opens the list. With 20 as the second argument instead of 10,
        // the rows lack accountanonpd entirely and the accountanon column is hidden.
        JSONObject list = Scenarios.play(anon("C", "20", "", ""), ANO);
        JSONObject row = list.getJSONArray("rows").getJSONObject(0);
        assertFalse(row.containsKey("accountanonpd"));
        assertEquals("{\"visible\":false}", list.getJSONObject("controls").getString("accountanon"));
    }
}
