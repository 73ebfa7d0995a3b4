/*
 * Tests the mobile evaluation page's buttons by running steps on the MobileEvalScenario task:
 * single submit, refusal of an incomplete submit, submit-all across both contents, and waiver.
 * Each test checks the page and group-card views the run produced and the subtask rows written,
 * which writes reads by subtask id.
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

import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalOnlineButtonMobEditPluginTest {
    /**
     * Step that answers the confirmation dialog raised by the submit and waiver buttons, choosing
     * Yes.
     */
    private static final String YES = "{'do': 'confirm', 'result': 'Yes'}";

    @Test
    void submitAsksThenSubmitsTheObjectAndTurnsToTheNext() {
        JSONObject outcome = Runner.run(scenario(FILL + "," + page("'do': 'click', 'key': 'btn_submit'") + "," + YES));
        JSONObject view = Scenarios.view(outcome, PAGE);
        // The messages come in order: the confirmation prompt first, then the success tip.
        assertEquals("提交后不再允许修改，将进入下一个评价，确定提交？\n提交成功。\n", Scenarios.messages(view));
        assertEquals("C", writes(outcome, 701).getJSONObject(0).getString("taskstatus"));
        // After the submit the page moves on to the second object's tab, and its group card is
        // reloaded for object 502.
        assertEquals("evatabpage_502_1", view.getJSONObject("pageCache").getString("cache_curtabpageid"));
        assertEquals(502, Scenarios.view(outcome, GROUP).getJSONObject("params").getLongValue("evnlonobjid"));
    }

    @Test
    void submitWithMustFillItemsMissingIsRefused() {
        // Only the first card row gets a score, so the required Attitude choice stays empty and
        // the submit is refused with nothing written.
        JSONObject outcome = Runner.run(scenario(group("'do': 'setValue', 'field': 'score', 'value': 85, 'row': 0") + ","
                + page("'do': 'click', 'key': 'btn_submit'")));
        assertEquals("Li Si:Attitude评价信息不完整。\n", Scenarios.messages(Scenarios.view(outcome, PAGE)));
        assertTrue(outcome.getJSONArray("writes").isEmpty());
    }

    @Test
    void submitAllSubmitsEveryContentOnceAllAreAnswered() {
        // Fills the first object with FILL, moves to the second with btn_next, scores it 75 and
        // taps an option, then uses aftstep to go to the Departments content, whose Service score
        // is still empty.
        String all = FILL + "," + page("'do': 'click', 'key': 'btn_next'") + ","
                + group("'do': 'setValue', 'field': 'score', 'value': 75, 'row': 0") + "," + group("'do': 'rowClick', 'key': 'entryentity', 'row': 1")
                + "," + group("'do': 'click', 'key': 'sin_selectbox1'") + "," + page("'do': 'click', 'key': 'aftstep'");
        JSONObject refused = Scenarios.play(scenario(all + "," + page("'do': 'click', 'key': 'btn_submitall'")), PAGE);
        JSONObject message = refused.getJSONArray("messages").getJSONObject(0);
        assertEquals("提交失败", message.getString("text"));
        // The detail names the content on its first line and, after a CRLF, the organization with
        // its missing indicator.
        assertEquals("Departments:\r\nSales：Service评价信息不完整。", message.getString("detail"));
        JSONObject outcome = Runner.run(scenario(all + "," + group("'do': 'setValue', 'field': 'score', 'value': 8, 'row': 0") + ","
                + page("'do': 'click', 'key': 'btn_submitall'") + "," + YES));
        assertEquals("提交成功，您已完成所有评价任务，感谢您的参与。", Scenarios.view(outcome, PAGE).getJSONArray("messages").getJSONObject(1).getString("text"));
        for (long subTask : new long[]{701, 702, 703}) {
            // Takes the newest write of each subtask, since one subtask may appear in several
            // writes.
            JSONObject last = writes(outcome, subTask).getJSONObject(writes(outcome, subTask).size() - 1);
            assertEquals("C", last.getString("taskstatus"));
        }
        // 65 agrees with the 55 entered plus the 10 that the Good option scores.
        assertEquals(65, writes(outcome, 701).getJSONObject(writes(outcome, 701).size() - 1).getIntValue("totalscore"));
        assertEquals(8, writes(outcome, 703).getJSONObject(0).getJSONArray("resultentry").getJSONObject(0).getIntValue("numerical"));
    }

    @Test
    void waiverLeavesTheObjectWithoutAnswersAndLocksItsCard() {
        JSONObject outcome = Runner.run(scenario(page("'do': 'click', 'key': 'btn_annowaiver'") + "," + YES));
        JSONObject waived = writes(outcome, 701).getJSONObject(0);
        assertEquals("D", waived.getString("taskstatus"));
        // A waiver keeps no answers: the written result entry is empty and the card's content flex
        // is disabled.
        assertTrue(waived.getJSONArray("resultentry").isEmpty());
        assertFalse(Scenarios.view(outcome, GROUP).getJSONObject("controls").getJSONObject("groupcontentflex").getBooleanValue("enable"));
    }
}
