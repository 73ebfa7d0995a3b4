/*
 * Drives the anonymous evaluation-relation adjustment through AnonAdjustScenario.run with steps on
 * soeem_adjustevalrelation. Each test then inspects the recorded writes, the form views and the
 * MAIN page cache. Edits made in the form are written only when the anonadjustbtn button is
 * clicked. The first test checks what that save writes to the task, tracking and sub-task records,
 * and how the tracking list refreshes. The other two check that a participant-count mismatch, or
 * deleting an object someone has already evaluated, stops the save with no task write.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import static kd.sihc.soeem.formplugin.web.track.anonadjust.AnonAdjustScenario.MAIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class AnonAdjustMainPopEditTest {
    /**
     * Opens navigation row 0, selects person row 1, deletes it and confirms. The trailing comma
     * lets further steps follow.
     */
    private static final String DELETE_HAN_MEI = "{'do': 'rowClick', 'form': 'soeem_adjustevalrelation', 'key': 'naventry', 'row': 0},"
            + "{'do': 'selectRows', 'key': 'personentryentity', 'rows': [1]},"
            + "{'do': 'itemClick', 'key': 'advcontoolbarap1', 'item': 'deleteentry'},"
            + "{'do': 'confirm', 'result': 'Yes'},";
    /**
     * Has no trailing comma, so it must be the last step.
     */
    private static final String SAVE = "{'do': 'click', 'form': 'soeem_adjustevalrelation', 'key': 'anonadjustbtn'}";

    /**
     * Keeps the writes for one entity, in write order, and prints each as evaluatornumber +
     * objinfoperentryid + "/" + removemark. Missing keys print as "null", so "003null/1" is
     * evaluator 003 with removemark 1 and "null112/1" is person 112 marked removed.
     */
    private static List<String> writes(JSONObject outcome, String entity) {
        List<String> rows = new ArrayList<>();
        for (Object write : outcome.getJSONArray("writes")) {
            if (entity.equals(((JSONObject) write).getString("entity"))) {
                JSONObject row = ((JSONObject) write).getJSONObject("row");
                rows.add(row.getString("evaluatornumber") + row.getString("objinfoperentryid") + "/" + row.getString("removemark"));
            }
        }
        return rows;
    }

    @Test
    void saveAppliesTheCachedEditsToTheTaskAndItsTracking() {
        // Deletes person row 1 in the first content, then in navigation row 1 deletes evaluator
        // row 2, clicks gendiffevaluator and saves.
        JSONObject outcome = AnonAdjustScenario.run(DELETE_HAN_MEI
                + "{'do': 'rowClick', 'form': 'soeem_adjustevalrelation', 'key': 'naventry', 'row': 1},"
                + "{'do': 'selectRows', 'key': 'evaluatorsetentry', 'rows': [2]}, {'do': 'click', 'key': 'deleteevaluator'},"
                + "{'do': 'confirm', 'result': 'Yes'}, {'do': 'click', 'key': 'gendiffevaluator'}," + SAVE);
        JSONObject content = AnonAdjustScenario.content(outcome);
        JSONArray persons = content.getJSONArray("objinfopersubentry");
        // The deleted person 112 is gone from the content, and 111 and 113 keep their order.
        assertEquals("[111, 113]", persons.stream().map(p -> ((JSONObject) p).get("id")).toList().toString());
        JSONArray evaluators = content.getJSONArray("evaluatoranonsubentry");
        assertEquals(3, evaluators.size());
        assertEquals("PJ0001", evaluators.getJSONObject(0).getString("accountanon"));
        assertEquals("Peer", evaluators.getJSONObject(2).getString("evalbodynameanon"));
        assertTrue(evaluators.getJSONObject(2).getString("accountanon").matches("PJ\\d{4}"));
        // Evaluator 003 is marked removed with 1 and the new evaluator 004 is written with 0.
        assertEquals("[001null/null, 002null/null, 003null/1, 004null/0]", writes(outcome, "bes_trackevaluatoranon").toString());
        assertEquals("[null111/null, null112/1, null113/null]", writes(outcome, "bes_trackevalobjper").toString());
        // One sub-task is written for each kept evaluator (001, 002, 004) and each kept person
        // (111, 113), which gives 3 × 2 = 6. None is written for 003 or 112.
        assertEquals("[001111/null, 001113/null, 002111/null, 002113/null, 004111/null, 004113/null]",
                writes(outcome, "bes_evalsubtask").toString());
        assertEquals(1, writes(outcome, "bes_evaltask").size());
        // The task is written exactly once, and that write comes last with status "1".
        assertEquals("1", ((JSONObject) outcome.getJSONArray("writes").get(outcome.getJSONArray("writes").size() - 1))
                .getJSONObject("row").getString("status"));
        JSONObject tracking = Scenarios.view(outcome, "soeem_evaltracklist");
        // After the save the tracking list is refreshed, and its open evaluator view shows rows
        // 301 and 303.
        assertEquals("[\"refresh\"]", tracking.getString("operations"));
        assertEquals("[301,303]", tracking.getJSONArray("shownForms").getJSONObject(0).getString("rows"));
        assertEquals(2, Scenarios.view(outcome, "soeem_trackevalobjper").getJSONArray("rows").size());
    }

    @Test
    void participantsThatNoLongerMatchTheEvaluatorsStopTheSave() {
        // Raises participantnumber of the first evaluator row in navigation row 1 to 3 before
        // saving.
        JSONObject outcome = AnonAdjustScenario.run("{'do': 'rowClick', 'form': 'soeem_adjustevalrelation', 'key': 'naventry', 'row': 1},"
                + "{'do': 'setValue', 'field': 'participantnumber', 'row': 0, 'value': 3}," + SAVE);
        // The message is prefixed with the evaluator-body name, here Superior.
        assertEquals("Superior：参与人数与各评价主体的评价者总数不一致，请调整参与人数或评价者。\n",
                Scenarios.messages(Scenarios.view(outcome, MAIN)));
        assertEquals(0, writes(outcome, "bes_evaltask").size());
        // The stored participantnumber is still 2, because nothing was written.
        assertEquals(2, AnonAdjustScenario.content(outcome).getJSONArray("evaluatoranonsubentry").getJSONObject(0)
                .getIntValue("participantnumber"));
    }

    @Test
    void deletingAnObjectIsRefusedOnceAnEvaluatorHasEvaluatedAndTheDeletionIsUndone() {
        // With this seeding, the run reports evaluator 001 as having evaluated the object that
        // DELETE_HAN_MEI removes.
        JSONObject outcome = AnonAdjustScenario.run(AnonAdjustScenario.data(new int[]{1, 0, 0}, new int[]{1, 0, 0}), "",
                DELETE_HAN_MEI + SAVE);
        JSONObject main = Scenarios.view(outcome, MAIN);
        assertEquals("Han Mei：“评价者001”已有评价信息，不允许删除。\n", Scenarios.messages(main));
        // The refused deletion is undone in the cache: content 11's list of deleted ids is left
        // empty.
        assertEquals("{11:[]}", main.getJSONObject("pageCache").getString("del_eval_obj_id_map"));
        assertEquals(0, writes(outcome, "bes_evaltask").size());
    }
}
