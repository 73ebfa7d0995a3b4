/*
 * Checks the save, submit, submit-all and waiver buttons of the PC evaluation page against the
 * OnlineEvalScenario data. Each test chains steps, mostly typed answers (FILL), a button click and
 * a Yes to the confirmation. It runs them and then reads either the sub-task rows written to the
 * store, filtered per sub-task id by writes, or the page and paper views. Sub-task status goes to
 * B on save, C on submit and D on waiver, and the object cards on the page mirror it.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.FILL;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.PAGE;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.PAPER;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.page;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.paper;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.scenario;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.writes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalOnlineButtonPCEditPluginTest {
    /**
     * Answers the confirmation dialog with Yes; it must follow the click that raises the dialog.
     */
    private static final String CONFIRM = "{'do': 'confirm', 'result': 'Yes'}";

    /**
     * Aims a click at a button of the evaluation page rather than at the paper form.
     */
    private static String click(String key) {
        return page("'do': 'click', 'key': '" + key + "'");
    }

    @Test
    void saveWritesTheAnswersAndTheTotalToTheSubTask() {
        // Li Si's answers are typed, then saved; writes keeps only the rows written for his
        // sub-task 701.
        JSONObject outcome = Runner.run(scenario(FILL + "," + click("savebutton")));
        JSONObject subTask = writes(outcome, 701).getJSONObject(0);
        assertEquals("B", subTask.getString("taskstatus"));
        // The total is 85 for Leadership plus 10 for the Good option of Attitude; the comment adds
        // no score.
        assertEquals(95, subTask.getIntValue("totalscore"));
        // Result rows follow the indicators 41, 42 and 43: a number, the chosen option key and the
        // comment text.
        JSONArray results = subTask.getJSONArray("resultentry");
        assertEquals(85, results.getJSONObject(0).getIntValue("numerical"));
        assertEquals("1", results.getJSONObject(1).getString("singlechoice"));
        assertEquals("Leads well", results.getJSONObject(2).getString("textresult"));
        // The first object card shows the completed status and the total with the 分 suffix.
        JSONObject card = Scenarios.view(outcome, PAGE).getJSONObject("model").getJSONArray("perinfoentity").getJSONObject(0);
        assertEquals("已完成", card.getString("perstatus"));
        assertEquals("95分", card.getString("perscore"));
    }

    @Test
    void anOptionChosenOnThePhoneKeepsItsScoreWhenSavedOnThePc() {
        // Option '1' arrives already holding its score of 10 in numerical, as saved from the
        // phone.
        String saved = "'taskstatus': 'B', 'resultentry': [{'indicatorid': 41, 'indicatortype': 'C', 'numerical': 85},"
                + " {'indicatorid': 42, 'indicatortype': 'A', 'numerical': 10, 'singlechoice': '1'}]";
        // Nothing is typed on the PC before save, yet the total must still come to 85 + 10 = 95
        // and the option row must keep its 10.
        JSONObject outcome = Runner.run(scenario("1", "C", saved, "'taskId': '1', 'contentId': 11", "", click("savebutton")));
        JSONObject subTask = writes(outcome, 701).getJSONObject(0);
        assertEquals(95, subTask.getIntValue("totalscore"));
        assertEquals(10, subTask.getJSONArray("resultentry").getJSONObject(1).getIntValue("numerical"));
    }

    @Test
    void submitAfterConfirmSubmitsTheObjectAndTurnsToTheNext() {
        JSONObject outcome = Runner.run(scenario(FILL + "," + click("submitbutton") + "," + CONFIRM));
        // Submit, once confirmed, moves sub-task 701 to status C.
        assertEquals("C", writes(outcome, 701).getJSONObject(0).getString("taskstatus"));
        JSONObject view = Scenarios.view(outcome, PAGE);
        // The confirmation prompt and the success notice are both shown, in that order.
        assertEquals("提交后不再允许修改，将进入下一个评价，确定提交？\n提交成功。\n", Scenarios.messages(view));
        // curnum moves from 1 to 2, so the page turns to Wang Wu, the next object.
        assertEquals(2, view.getJSONObject("model").getIntValue("curnum"));
        assertEquals("已提交", view.getJSONObject("model").getJSONArray("perinfoentity").getJSONObject(0).getString("perstatus"));
    }

    @Test
    void submitWithMustFillItemsMissingIsCancelled() {
        // Only the comment is typed, so the required indicators 41 and 42 stay empty while 43 is
        // not required.
        JSONObject outcome = Runner.run(scenario(paper("text_43", "'a comment'") + "," + click("submitbutton")));
        JSONObject message = Scenarios.view(outcome, PAGE).getJSONArray("messages").getJSONObject(0);
        assertEquals("提交失败", message.getString("text"));
        // The detail names the object and each missing required indicator, joined by 、.
        assertEquals("Li Si:Leadership、Attitude评价信息不完整。", message.getString("detail"));
        // A cancelled submit leaves no write in the store at all.
        assertEquals(0, outcome.getJSONArray("writes").size());
    }

    @Test
    void aSubmittedObjectIsNotSavedAgain() {
        // Li Si's sub-task is already at status C, so save only raises the subtaskfinish message.
        JSONObject outcome = Runner.run(scenario("1", "C", "'taskstatus': 'C'", "'taskId': '1', 'contentId': 11", "", click("savebutton")));
        JSONObject message = Scenarios.view(outcome, PAGE).getJSONArray("messages").getJSONObject(0);
        assertEquals("subtaskfinish", message.getString("callBackId"));
        assertEquals(0, outcome.getJSONArray("writes").size());
    }

    @Test
    void submitAllNamesWhatIsMissingInEveryContent() {
        // Li Si is filled but Wang Wu and Sales are not; the detail groups each incomplete object
        // under its content name, separated by \r\n.
        JSONObject view = Scenarios.play(scenario(FILL + "," + click("suballbutton")), PAGE);
        JSONObject message = view.getJSONArray("messages").getJSONObject(0);
        assertEquals("提交失败", message.getString("text"));
        assertEquals("Team leads:\r\nWang Wu:Leadership、Attitude评价信息不完整。\r\nDepartments:\r\nSales:Service评价信息不完整。",
                message.getString("detail"));
    }

    /** The evaluator's objects of the first content were taken out of it: the later content is still checked. */
    @Test
    void submitAllNamesWhatIsMissingAfterAContentWithoutTheEvaluatorsObjects() {
        // The replace must match the objinfopersubentry text of the template exactly, or content
        // 11 keeps its two objects and the case is not built; Zhao Liu (503) has no sub-task of
        // evaluator 1001.
        String scenario = scenario("1", "C", "'taskstatus': 'A'", "'taskId': '1', 'contentId': 12", "", click("suballbutton")).replace(
                "{'id': 501, 'pername': 'Li Si', 'pernumber': 'E501'}, {'id': 502, 'pername': 'Wang Wu', 'pernumber': 'E502'}",
                "{'id': 503, 'pername': 'Zhao Liu', 'pernumber': 'E503'}");
        JSONObject message = Scenarios.play(scenario, PAGE).getJSONArray("messages").getJSONObject(0);
        // Content 11 adds no line, so only the Departments block remains.
        assertEquals("Departments:\r\nSales:Service评价信息不完整。", message.getString("detail"));
    }

    @Test
    void submitAllSubmitsEveryContentAfterConfirm() {
        // Fills Li Si, clicks card 1 for Wang Wu (70 and Fair), moves to content 12 with aftstep,
        // scores Sales 8.5, then submits all with confirmation.
        String steps = FILL + "," + page("'do': 'rowClick', 'key': 'perinfoentity', 'row': 1") + "," + paper("num_41", "70") + ","
                + paper("radio_42", "'2'") + "," + click("aftstep") + "," + paper("num_44", "8.5") + "," + click("suballbutton") + "," + CONFIRM;
        JSONObject outcome = Runner.run(scenario(steps));
        JSONArray lastWrites = outcome.getJSONArray("writes");
        // Wang Wu's last write totals 70 + 5 for Fair = 75.
        assertEquals(75, writes(outcome, 702).getJSONObject(writes(outcome, 702).size() - 1).getIntValue("totalscore"));
        // The last write of each of the sub-tasks 701, 702 and 703 must carry status C.
        for (long id : new long[]{701, 702, 703}) {
            JSONArray rows = writes(outcome, id);
            assertEquals("C", rows.getJSONObject(rows.size() - 1).getString("taskstatus"));
        }
        assertTrue(lastWrites.size() >= 3);
        assertTrue(Scenarios.messages(Scenarios.view(outcome, PAGE)).endsWith("提交成功，您已完成所有评价任务，感谢您的参与。\n"));
        // Once everything is submitted, the paper's num_44 is no longer editable.
        assertFalse(Scenarios.view(outcome, PAPER).getJSONObject("controls").getJSONObject("num_44").getBooleanValue("enable"));
    }

    @Test
    void submitAllIsRefusedWhileTheContentHoldsAnObjectThePageDoesNot() {
        // The same steps run without FILL, against data where Li Si's sub-task belongs to
        // evaluator 1002.
        String steps = paper("num_41", "70") + "," + paper("radio_42", "'2'") + "," + click("aftstep") + "," + paper("num_44", "8.5") + ","
                + click("suballbutton") + "," + CONFIRM;
        // Evaluator 1001 is then given only Wang Wu in content 11 while the content still holds Li
        // Si, so submit all is refused.
        JSONObject outcome = Runner.run(scenario("1", "C", "'taskstatus': 'A', 'evalinternalper': 1002", "'taskId': '1', 'contentId': 11", "", steps));
        assertTrue(Scenarios.messages(Scenarios.view(outcome, PAGE)).endsWith("评价对象有新增，请评价新增的对象后再提交。\n"));
        // No written row reaches status C.
        assertTrue(outcome.getJSONArray("writes").stream().noneMatch(write -> "C".equals(((JSONObject) write).getJSONObject("row").getString("taskstatus"))));
    }

    @Test
    void waiverAfterConfirmWaivesTheObject() {
        // The waiver, once confirmed, writes status D with an empty result entry, marks the card
        // as waived and hides the waiver button.
        JSONObject outcome = Runner.run(scenario(click("annoabsbutton") + "," + CONFIRM));
        JSONObject subTask = writes(outcome, 701).getJSONObject(0);
        assertEquals("D", subTask.getString("taskstatus"));
        assertEquals(0, subTask.getJSONArray("resultentry").size());
        JSONObject view = Scenarios.view(outcome, PAGE);
        assertEquals("已弃权", view.getJSONObject("model").getJSONArray("perinfoentity").getJSONObject(0).getString("perstatus"));
        assertFalse(view.getJSONObject("controls").getJSONObject("annoabsbutton").getBooleanValue("visible"));
    }

    @Test
    void eachAnswerShowsTheTotalScoreAndCachesItForTheContent() {
        // FILL alone, without any save, already updates the total on the paper and on the card.
        JSONObject outcome = Runner.run(scenario(FILL));
        assertEquals(95, Scenarios.view(outcome, PAPER).getJSONObject("model").getIntValue("num_49"));
        JSONObject view = Scenarios.view(outcome, PAGE);
        assertEquals("95分", view.getJSONObject("model").getJSONArray("perinfoentity").getJSONObject(0).getString("perscore"));
        // The total is cached under a key ending in the content id, here 11.
        assertTrue(view.getJSONObject("pageCache").containsKey("contentTotalScore11"));
    }
}
