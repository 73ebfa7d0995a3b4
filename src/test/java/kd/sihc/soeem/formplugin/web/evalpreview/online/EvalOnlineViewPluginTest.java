/*
 * Checks what the PC evaluation page shows on opening and while moving between contents, cards and
 * indicators. It also covers the error cases that block the page. Each test runs an
 * OnlineEvalScenario variant, with a given response mode, task status, Li Si's sub-task, open
 * parameters and denied permissions. It then inspects the page view, the paper shown inside it, or
 * the login error page.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.PAGE;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.PAPER;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.page;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.paper;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalOnlineViewPluginTest {
    /**
     * Li Si's sub-task as saved earlier at status B: 85 on Leadership, option '1' scoring 10 on
     * Attitude, and 95 kept on the Total indicator 49.
     */
    private static final String SAVED = "'taskstatus': 'B', 'totalscore': 95, 'resultentry': [{'indicatorid': 41, 'indicatortype': 'C', 'numerical': 85},"
            + " {'indicatorid': 42, 'indicatortype': 'A', 'numerical': 10, 'singlechoice': '1'}, {'indicatorid': 49, 'numerical': 95}]";

    @Test
    void openListsTheEvaluatorsObjectsAndShowsThePaperOfTheFirst() {
        // An empty steps string only opens content 11 for evaluator 1001.
        JSONObject outcome = Runner.run(scenario(""));
        JSONObject view = Scenarios.view(outcome, PAGE);
        JSONObject model = view.getJSONObject("model");
        assertEquals("11", model.getString("concombo"));
        // The combo lists the two contents 11 and 12, with the chosen one held as its id text.
        assertEquals(2, view.getJSONObject("controls").getJSONObject("concombo").getJSONArray("comboItems").size());
        JSONArray cards = model.getJSONArray("perinfoentity");
        assertEquals("Li Si", cards.getJSONObject(0).getString("pername"));
        // The card's perinfo holds the pernumber, the one field listed in the content's
        // discontent.
        assertEquals("E502", cards.getJSONObject(1).getString("perinfo"));
        assertEquals("待评价", cards.getJSONObject(1).getString("perstatus"));
        // totalnum counts the evaluator's two objects in content 11.
        assertEquals(2, model.getIntValue("totalnum"));
        JSONObject shown = view.getJSONArray("shownForms").getJSONObject(0);
        assertEquals(PAPER, shown.getString("form"));
        // The paper is shown inside the groupflex container of the page.
        assertEquals("groupflex", shown.getString("targetKey"));
        JSONObject paper = Scenarios.view(outcome, PAPER).getJSONObject("model");
        // Paper fields are named by a type prefix plus the indicator id; the total starts at 0
        // before any answer.
        assertTrue(paper.containsKey("num_41") && paper.containsKey("radio_42") && paper.containsKey("text_43"));
        assertEquals(0, paper.getIntValue("num_49"));
    }

    @Test
    void aSecondOpenShowsTheSavedAnswers() {
        // Opening with SAVED fills the paper with the stored answers and total.
        JSONObject outcome = Runner.run(scenario("1", "C", SAVED, "'taskId': '1', 'contentId': 11", "", ""));
        JSONObject paper = Scenarios.view(outcome, PAPER).getJSONObject("model");
        assertEquals(85, paper.getIntValue("num_41"));
        assertEquals("1", paper.getString("radio_42"));
        assertEquals(95, paper.getIntValue("num_49"));
        JSONObject card = Scenarios.view(outcome, PAGE).getJSONObject("model").getJSONArray("perinfoentity").getJSONObject(0);
        assertEquals("已完成", card.getString("perstatus"));
        assertEquals("95分", card.getString("perscore"));
    }

    @Test
    void nextContentLaysOutItsObjectsAndTheirPaper() {
        // aftstep moves to content 12, which evaluates organisations, so no person cards are left
        // and aftstep is disabled on this last content.
        JSONObject outcome = Runner.run(scenario(page("'do': 'click', 'key': 'aftstep'")));
        JSONObject view = Scenarios.view(outcome, PAGE);
        assertEquals("12", view.getJSONObject("model").getString("concombo"));
        assertEquals("Sales", view.getJSONObject("model").getJSONArray("orginfoentity").getJSONObject(0).getString("orgname"));
        assertEquals(0, view.getJSONObject("model").getJSONArray("perinfoentity").size());
        assertFalse(view.getJSONObject("controls").getJSONObject("aftstep").getBooleanValue("enable"));
        assertTrue(Scenarios.view(outcome, PAPER).getJSONObject("model").containsKey("num_44"));
    }

    @Test
    void aContentNoLongerGivenTurnsToTheNextOneAfterConfirm() {
        // Content 13 is not in the task, so the page asks, with callBackId nextcontent, to move
        // on, and after Yes lands on content 12.
        JSONObject view = Scenarios.play(scenario(page("'do': 'setValue', 'field': 'concombo', 'value': '13'") + ","
                + "{'do': 'confirm', 'result': 'Yes'}"), PAGE);
        assertEquals("nextcontent", view.getJSONArray("messages").getJSONObject(0).getString("callBackId"));
        assertEquals("12", view.getJSONObject("model").getString("concombo"));
        assertEquals("Sales", view.getJSONObject("model").getJSONArray("orginfoentity").getJSONObject(0).getString("orgname"));
    }

    @Test
    void nextAndPreviousCardCarryTheAnswersAlong() {
        // Next then previous returns to card 1 with the typed 85 and the total 95 still in place.
        JSONObject outcome = Runner.run(scenario(OnlineEvalScenario.FILL + "," + page("'do': 'click', 'key': 'nextbutton'") + ","
                + page("'do': 'click', 'key': 'previousbutton'")));
        JSONObject paper = Scenarios.view(outcome, PAPER).getJSONObject("model");
        assertEquals(85, paper.getIntValue("num_41"));
        assertEquals(95, paper.getIntValue("num_49"));
        assertEquals(1, Scenarios.view(outcome, PAGE).getJSONObject("model").getIntValue("curnum"));
    }

    @Test
    void scoringByIndicatorListsTheIndicatorsAndOpensThePaperOfOne() {
        // Response mode "2" lists indicators instead of objects and shows the
        // soeem_evalonlinepc_mul paper, so the typed step is redirected to that form.
        JSONObject outcome = Runner.run(scenario("2", "C", "'taskstatus': 'A'", "'taskId': '1', 'contentId': 11", "",
                paper("num_501", "80").replace(PAPER, "soeem_evalonlinepc_mul")));
        JSONArray indicators = Scenarios.view(outcome, PAGE).getJSONObject("model").getJSONArray("indinfoentity");
        // Three of the four indicators of content 11 are listed, Leadership first.
        assertEquals(3, indicators.size());
        assertEquals("Leadership", indicators.getJSONObject(0).getString("indname"));
        JSONObject paper = Scenarios.view(outcome, "soeem_evalonlinepc_mul").getJSONObject("model");
        // In this paper the fields are named after the objects (501, 502), not after the
        // indicators.
        assertEquals(80, paper.getIntValue("num_501"));
        assertTrue(paper.containsKey("num_502"));
    }

    @Test
    void imitationWithoutPermissionIsRefused() {
        // imitate '1' combined with the denied permission shows the refusal and closes the page.
        JSONObject view = Scenarios.play(scenario("1", "C", "'taskstatus': 'A'", "'taskId': '1', 'imitate': '1'",
                "'soeem_evaltask/47150e89000000ac'", ""), PAGE);
        assertEquals("抱歉，您没有权限进行“模拟体验”。\n", Scenarios.messages(view));
        assertTrue(view.getBooleanValue("closed"));
    }

    @Test
    void aTaskNoLongerInProgressShowsTheErrorPage() {
        // Task status D instead of C hides contentflex, lists no cards and shows the error page.
        JSONObject outcome = Runner.run(scenario("1", "D", "'taskstatus': 'A'", "'taskId': '1', 'contentId': 11", "", ""));
        JSONObject view = Scenarios.view(outcome, PAGE);
        assertFalse(view.getJSONObject("controls").getJSONObject("contentflex").getBooleanValue("visible"));
        assertEquals(0, view.getJSONObject("model").getJSONArray("perinfoentity").size());
        assertEquals("抱歉，评价任务已不在进行中。",
                Scenarios.view(outcome, "soeem_loginerrorpage_pc").getJSONObject("controls").getJSONObject("labelap").getString("text"));
    }

    @Test
    void anEvaluatorWithoutSubTasksShowsTheErrorPage() {
        // Employee 2002 has no sub-task in the task, which leads to the not-an-evaluator error
        // page.
        JSONObject outcome = Runner.run(scenario("1", "C", "'taskstatus': 'A'", "'taskId': '1', 'employeeId': 2002", "", ""));
        assertEquals("抱歉，您不是该评价任务的评价者。",
                Scenarios.view(outcome, "soeem_loginerrorpage_pc").getJSONObject("controls").getJSONObject("labelap").getString("text"));
    }
}
