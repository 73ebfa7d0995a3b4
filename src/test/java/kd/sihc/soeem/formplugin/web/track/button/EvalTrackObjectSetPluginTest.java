/*
 * Drives the evaluated-object form soeem_evalobject inside the real-name relation adjustment built
 * by AdjustRelationScenario, deleting and adding persons and organizations. delete and itemClick
 * turn grid actions into Runner step JSON; each test optionally edits the stored data through
 * run's first argument, chains steps with confirm and closeChild answers, then checks the shown
 * messages, the sub-entries of a content row and the tracking writes. Order counts: a confirm step
 * answers the prompt raised by the delete just before it, and a closeChild returns ids to the
 * picker the previous click opened.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.OBJECTS;
import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.content;
import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.run;
import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.task;
import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.values;
import static kd.sihc.soeem.formplugin.web.track.button.AdjustRelationScenario.writes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalTrackObjectSetPluginTest {
    /**
     * Selects one row, then clicks that grid's delete item: 'delete' for orgentryentity,
     * 'deleteentry' for any other entry; like itemClick, the text ends with a comma so steps can
     * be concatenated.
     */
    private static String delete(String entry, int row) {
        return "{'do': 'selectRows', 'form': 'soeem_evalobject', 'key': '" + entry + "', 'rows': [" + row + "]},"
                + itemClick("orgentryentity".equals(entry) ? "delete" : "deleteentry");
    }

    /** A click on the item of the person grid's toolbar, or of the organization grid's for add and delete. */
    private static String itemClick(String item) {
        // add and delete live on advcontoolbarap2, the organization toolbar, and every other item
        // on advcontoolbarap1, so itemClick("deleteentry") targets advcontoolbarap1.
        String toolbar = "add".equals(item) || "delete".equals(item) ? "advcontoolbarap2" : "advcontoolbarap1";
        return "{'do': 'itemClick', 'form': 'soeem_evalobject', 'key': '" + toolbar + "', 'item': '" + item + "'},";
    }

    @Test
    void onlyPersonsNobodyHasEvaluatedAreDeletedWithTheirRelationsAndOutsiders() {
        // The data edit gives Out One (object 103) a second relation 204 with outsider 301, and
        // points Wang Wu's relation at index 1 to a new outsider 303, Chen. Row 0 is refused
        // before any prompt since its progress is not 0; row 2, Out One, prompts and after Yes is
        // refused because its evaluators have already evaluated; row 1 prompts and is deleted.
        JSONObject outcome = run(data -> {
            // Out One has a second relation, evaluated by Zhao; Wang Wu's has the outsider Chen, whom nobody else names.
            task(data).getJSONArray("evaluatorrealsubentry").add(JSON.parseObject("{'id': 204, 'evaledobj': 103, 'evalbody': 901,"
                    + " 'outevaluator_tag': '301,', 'inevaluator': []}"));
            task(data).getJSONArray("evaluatorrealsubentry").getJSONObject(1).put("outevaluator_tag", "303,");
            task(data).getJSONArray("realoutsidersubentry").add(JSON.parseObject("{'id': 303, 'evaloroutname': 'Chen'}"));
        }, delete("personentryentity", 0) + delete("personentryentity", 2) + "{'do': 'confirm', 'result': 'Yes'},"
                + delete("personentryentity", 1) + "{'do': 'confirm', 'result': 'Yes'}");
        JSONObject objects = Scenarios.view(outcome, OBJECTS);
        assertEquals("只有评价进度为0的被测评对象允许删除。\n删除后该被测评对象将不再参与测评，并不可恢复，确定继续？\n"
                + "Out One：评价者“Zhao”、“Qin”已有评价信息，不允许删除。\n删除后该被测评对象将不再参与测评，并不可恢复，确定继续？\n删除成功。\n",
                Scenarios.messages(objects));
        // Only the two persons that could not be deleted remain, with their progress unchanged.
        assertEquals("1/3,0/3", values(objects.getJSONObject("model").getJSONArray("personentryentity"), "evalprogress"));
        JSONObject content = content(outcome, 0);
        // Person 102 goes together with its relation 202 and outsider 303, whom no other relation
        // names; Out One's relation 204 keeps outsider 301.
        assertEquals("101,103", values(content.getJSONArray("objinfopersubentry"), "id"));
        assertEquals("201,203,204", values(content.getJSONArray("evaluatorrealsubentry"), "id"));
        assertEquals("301,302", values(content.getJSONArray("realoutsidersubentry"), "id"));
    }

    @Test
    void innerAndOuterPersonsAreAddedInTheOrderOfTheGrid() {
        // Picks inner person 703 in the child picker, then in the outer-person dialog clears row
        // 0's telephone, adds New Out with a phone, confirms and closes; new persons follow the
        // existing ones.
        JSONObject outcome = run(itemClick("addinnerperson") + "{'do': 'closeChild', 'returnData': [703]}," + itemClick("setouterperson")
                + "{'do': 'setValue', 'form': 'soeem_tracksetouterperson', 'field': 'telephone', 'value': '', 'row': 0},"
                + "{'do': 'itemClick', 'form': 'soeem_tracksetouterperson', 'key': 'toolbarap', 'item': 'newentry'},"
                + "{'do': 'setValue', 'form': 'soeem_tracksetouterperson', 'field': 'name', 'value': 'New Out', 'row': 1},"
                + "{'do': 'setValue', 'form': 'soeem_tracksetouterperson', 'field': 'telephone', 'value': '13800000009', 'row': 1},"
                + "{'do': 'click', 'form': 'soeem_tracksetouterperson', 'key': 'btnok'},"
                + "{'do': 'close', 'form': 'soeem_tracksetouterperson'}");
        JSONArray persons = content(outcome, 0).getJSONArray("objinfopersubentry");
        assertEquals("Li Si,Wang Wu,Sun Qi,New Out", values(persons, "pername"));
        // seq is renumbered from 0 in grid order.
        assertEquals("0,1,2,3", values(persons, "seq"));
        // Person 703 is filled from stored person data: employee id 7031, phone and company.
        assertEquals("7031,13700000003,ACME", persons.getJSONObject(2).getString("depempfid") + ","
                + persons.getJSONObject(2).getString("telephone") + "," + persons.getJSONObject(2).getString("percompany"));
        // perdatasource 2 marks the person that came from the outer-person dialog.
        assertEquals("2", persons.getJSONObject(3).getString("perdatasource"));
    }

    @Test
    void personsAddedAfterAllWereDeletedGetRelationsOfTheFormerBodies() {
        // The edit zeroes the first object's completed count, clears all sub-tasks and zeroes
        // every evaluator's count so all three persons can be deleted; 703 is then added to the
        // empty grid.
        JSONObject outcome = run(data -> {
            data.getJSONArray("bes_trackevalobjper").getJSONObject(0).put("completeevalnum", 0);
            data.getJSONArray("bes_evalsubtask").clear();
            data.getJSONArray("bes_trackevaluatorreal").forEach(row -> ((JSONObject) row).put("completeevalnum", 0));
        }, "{'do': 'selectRows', 'form': 'soeem_evalobject', 'key': 'personentryentity', 'rows': [0, 1, 2]}," + itemClick("deleteentry")
                + "{'do': 'confirm', 'result': 'Yes'}," + itemClick("addinnerperson") + "{'do': 'closeChild', 'returnData': [703]}");
        JSONObject content = content(outcome, 0);
        JSONArray relations = content.getJSONArray("evaluatorrealsubentry");
        // The new person gets a single relation pointing at its own entry id, with body weight
        // expected to be 60.5.
        assertEquals(1, relations.size());
        assertEquals(content.getJSONArray("objinfopersubentry").getJSONObject(0).getString("id"), relations.getJSONObject(0).getString("evaledobj"));
        assertEquals("60.5", relations.getJSONObject(0).getString("evalbodyweightreal"));
    }

    @Test
    void organizationsAreDeletedUnlessEvaluatedAndAddedWithTheirParent() {
        // Switches to content card row 1, deletes org row 0 (prompt, Yes, refused since Sales was
        // evaluated) and row 1 (prompt, Yes, deleted), picks org 1003 and confirms the adjustment
        // with btnok.
        JSONObject outcome = run("{'do': 'rowClick', 'form': 'soeem_adjustrealevalrel', 'key': 'cardentry_setevalobj', 'row': 1},"
                + delete("orgentryentity", 0) + "{'do': 'confirm', 'result': 'Yes'}," + delete("orgentryentity", 1)
                + "{'do': 'confirm', 'result': 'Yes'}," + itemClick("add") + "{'do': 'closeChild', 'returnData': [1003]},"
                + "{'do': 'click', 'form': 'soeem_adjustrealevalrel', 'key': 'btnok'}");
        assertEquals("删除后该被测评对象将不再参与测评，并不可恢复，确定继续？\n被测评对象“Sales”已被评价，不允许删除。\n"
                + "删除后该被测评对象将不再参与测评，并不可恢复，确定继续？\n删除成功。\n", Scenarios.messages(Scenarios.view(outcome, OBJECTS)));
        // content(outcome, 1) is the second content, the one the card click selected.
        JSONObject content = content(outcome, 1);
        JSONArray orgs = content.getJSONArray("objinfoorgsubentry");
        assertEquals("Sales,Legal", values(orgs, "orgname"));
        // The added Legal gets Sales as its parent managing org and 1003 as its org id.
        assertEquals("Sales,1003", orgs.getJSONObject(1).getString("parmanageorg") + "," + orgs.getJSONObject(1).getString("admorgfid"));
        assertEquals("211", values(content.getJSONArray("evaluatorrealsubentry"), "id"));
        // Tracking rows written: deleted entry 112 with removemark 1, the new entry with 0.
        JSONArray tracked = writes(outcome, "bes_trackevalobjorg");
        assertEquals("1,0", values(tracked, "removemark"));
        assertEquals("112," + orgs.getJSONObject(1).getString("id"), values(tracked, "objinfoorgentryid"));
    }
}
