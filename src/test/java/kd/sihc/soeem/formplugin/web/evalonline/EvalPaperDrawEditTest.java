/*
 * Checks how the evaluation paper is drawn from the indicators of content 11 in
 * OnlineEvalScenario. It also checks how the paper reacts to typed scores. Each test runs a
 * scenario, either whole through Runner.run or through Scenarios.play for the paper form. It then
 * inspects the paper's controls, model and page cache, and in one case the page cache of the
 * evaluation page that holds the paper.
 */
package kd.sihc.soeem.formplugin.web.evalonline;

import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.PAGE;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.PAPER;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.paper;
import static kd.sihc.soeem.formplugin.web.evalpreview.online.OnlineEvalScenario.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalPaperDrawEditTest {
    @Test
    void thePaperIsDrawnFromTheIndicatorsOfTheContent() {
        // An empty steps string just opens the page; the full outcome is kept so both the paper
        // and the page can be read from one run.
        JSONObject outcome = Runner.run(scenario(""));
        JSONObject paper = Scenarios.view(outcome, PAPER);
        JSONObject controls = paper.getJSONObject("controls");
        // Indicator 42 is a type A indicator with options Good and Fair at sequence 1 and 2, so
        // its radio carries them as numbered options.
        assertEquals("Attitude", controls.getJSONObject("radio_42").getJSONObject("metadata").getString("caption"));
        assertEquals("[\"1:Good\",\"2:Fair\"]", controls.getJSONObject("radio_42").getJSONObject("metadata").getString("options"));
        // num_49 is the Total indicator (indicatorclassify '2'): it is drawn but cannot be typed
        // into.
        assertFalse(controls.getJSONObject("num_49").getBooleanValue("enable"));
        // Stripping brackets and quotes from the subpages array turns a one-entry list such as
        // ["abc"] into abc, so the page must record exactly the paper as its sub page.
        assertEquals(Scenarios.view(outcome, PAGE).getJSONObject("pageCache").getString("paperPageId"),
                Scenarios.view(outcome, PAGE).getJSONObject("pageCache").getString("subpages").replaceAll("[\\[\\]\"]", ""));
    }

    @Test
    void aScoreBelowTheLimitAsksForAReason() {
        // Indicator 41 has needresscorebelow 60: 40 shows reason_41, and a later 75 on the same
        // field hides it again.
        JSONObject controls = Scenarios.play(scenario(paper("num_41", "40")), PAPER).getJSONObject("controls");
        assertTrue(controls.getJSONObject("reason_41").getBooleanValue("visible"));
        controls = Scenarios.play(scenario(paper("num_41", "40") + "," + paper("num_41", "75")), PAPER).getJSONObject("controls");
        assertFalse(controls.getJSONObject("reason_41").getBooleanValue("visible"));
    }

    @Test
    void aClearedScoreBecomesNullAndIsMarked() {
        // Setting '' after 40 clears the score: the model value becomes null, clear_num_41 is
        // cached as "true", and the reason box is hidden once more.
        JSONObject paper = Scenarios.play(scenario(paper("num_41", "40") + "," + paper("num_41", "''")), PAPER);
        assertNull(paper.getJSONObject("model").get("num_41"));
        assertEquals("true", paper.getJSONObject("pageCache").getString("clear_num_41"));
        assertFalse(paper.getJSONObject("controls").getJSONObject("reason_41").getBooleanValue("visible"));
    }
}
