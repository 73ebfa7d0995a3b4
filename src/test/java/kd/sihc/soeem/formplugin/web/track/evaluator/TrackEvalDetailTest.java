/*
 * Tests the evaluator progress detail soeem_trackevaldetail reached from the real-name and
 * anonymous tracking lists, with scenarios built by TrackScenario's real and anon and its step
 * helpers. detail selects list row 0 and clicks progressdetail before any extra steps, and onRow
 * selects detail rows and clicks a toolbar item, so each test reads as list, then detail, then
 * action. Checks cover the header, objects, embedded result tabs and group page, the evaluation
 * drawer, progress after an online submit, and the return action with its writes and messages.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import static kd.sihc.soeem.formplugin.web.track.TrackScenario.URGE_RETURN;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.anon;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.click;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.item;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.on;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.real;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class TrackEvalDetailTest {
    private static final String DETAIL = "soeem_trackevaldetail";
    private static final String GROUP = "soeem_trackevalgroup";

    /** The progress detail of list row 0 of the evaluator list, then the steps on the detail. */
    private static String detail(String list, String steps) {
        // Empty steps add nothing, so no stray comma reaches the step array.
        return select(list, "billlistap", "0") + "," + click(list, "progressdetail") + (steps.isEmpty() ? "" : "," + steps);
    }

    private static String onRow(String entry, String rows, String item) {
        return select(DETAIL, entry, rows) + "," + item(DETAIL, "advcontoolbarap", item);
    }

    @Test
    void detailShowsTheEvaluatorHisObjectsAndATabAGroupWithItsScore() {
        // An empty first argument, unlike URGE_RETURN, means no message template, which the last
        // test shows making return fail.
        JSONObject outcome = Runner.run(real("", "evaluator11", detail("soeem_trackevaluatorrea", "")));
        JSONObject page = Scenarios.view(outcome, DETAIL);
        JSONObject model = page.getJSONObject("model");
        // The header takes the evaluator's name and photo path.
        assertEquals("Wang|/image/photo/951.png", model.getString("name") + "|" + model.getString("headsculpture"));
        JSONArray objects = model.getJSONArray("perentryentity");
        // Li is evaluated (status C) on sub-task 701; Zhou is not yet (status A), on 702.
        assertEquals("Li C 701|Zhou A 702", objects.getJSONObject(0).getString("pername") + " " + objects.getJSONObject(0).getString("evalstatus")
                + " " + objects.getJSONObject(0).getString("persubtaskfid") + "|" + objects.getJSONObject(1).getString("pername") + " "
                + objects.getJSONObject(1).getString("evalstatus") + " " + objects.getJSONObject(1).getString("persubtaskfid"));
        // One of the two objects is done.
        assertEquals("{\"text\":\"1\"}", page.getJSONObject("controls").getString("completenum"));
        JSONArray tabs = page.getJSONArray("shownForms");
        // Two result tabs: evalresflex22 with overAll 1 and evalresflex51 with overAll 0.
        assertEquals("evalresflex22 1|evalresflex51 0", tabs.getJSONObject(0).getString("targetKey") + " "
                + tabs.getJSONObject(0).getJSONObject("params").getString("overAll") + "|" + tabs.getJSONObject(1).getString("targetKey")
                + " " + tabs.getJSONObject(1).getJSONObject("params").getString("overAll"));
        JSONObject group = Scenarios.view(outcome, GROUP);
        // The group page shows Ability with score 85.4 and its indicators in indicgroupseq order,
        // 62 then 61.
        assertEquals("Ability（分组评分：85.4）", group.getJSONObject("controls").getJSONObject("groupname").getString("text"));
        JSONArray indicators = group.getJSONArray("shownForms");
        assertEquals("62 1|61 2", indicators.getJSONObject(0).getJSONObject("params").getString("indicatorId") + " "
                + indicators.getJSONObject(0).getJSONObject("params").getString("indicgroupseq") + "|"
                + indicators.getJSONObject(1).getJSONObject("params").getString("indicatorId") + " "
                + indicators.getJSONObject(1).getJSONObject("params").getString("indicgroupseq"));
    }

    @Test
    void onlyEvaluatedRowsShowTheirEvaluationInTheDrawer() {
        // vieweval on row 1, which is not evaluated, only warns; on row 0 it opens the drawer, the
        // third form after the two tabs.
        JSONObject page = Scenarios.play(real("", "evaluator11", detail("soeem_trackevaluatorrea",
                onRow("perentryentity", "1", "vieweval") + "," + onRow("perentryentity", "0", "vieweval"))), DETAIL);
        assertEquals("只有“已评价”的数据允许查看评价详情。\n", Scenarios.messages(page));
        JSONObject drawer = page.getJSONArray("shownForms").getJSONObject(2);
        assertEquals("soeem_evaluationinfo Drawer", drawer.getString("form") + " " + drawer.getString("showType"));
        // The drawer params carry evaluator source 10, the evaluated entry, the evaluator, the
        // task and the content.
        assertEquals("{\"evaluatorsource\":\"10\",\"evaluatedentryid\":41,\"evaluatorid\":\"901\",\"evaltask\":1,\"taskcontentid\":11}",
                drawer.getString("params"));
    }

    /** Wang, proxied from the list, submits all on the online page: the list (refreshed) and his detail follow. */
    @Test
    void objectsSubmittedOnTheOnlinePageShowEvaluatedWithTheProgress() {
        String rea = "soeem_trackevaluatorrea";
        // Proxies list row 0 onto the online page, submits all with Yes, refreshes the list and
        // opens the detail of the same row.
        JSONObject outcome = Runner.run(real("", "evaluator11", select(rea, "billlistap", "0") + "," + click(rea, "proxyrecord") + ","
                + click("soeem_evalonlinepc", "suballbutton") + ", {'do': 'confirm', 'result': 'Yes'},"
                + on(rea, "'do': 'operate', 'key': 'refresh'") + "," + detail(rea, "")));
        // Both objects now count as completed, in the list and in the detail.
        assertEquals("2/2", Scenarios.view(outcome, rea).getJSONArray("rows").getJSONObject(0).getString("evalprogress"));
        JSONObject page = Scenarios.view(outcome, DETAIL);
        JSONArray objects = page.getJSONObject("model").getJSONArray("perentryentity");
        assertEquals("Li C|Zhou C", objects.getJSONObject(0).getString("pername") + " " + objects.getJSONObject(0).getString("evalstatus")
                + "|" + objects.getJSONObject(1).getString("pername") + " " + objects.getJSONObject(1).getString("evalstatus"));
        assertEquals("{\"text\":\"2\"}", page.getJSONObject("controls").getString("completenum"));
    }

    @Test
    void returnSetsTheSubTaskToEvaluateAgainAndMessagesTheEvaluator() {
        // return with nothing selected asks for a selection; on row 0 it succeeds.
        JSONObject outcome = Runner.run(real(URGE_RETURN, "evaluator11", detail("soeem_trackevaluatorrea",
                item(DETAIL, "advcontoolbarap", "return") + "," + onRow("perentryentity", "0", "return"))));
        assertEquals("请选择要执行的数据。\n退回成功。\n", Scenarios.messages(Scenarios.view(outcome, DETAIL)));
        // Writes come in order: sub-task 701 back to status A, the tracking record's completed
        // count to 0, a RETURN message to inner person 901, then an application log row.
        JSONArray writes = outcome.getJSONArray("writes");
        assertEquals("bes_evalsubtask 701 A", writes.getJSONObject(0).getString("entity") + " "
                + writes.getJSONObject(0).getJSONObject("row").getString("id") + " "
                + writes.getJSONObject(0).getJSONObject("row").getString("taskstatus"));
        assertEquals("bes_trackevaluatorreal 0", writes.getJSONObject(1).getString("entity") + " "
                + writes.getJSONObject(1).getJSONObject("row").getString("completeevalnum"));
        assertEquals("RETURN [901]", writes.getJSONObject(2).getJSONObject("row").getString("msgscene") + " "
                + writes.getJSONObject(2).getJSONObject("row").getString("realinnerids"));
        assertEquals("bos_applog", writes.getJSONObject(3).getString("entity"));
    }

    @Test
    void aSpecificAnonymousEvaluatorGetsNoReturn() {
        String steps = detail("soeem_trackevaluatorano", "");
        // Return is visible for specificevaluator 10; the replace turns the same scenario to 20,
        // which hides it, and only works while anon writes that exact text.
        JSONObject page = Scenarios.play(anon("C", "10", "", steps), DETAIL);
        assertEquals(true, page.getJSONObject("controls").getJSONObject("return").getBoolean("visible"));
        JSONObject specific = Scenarios.play(anon("C", "10", "", steps).replace("'specificevaluator': '10'", "'specificevaluator': '20'"), DETAIL);
        assertEquals(false, specific.getJSONObject("controls").getJSONObject("return").getBoolean("visible"));
    }

    @Test
    void returnOfSeveralRowsListsThoseNotEvaluatedAndNeedsATemplate() {
        // Returns rows 0 and 1 of the organization entry; one is neither evaluated nor abstained
        // and fails, so the operation result page reports two rows, one success and one failure.
        String steps = detail("soeem_trackevaluatorano", onRow("orgentryentity", "0, 1", "return"));
        JSONObject outcome = Runner.run(anon("C", "10", URGE_RETURN, steps));
        JSONObject result = Scenarios.view(outcome, "bos_operationresult");
        assertEquals("{\"title\":\"共2条，成功1条，失败1条。\",\"messages\":[\"Service：仅“已评价”或“弃权”的数据允许退回。\"],\"success\":false}",
                result.getString("params"));
        // The row that succeeded is sub-task 711, set back to status A.
        assertEquals("711 A", outcome.getJSONArray("writes").getJSONObject(1).getJSONObject("row").getString("id") + " "
                + outcome.getJSONArray("writes").getJSONObject(1).getJSONObject("row").getString("taskstatus"));
        // The same steps without a template make return fail with a missing-template message.
        JSONObject noTemplate = Scenarios.play(anon("C", "10", "", steps), DETAIL);
        assertEquals("退回失败，未找到符合条件的消息模板，请检查消息模板数据。\n", Scenarios.messages(noTemplate));
    }
}
