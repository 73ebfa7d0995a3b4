/*
 * Tests the evaluator popup of the anonymous relation adjustment. Each test plays scripted steps
 * through AnonAdjustScenario and then reads views from the outcome. Every run first clicks
 * navigation row 1 of the main form, which opens the evaluator grid of the first content. It then
 * acts on that grid and checks the popup's messages, its rows and the main form's page cache. The
 * cases are: generating the missing evaluators of a main body, refusing to delete an evaluator who
 * has evaluated, and generating up to the content's limit when the content has no main bodies.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import static kd.sihc.soeem.formplugin.web.track.anonadjust.AnonAdjustScenario.EVALUATORS;
import static kd.sihc.soeem.formplugin.web.track.anonadjust.AnonAdjustScenario.MAIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class AnonAdjustPopEvaluatorPluginTest {
    /**
     * Shared first step, ending with a comma so the test's own steps can be appended directly.
     */
    private static final String OPEN = "{'do': 'rowClick', 'form': 'soeem_adjustevalrelation', 'key': 'naventry', 'row': 1},";

    /**
     * Reads the evaluator rows as the popup's model holds them at the end of the run, after every
     * step has been applied.
     */
    private static JSONArray grid(JSONObject outcome) {
        return Scenarios.view(outcome, EVALUATORS).getJSONObject("model").getJSONArray("evaluatorsetentry");
    }

    @Test
    void missingEvaluatorsOfAMainBodyAreGeneratedWithAccounts() {
        // The first click finds both Superior rows matching their participant number 2, so nothing
        // is generated. Raising row 0's participant number to 3 makes the second click add one
        // Superior evaluator.
        JSONObject outcome = AnonAdjustScenario.run(OPEN + "{'do': 'click', 'key': 'gendiffevaluator'},"
                + "{'do': 'setValue', 'field': 'participantnumber', 'row': 0, 'value': 3},"
                + "{'do': 'click', 'key': 'gendiffevaluator'}");
        assertEquals("各评价主体的评价者总数等于参与人数，无需生成差额评价者。\n生成差额评价者成功。\n",
                Scenarios.messages(Scenarios.view(outcome, EVALUATORS)));
        // Index 2 follows the two existing Superior rows, so the new Superior row sits before the
        // Peer row, and the grid grows from three rows to four.
        JSONObject added = grid(outcome).getJSONObject(2);
        assertEquals(4, grid(outcome).size());
        assertEquals("004 Superior", added.getString("evaluatornumber") + " " + added.getString("evalbodynameref"));
        // The account follows the content's prefix PJ plus four digits. The password follows ab,
        // then #, then four digits.
        assertTrue(added.getString("accountanon").matches("PJ\\d{4}") && added.getString("passwordanon").matches("ab#\\d{4}"));
        // The raised participant number is also kept for the main body in the main form's page
        // cache.
        assertTrue(Scenarios.view(outcome, MAIN).getJSONObject("pageCache").getString("anon_main_body").contains("\"participantNum\":3"));
    }

    @Test
    void anEvaluatorWhoEvaluatedIsNotDeleted() {
        // Evaluator 001 has one completed evaluation, so deleting row 0 is refused. Row 1 (002)
        // has none, so its delete asks for confirmation, which is answered Yes.
        JSONObject outcome = AnonAdjustScenario.run(AnonAdjustScenario.data(new int[]{1, 0, 0}, new int[3]), "", OPEN
                + "{'do': 'selectRows', 'key': 'evaluatorsetentry', 'rows': [0]}, {'do': 'click', 'key': 'deleteevaluator'},"
                + "{'do': 'selectRows', 'key': 'evaluatorsetentry', 'rows': [1]}, {'do': 'click', 'key': 'deleteevaluator'},"
                + "{'do': 'confirm', 'result': 'Yes'}");
        assertEquals("“评价者001”已经进行了评价，不能删除。\n删除后不可恢复，确定继续？\n删除成功。\n",
                Scenarios.messages(Scenarios.view(outcome, EVALUATORS)));
        // Only the deleted evaluator's number is cached on the main form, and the grid keeps the
        // other two rows.
        assertEquals("[\"002\"]", Scenarios.view(outcome, MAIN).getJSONObject("pageCache").getString("del_evaluator_num_list"));
        assertEquals(2, grid(outcome).size());
    }

    @Test
    void withoutMainBodiesTheLimitGoesToTheContentAndDecidesHowManyAreGenerated() {
        // Setting both codes to 20 puts the content in the case the test name describes. A limit
        // of 3 equals the three existing evaluators, so the first click generates nothing.
        JSONObject data = AnonAdjustScenario.data(new int[3], new int[3]);
        JSONObject content = data.getJSONArray("bes_evaltask").getJSONObject(0).getJSONArray("contententryentity").getJSONObject(0);
        content.put("evalmainbody", "20");
        content.put("anonmode", "20");
        content.put("evaluatornummax", 3);
        // Raising the limit to 5 lets the second click add evaluators 004 and 005.
        JSONObject outcome = AnonAdjustScenario.run(data, "", OPEN + "{'do': 'click', 'key': 'gendiffevaluator'},"
                + "{'do': 'setValue', 'field': 'evaluatornummax', 'value': 5}, {'do': 'click', 'key': 'gendiffevaluator'}");
        assertEquals("评价者总数等于人数上限，无需生成差额评价者。\n生成差额评价者成功。\n",
                Scenarios.messages(Scenarios.view(outcome, EVALUATORS)));
        // The new limit is written back to the content row of the main form.
        assertEquals(5, AnonAdjustScenario.content(outcome).getIntValue("evaluatornummax"));
        assertEquals("005", grid(outcome).getJSONObject(4).getString("evaluatornumber"));
        // Evaluator 005 is cached by its number but carries no anonymous account in this case.
        assertEquals(null, Scenarios.view(outcome, MAIN).getJSONObject("pageCache").getJSONObject("anon_evaluator_data")
                .getJSONObject("005").get("accountAnon"));
    }
}
