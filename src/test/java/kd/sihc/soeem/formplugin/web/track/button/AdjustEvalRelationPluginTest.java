/*
 * Tests the real-name relation adjustment: navigating between contents, adding evaluators and
 * saving, and the refusals on save. Each test plays steps through AdjustRelationScenario, which
 * opens the main form over the tracking page. The test then reads either the main view or the rows
 * written to a named entity. Steps reach child forms by their form key: the evaluator list of a
 * content, the dialog that sets inner and outer evaluators, and the object list of a content. A
 * save is the OK click on the main form, placed after the editing steps.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.MAIN;
import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.content;
import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.run;
import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.values;
import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.writes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class AdjustEvalRelationPluginTest {
    /** Opens the evaluators of the first content and gives Wang Wu's relation (row 1) Zhou and the outsider Chen Jing. */
    private static final String ADD_EVALUATORS = "{'do': 'rowClick', 'form': 'soeem_adjustrealevalrel', 'key': 'naventry', 'row': 1},"
            + "{'do': 'selectRows', 'form': 'soeem_adjustevaluator', 'key': 'entryentity', 'rows': [1]},"
            + "{'do': 'click', 'form': 'soeem_adjustevaluator', 'key': 'selectinner'},"
            + "{'do': 'setValue', 'form': 'soeem_setevaluator', 'field': 'inevaluator', 'value': [501, 502]},"
            + "{'do': 'itemClick', 'form': 'soeem_setevaluator', 'key': 'toolbarap', 'item': 'newentry'},"
            + "{'do': 'setValue', 'form': 'soeem_setevaluator', 'field': 'evaloroutname', 'value': 'Chen Jing', 'row': 0},"
            + "{'do': 'setValue', 'form': 'soeem_setevaluator', 'field': 'evalorouttel', 'value': '13800000005', 'row': 0},"
            + "{'do': 'click', 'form': 'soeem_setevaluator', 'key': 'btnok'}";
    /**
     * Kept separate so each test can place it after its own edits.
     */
    private static final String SAVE = "{'do': 'click', 'form': 'soeem_adjustrealevalrel', 'key': 'btnok'}";

    /** Opens the evaluators of the first content and sets the inner evaluators of the row through the evaluator dialog. */
    private static String setInner(int row, String employees) {
        // The value replaces the row's inner evaluators. The text ends with a comma so SAVE can
        // follow directly.
        return "{'do': 'rowClick', 'form': 'soeem_adjustrealevalrel', 'key': 'naventry', 'row': 1},"
                + "{'do': 'selectRows', 'form': 'soeem_adjustevaluator', 'key': 'entryentity', 'rows': [" + row + "]},"
                + "{'do': 'click', 'form': 'soeem_adjustevaluator', 'key': 'selectinner'},"
                + "{'do': 'setValue', 'form': 'soeem_setevaluator', 'field': 'inevaluator', 'value': [" + employees + "]},"
                + "{'do': 'click', 'form': 'soeem_setevaluator', 'key': 'btnok'},";
    }

    @Test
    void theNavigationShowsTheObjectsOrTheEvaluatorsOfTheChosenContent() {
        // Navigation row 1 shows the evaluator list of content 11 in the object flex, and card row
        // 1 shows the object list of content 12. The first shown form is the object list the main
        // form opens with.
        JSONObject main = Scenarios.view(run("{'do': 'rowClick', 'form': 'soeem_adjustrealevalrel', 'key': 'naventry', 'row': 1},"
                + "{'do': 'rowClick', 'form': 'soeem_adjustrealevalrel', 'key': 'cardentry_setevalobj', 'row': 1}"), MAIN);
        JSONArray shown = main.getJSONArray("shownForms");
        assertEquals("soeem_evalobject,soeem_adjustevaluator,soeem_evalobject", values(shown, "form"));
        assertEquals("obj_show_flex", shown.getJSONObject(1).getString("targetKey"));
        assertEquals(11L, shown.getJSONObject(1).getJSONObject("params").getLongValue("contententryentityid"));
        assertEquals(12L, shown.getJSONObject(2).getJSONObject("params").getLongValue("contententryentityid"));
        // The card rows list the content names in content order.
        assertEquals("Leaders,Departments", values(main.getJSONObject("model").getJSONArray("cardentry_setevalobj"), "select_setevalobj"));
    }

    @Test
    void addedEvaluatorsAreSavedTrackedAndSentTheStartMessage() {
        JSONObject outcome = run(ADD_EVALUATORS + "," + SAVE);
        JSONObject wangWu = content(outcome, 0).getJSONArray("evaluatorrealsubentry").getJSONObject(1);
        // The outsider's id is read from the saved tag, which holds ids each followed by a comma.
        String chenJing = wangWu.getString("outevaluator_tag").replace(",", "");
        assertEquals(1, writes(outcome, "bes_evaltask").size());
        // The start message is sent only to people who are new to the task: inner 502 and the new
        // outsider, for content 11.
        JSONObject message = writes(outcome, "bes_msgsendrecord").getJSONObject(0);
        assertEquals("BEGIN", message.getString("msgscene"));
        assertEquals("[502]", message.getString("realinnerids"));
        assertEquals("[" + chenJing + "]", message.getString("realoutsiderids"));
        assertEquals("[11]", message.getString("taskcontentids"));
        JSONArray tracked = writes(outcome, "bes_trackevaluatorreal");
        // Employee 502 was counted in relations 201 and 203 and now also in 202, so 2 becomes 3.
        // The new outsider starts at 1.
        assertEquals("3,1", values(tracked, "totalevalnum"));
        assertEquals(chenJing, tracked.getJSONObject(1).getString("evaloutsiderentryid"));
        // Person 102 goes from one evaluator to three: 501, 502 and the outsider.
        assertEquals("3", writes(outcome, "bes_trackevalobjper").getJSONObject(0).getString("totalevalnum"));
        // Sub-tasks of person 102 name each evaluator by internal id, or by outsider entry id when
        // no internal id is set. All three evaluators appear, in that order.
        assertEquals("501,502," + chenJing, writes(outcome, "bes_evalsubtask").stream().map(JSONObject.class::cast)
                .filter(subTask -> subTask.getLongValue("objinfoperentryid") == 102)
                .map(subTask -> subTask.getString(subTask.getString("evalinternalper") != null ? "evalinternalper" : "evaloutsiderentryid"))
                .collect(Collectors.joining(",")));
    }

    @Test
    void aNewlyTrackedInnerEvaluatorFindsTheTaskInMyEvaluations() {
        // Removing tracking row 422 leaves 502 untracked in content 11, so the save has to create
        // a tracking row for it.
        JSONObject outcome = run(data -> data.getJSONArray("bes_trackevaluatorreal").remove(1), ADD_EVALUATORS + "," + SAVE);
        JSONArray tracked = writes(outcome, "bes_trackevaluatorreal");
        // The new row points to 502 and to relation entry 201, the first one that lists 502.
        assertEquals(502, tracked.getJSONObject(0).getJSONObject("evalinternalper").getIntValue("id"));
        assertEquals(201, tracked.getJSONObject(0).getIntValue("evaluatorrealentryid"));
        // A second run opens the evaluator's own task list as user 502, holding only the tracking
        // rows just written, and clicks the number link of row 0.
        JSONObject mine = JSON.parseObject("{'user': {'id': 502}, 'data': {}, 'open': {'form': 'soeem_evaltaskreal'},"
                + " 'steps': [{'do': 'hyperlink', 'field': 'number', 'row': 0}]}");
        mine.getJSONObject("data").put("bes_trackevaluatorreal", tracked);
        JSONObject list = Scenarios.view(Runner.run(mine), "soeem_evaltaskreal");
        assertEquals("[{\"number\":\"T-001\",\"evaltask.name\":\"Review\",\"evalstatus\":\"A\"}]", list.getString("rows"));
        JSONObject params = list.getJSONArray("shownForms").getJSONObject(0).getJSONObject("params");
        // The opened form receives the employee and evaluation body 901 from the tracking row.
        assertEquals("502 901", params.getString("evalinternalperid") + " " + params.getString("evalbodyid"));
    }

    @Test
    void anEvaluatorWithASubmittedSubTaskIsPutBackAndTheSaveRefused() {
        // Leaving 502 alone in row 0 would drop 501, whose sub-task 431 is submitted. The save is
        // therefore refused.
        JSONObject outcome = run(setInner(0, "502") + SAVE);
        assertEquals("Leaders：评价者Qian已经进行了评价，不能删除。\n", Scenarios.messages(Scenarios.view(outcome, MAIN)));
        JSONArray liSi = content(outcome, 0).getJSONArray("evaluatorrealsubentry").getJSONObject(0).getJSONArray("inevaluator");
        // 501 is put back after 502, and the refused save writes nothing.
        assertEquals("502,501", values(liSi, "fbasedataid_id"));
        assertTrue(outcome.getJSONArray("writes").isEmpty());
    }

    @Test
    void anOuterEvaluatorWhoEvaluatedKeepsHisIdWhenAnInnerOneIsAddedBesideHim() {
        // Row 2, the outer person 103, gets 501 beside 502. Outsider 302 has evaluated and is not
        // touched by the edit.
        JSONObject outcome = run(setInner(2, "502, 501") + SAVE);
        assertEquals("", Scenarios.messages(Scenarios.view(outcome, MAIN)));
        JSONObject task = writes(outcome, "bes_evaltask").getJSONObject(0).getJSONArray("contententryentity").getJSONObject(0);
        // The tag still names 302, and the outsider entries keep both 301 and 302.
        assertEquals("302,", task.getJSONArray("evaluatorrealsubentry").getJSONObject(2).getString("outevaluator_tag"));
        assertEquals("301,302", values(task.getJSONArray("realoutsidersubentry"), "id"));
    }

    @Test
    void theSaveIsRefusedForAContentWithoutObjectsOrATaskNotRunning() {
        // Sub-task 432 on Sales is removed first. Rows 1 and 0 of the organization list are then
        // deleted, each confirmed with Yes, in that order so the second index still exists. This
        // leaves content 12 with no objects.
        JSONObject noOrgs = run(data -> data.getJSONArray("bes_evalsubtask").remove(1),
                "{'do': 'rowClick', 'form': 'soeem_adjustrealevalrel', 'key': 'cardentry_setevalobj', 'row': 1},"
                + "{'do': 'selectRows', 'form': 'soeem_evalobject', 'key': 'orgentryentity', 'rows': [1]},"
                + "{'do': 'itemClick', 'form': 'soeem_evalobject', 'key': 'advcontoolbarap2', 'item': 'delete'},"
                + "{'do': 'confirm', 'result': 'Yes'},"
                + "{'do': 'selectRows', 'form': 'soeem_evalobject', 'key': 'orgentryentity', 'rows': [0]},"
                + "{'do': 'itemClick', 'form': 'soeem_evalobject', 'key': 'advcontoolbarap2', 'item': 'delete'},"
                + "{'do': 'confirm', 'result': 'Yes'}," + SAVE);
        assertEquals("请录入被测评对象。\n", Scenarios.messages(Scenarios.view(noOrgs, MAIN)));
        assertEquals(0, writes(noOrgs, "bes_evaltask").size());
        // With status B the save is refused with the same message expected twice, and no task is
        // written.
        JSONObject pending = run(data -> data.getJSONArray("bes_evaltask").getJSONObject(0).put("evaltaskstatus", "B"), SAVE);
        assertEquals("只有”进行中“、”暂停中“的测评任务允许调整评价关系。\n只有”进行中“、”暂停中“的测评任务允许调整评价关系。\n",
                Scenarios.messages(Scenarios.view(pending, MAIN)));
        assertEquals(0, writes(pending, "bes_evaltask").size());
    }
}
