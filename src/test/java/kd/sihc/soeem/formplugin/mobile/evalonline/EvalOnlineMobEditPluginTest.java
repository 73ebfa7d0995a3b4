/*
 * Tests how the mobile evaluation page opens, restores answers, saves, validates input and
 * switches between tabs and contents on the MobileEvalScenario task. Each test runs a scenario and
 * then reads the page view, the object head view, and the group card rows that cards returns.
 * Saved data is checked through the writes for subtask 701, the first person object. Variants of
 * the scenario change the client, the response mode, the task status or the first object's stored
 * subtask.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import static kd.sihc.soeem.formplugin.mobile.evalonline.MobileEvalScenario.FILL;
import static kd.sihc.soeem.formplugin.mobile.evalonline.MobileEvalScenario.GROUP;
import static kd.sihc.soeem.formplugin.mobile.evalonline.MobileEvalScenario.PAGE;
import static kd.sihc.soeem.formplugin.mobile.evalonline.MobileEvalScenario.group;
import static kd.sihc.soeem.formplugin.mobile.evalonline.MobileEvalScenario.page;
import static kd.sihc.soeem.formplugin.mobile.evalonline.MobileEvalScenario.scenario;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.writes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalOnlineMobEditPluginTest {
    /**
     * Form of the head that shows the evaluated object's number and status.
     */
    private static final String OBJ_INFO = "soeem_evalonlinemob_objinfo";

    private static JSONArray cards(JSONObject outcome) {
        return Scenarios.view(outcome, GROUP).getJSONObject("model").getJSONArray("entryentity");
    }

    @Test
    void openShowsATabAnObjectWithTheHeadAndTheGroupCardOfTheFirst() {
        JSONObject outcome = Runner.run(scenario(""));
        JSONObject view = Scenarios.view(outcome, PAGE);
        // concombo holds the opened content id 11, and totalnum counts its two person objects.
        assertEquals("11", view.getJSONObject("model").getString("concombo"));
        assertEquals(2, view.getJSONObject("model").getIntValue("totalnum"));
        // The cached tab ids are the default tab followed by one built for object 502.
        assertEquals("[\"tabpageap_0\",\"evatabpage_502_1\"]", view.getJSONObject("pageCache").getString("cache_tabpageid"));
        JSONObject head = Scenarios.view(outcome, OBJ_INFO).getJSONObject("model");
        // E501 is the first object's pernumber, the field named in the content's discontent entry.
        assertEquals("E501", head.getString("perinfos"));
        assertEquals("待评价", head.getString("perstatus"));
        JSONArray cards = cards(outcome);
        // Row 1 is the Attitude choice card, with its first option text Good in sin_text0; row 2,
        // the Comment card, belongs to object 501.
        assertEquals("Attitude", cards.getJSONObject(1).getString("name"));
        assertEquals("Good", cards.getJSONObject(1).getString("sin_text0"));
        assertEquals(501, cards.getJSONObject(2).getLongValue("evnlonobjid"));
    }

    @Test
    void aSecondOpenRestoresTheSavedAnswers() {
        // The first object's subtask already holds status B, a total of 95 and two answers, which
        // come back into the cards and show the head as finished.
        JSONObject outcome = Runner.run(scenario("mobile", "1", "C", "'taskstatus': 'B', 'totalscore': 95, 'resultentry': ["
                + "{'indicatorid': 41, 'indicatortype': 'C', 'numerical': 85}, {'indicatorid': 42, 'indicatortype': 'A', 'singlechoice': '1'}]", ""));
        assertEquals(85, cards(outcome).getJSONObject(0).getIntValue("score"));
        assertEquals("1", cards(outcome).getJSONObject(1).getString("singlechoice"));
        assertEquals("已完成", Scenarios.view(outcome, OBJ_INFO).getJSONObject("model").getString("perstatus"));
    }

    @Test
    void saveWritesTheCardsAnswersAndShowsThemAgain() {
        JSONObject outcome = Runner.run(scenario(FILL + "," + page("'do': 'click', 'key': 'btn_save'")));
        JSONObject saved = writes(outcome, 701).getJSONObject(0);
        // A save writes status B with a total of 65, the 55 score plus Good's 10, and keeps the
        // group view open with the answers still shown.
        assertEquals("B", saved.getString("taskstatus"));
        assertEquals(65, saved.getIntValue("totalscore"));
        assertEquals("1", saved.getJSONArray("resultentry").getJSONObject(1).getString("singlechoice"));
        assertEquals(55, cards(outcome).getJSONObject(0).getIntValue("score"));
        assertFalse(Scenarios.view(outcome, GROUP).getBooleanValue("closed"));
    }

    @Test
    void aScoreBelowTheLimitAsksForAReason() {
        JSONObject controls = Scenarios.play(scenario(FILL), GROUP).getJSONObject("controls");
        // The reason field shows only on row 0, whose 55 lies below that indicator's
        // needresscorebelow of 60.
        assertTrue(controls.getJSONObject("entryentity[0].cardentryreason").getBooleanValue("visible"));
        assertFalse(controls.getJSONObject("entryentity[1].cardentryreason").getBooleanValue("visible"));
    }

    @Test
    void anotherTabKeepsTheAnswersOfTheTabLeft() {
        // Leaving for object 502's tab and coming back with btn_previous must keep the score and
        // comment typed for 501.
        JSONObject outcome = Runner.run(scenario(FILL + "," + page("'do': 'tab', 'key': 'tabap', 'page': 'evatabpage_502_1'") + ","
                + page("'do': 'click', 'key': 'btn_previous'")));
        assertEquals(1, Scenarios.view(outcome, PAGE).getJSONObject("model").getIntValue("curnum"));
        assertEquals(501, cards(outcome).getJSONObject(0).getLongValue("evnlonobjid"));
        assertEquals(55, cards(outcome).getJSONObject(0).getIntValue("score"));
        assertEquals("Leads well", cards(outcome).getJSONObject(2).getString("text"));
    }

    @Test
    void anotherContentShowsItsObjects() {
        // aftstep switches to content 12, whose single organization 601 gives totalnum 1 and an
        // organization head of type 20.
        JSONObject outcome = Runner.run(scenario(page("'do': 'click', 'key': 'aftstep'")));
        assertEquals("12", Scenarios.view(outcome, PAGE).getJSONObject("model").getString("concombo"));
        assertEquals(1, Scenarios.view(outcome, PAGE).getJSONObject("model").getIntValue("totalnum"));
        assertEquals("20", Scenarios.view(outcome, OBJ_INFO).getJSONObject("params").getString("evaledobjtype"));
        assertEquals(601, cards(outcome).getJSONObject(0).getLongValue("evnlonobjid"));
    }

    @Test
    void scoringByIndicatorShowsATabAnIndicatorWithEveryObject() {
        // Response mode 2 lays the page out by indicator: a 70 entered in the first row of the
        // multi-object view is saved as the 701 total.
        JSONObject outcome = Runner.run(scenario("mobile", "2", "C", "'taskstatus': 'A'",
                "{'form': 'soeem_evalonlinemob_mul', 'do': 'setValue', 'field': 'score', 'value': 70, 'row': 0},"
                        + page("'do': 'click', 'key': 'btn_save'")));
        assertEquals(3, Scenarios.view(outcome, PAGE).getJSONObject("model").getIntValue("totalnum"));
        JSONObject question = Scenarios.view(outcome, "soeem_evalonlinemob_probinfo").getJSONObject("controls");
        assertEquals("1.", question.getJSONObject("num").getString("text"));
        // The range text comes from the Leadership indicator's minimum 0 and maximum 100.
        assertEquals("（0 - 100）", question.getJSONObject("numvalue").getString("text"));
        JSONArray rows = Scenarios.view(outcome, "soeem_evalonlinemob_mul").getJSONObject("model").getJSONArray("entryentity");
        assertEquals("Wang Wu", rows.getJSONObject(1).getString("pername"));
        assertEquals(70, rows.getJSONObject(0).getIntValue("score"));
        assertEquals(70, writes(outcome, 701).getJSONObject(0).getIntValue("totalscore"));
    }

    @Test
    void aScoreOutOfRangeIsRefused() {
        // 120 exceeds the maximum of 100, so a range message is shown and the cell stays empty.
        JSONObject card = Scenarios.play(scenario(group("'do': 'setValue', 'field': 'score', 'value': 120, 'row': 0")), GROUP);
        assertEquals("分值需在0 - 100之间。\n", Scenarios.messages(card));
        assertEquals(null, card.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).get("score"));
    }

    @Test
    void aTaskNoLongerInProgressShowsTheMobileErrorPage() {
        // Task status E hides the content and opens the mobile error page with its message.
        JSONObject outcome = Runner.run(scenario("mobile", "1", "E", "'taskstatus': 'A'", ""));
        assertFalse(Scenarios.view(outcome, PAGE).getJSONObject("controls").getJSONObject("contentflex").getBooleanValue("visible"));
        assertEquals("抱歉，评价任务已不在进行中。",
                Scenarios.view(outcome, "soeem_loginerrorpage_m").getJSONObject("controls").getJSONObject("labelap").getString("text"));
    }

    @Test
    void aPcClientIsSentToThePcPage() {
        // A PC client closes the mobile page and opens the PC page with the same content id.
        JSONObject outcome = Runner.run(scenario("pc", "1", "C", "'taskstatus': 'A'", ""));
        assertTrue(Scenarios.view(outcome, PAGE).getBooleanValue("closed"));
        assertEquals("11", Scenarios.view(outcome, "soeem_evalonlinepc").getJSONObject("params").getString("contentId"));
    }
}
