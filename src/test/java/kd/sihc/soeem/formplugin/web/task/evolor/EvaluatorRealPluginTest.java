/*
 * Drives the evaluator-relation form through the scenario Runner, covering opening, the body and
 * evaluator dialogs, notice settings, deletion and the import guard. Each run parses BASE and lets
 * a lambda edit the content entry. It then appends JSON steps that click, set values, confirm or
 * close child dialogs, and runs them in order. Assertions read the parent task's content for saved
 * relations and outsiders, and the form's grids and controls. Child-dialog views supply messages,
 * return data and whether each dialog closed.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvaluatorRealPluginTest {
    private static final String FORM = "soeem_evaluatorreal";
    private static final String TASK = "soeem_evaltask";
    /**
     * Id of the first evaluated object; WANG, LI and WANG2 are the employee ids of E001, E002 and
     * E003, and E001 and E003 share one name.
     */
    private static final long ZHAO = 3000000201L;
    private static final long WANG = 3000000401L;
    private static final long LI = 3000000402L;
    private static final long WANG2 = 3000000403L;

    /** A person content: Zhao Min has a relation under body "Superior" (inner Wang Fang E001, outer Wang Fang); Qian Bo none. */
    private static final String BASE = "{'data': {"
            + "'bes_evalbody': [{'id': 3000000301, 'name': 'Superior', 'description': 'The superior', 'function': 3000000501},"
            + "  {'id': 3000000302, 'name': 'Peer', 'description': 'A colleague'}],"
            + "'hrcs_function': [{'id': 3000000501, 'expression': 'superior'}],"
            + "'hrpi_employee': [{'id': 3000000401, 'empnumber': 'E001', 'person': {'name': 'Wang Fang'}},"
            + "  {'id': 3000000402, 'empnumber': 'E002', 'person': {'name': 'Li Lei'}},"
            + "  {'id': 3000000403, 'empnumber': 'E003', 'person': {'name': 'Wang Fang'}}],"
            + "'hrpi_depemp': [{'id': 3000000601, 'superior': 3000000402}, {'id': 3000000602, 'superior': '3000000401,3000000403'}],"
            + "'hrpi_percontact': [{'id': 3000000901, 'phone': '13900000009'}]},"
            + "'open': {'form': 'soeem_evaluatorreal', 'status': 'EDIT', 'params': {'contententryentityid': 3000000101, 'evalTaskId': 3000000001},"
            + "  'parent': {'form': 'soeem_evaltask', 'model': {'contententryentity': [{'id': 3000000101, 'contentname': 'Annual review',"
            + "    'evaledobjtype': '10', 'specificevaluator': '10', 'evalmainbody': '10', 'setouterevaluator': '10',"
            + "    'objinfopersubentry': [{'id': 3000000201, 'seq': 1, 'pername': 'Zhao Min', 'perdatasource': '1', 'depempid': 3000000601},"
            + "      {'id': 3000000202, 'seq': 2, 'pername': 'Qian Bo', 'perdatasource': '1', 'depempid': 3000000602}],"
            + "    'evaluatorrealsubentry': [{'id': 3000000701, 'evaledobj': 3000000201, 'evalbody': 3000000301, 'evalbodyweightreal': 60,"
            + "      'inevaluator': [3000000401], 'outevaluator_tag': '3000000801,'}],"
            + "    'realoutsidersubentry': [{'id': 3000000801, 'evaloroutname': 'Wang Fang', 'evalorouttel': '13800000001'}]}]}}},"
            + "'steps': []}";

    /**
     * Hands the lambda the content entry itself, not the whole scenario. Each step is cast to
     * String before parsing, so a step of any other type fails with ClassCastException.
     */
    private static JSONObject run(Consumer<JSONObject> content, Object... steps) {
        JSONObject scenario = JSON.parseObject(BASE);
        content.accept(scenario.getJSONObject("open").getJSONObject("parent").getJSONObject("model")
                .getJSONArray("contententryentity").getJSONObject(0));
        for (Object step : steps) {
            scenario.getJSONArray("steps").add(JSON.parseObject((String) step));
        }
        return Runner.run(scenario);
    }

    /**
     * Runs the steps on the unedited BASE.
     */
    private static JSONObject run(Object... steps) {
        return run(content -> { }, steps);
    }

    private static JSONObject content(JSONObject outcome) {
        return Scenarios.view(outcome, TASK).getJSONObject("model").getJSONArray("contententryentity").getJSONObject(0);
    }

    private static JSONArray relations(JSONObject outcome) {
        return content(outcome).getJSONArray("evaluatorrealsubentry");
    }

    /**
     * Collects the fbasedataid_id of each row of a multi-valued field, in stored order; it is used
     * on relations and on grid rows alike.
     */
    private static List<Long> inner(JSONObject relation, String field) {
        List<Long> ids = new ArrayList<>();
        for (Object row : relation.getJSONArray(field)) {
            ids.add(((JSONObject) row).getLong("fbasedataid_id"));
        }
        return ids;
    }

    private static JSONArray grid(JSONObject outcome) {
        return Scenarios.view(outcome, FORM).getJSONObject("model").getJSONArray("entryentity");
    }

    @Test
    void openRebuildsTheRelationsAndDrawsThePersonGrid() {
        // Opens the form with no steps.
        JSONObject outcome = run();
        JSONArray relations = relations(outcome);
        // The open adds a relation for the second object, which had none, under the existing body.
        assertEquals(2, relations.size());
        assertEquals(List.of(WANG), inner(relations.getJSONObject(0), "inevaluator"));
        // Qian Bo's new relation under the body gets the evaluators its function finds.
        assertEquals(3000000202L, relations.getJSONObject(1).getLongValue("evaledobj"));
        // The body's function reaches the second object's depemp record, whose superior holds two
        // comma-separated ids, so both E001 and E003 become inner evaluators.
        assertEquals(List.of(WANG, WANG2), inner(relations.getJSONObject(1), "inevaluator"));
        JSONArray grid = grid(outcome);
        // Each tag entry ends with a full-width semicolon, and inner entries come before outer
        // ones. Here inner entries carry the employee number and outer ones the phone.
        assertEquals("Wang Fang(E001)；Wang Fang(13800000001)；", grid.getJSONObject(0).getString("evaluator_tag"));
        assertEquals("Wang Fang(E001)；Wang Fang(E003)；", grid.getJSONObject(1).getString("evaluator_tag"));
        JSONObject controls = Scenarios.view(outcome, FORM).getJSONObject("controls");
        // With a person content, the org grid is hidden and the notice button is shown.
        assertFalse(controls.getJSONObject("entryentityorg").getBooleanValue("visible"));
        assertTrue(controls.getJSONObject("setmsg").getBooleanValue("visible"));
        assertEquals("10", Scenarios.view(outcome, FORM).getJSONObject("model").getString("evalmainbody"));
    }

    @Test
    void openKeepsTheOrgTypeOnNewOrgRelations() {
        // Turns the content into an org content with one relation of type 20, for the first org
        // under Peer.
        JSONObject outcome = run(content -> {
            content.put("evaledobjtype", "20");
            content.remove("objinfopersubentry");
            content.put("objinfoorgsubentry", JSON.parseArray("[{'id': 3000000211, 'seq': 1, 'orgname': 'Sales'},"
                    + "{'id': 3000000212, 'seq': 2, 'orgname': 'Finance'}]"));
            content.put("evaluatorrealsubentry", JSON.parseArray("[{'id': 3000000711, 'evaledobj': 3000000211,"
                    + "'evaledobjtypereal': '20', 'evalbody': 3000000302, 'inevaluator': [3000000402]}]"));
        });
        // The relation the open adds for the second org also carries type 20.
        assertEquals("20", relations(outcome).getJSONObject(1).getString("evaledobjtypereal"));
        JSONArray orgGrid = Scenarios.view(outcome, FORM).getJSONObject("model").getJSONArray("entryentityorg");
        assertEquals("Finance", orgGrid.getJSONObject(1).getString("orgname"));
        // The first org's grid row shows its inner evaluator.
        assertEquals("Li Lei；", orgGrid.getJSONObject(0).getString("evaluatororg_tag"));
    }

    @Test
    void switchingOffSpecificEvaluatorsAsksFirst() {
        // Setting 20 asks for confirmation before anything changes.
        String change = "{'do': 'setValue', 'field': 'specificevaluator', 'value': '20'}";
        // Yes applies the switch and clears the outsiders, the inner evaluators and the grid tag.
        JSONObject yes = run(change, "{'do': 'confirm', 'result': 'Yes'}");
        assertEquals("切换后，将清空“评价者信息”，确定切换？\n", Scenarios.messages(Scenarios.view(yes, FORM)));
        assertEquals("20", content(yes).getString("specificevaluator"));
        assertEquals(0, content(yes).getJSONArray("realoutsidersubentry").size());
        assertTrue(inner(relations(yes).getJSONObject(0), "inevaluator").isEmpty());
        assertEquals("", grid(yes).getJSONObject(0).getString("evaluator_tag"));

        // Cancel puts 10 back in both the content and the form's own model, and keeps the
        // evaluators.
        JSONObject no = run(change, "{'do': 'confirm', 'result': 'Cancel'}");
        assertEquals("10", content(no).getString("specificevaluator"));
        assertEquals("10", Scenarios.view(no, FORM).getJSONObject("model").getString("specificevaluator"));
        assertEquals(List.of(WANG), inner(relations(no).getJSONObject(0), "inevaluator"));
    }

    @Test
    void newBodiesMakeARelationForEachObjectAndBody() {
        // Opens the body dialog, picks both bodies, weights the second at 40 and confirms.
        JSONObject outcome = run("{'do': 'click', 'key': 'setevalbody'}", "{'do': 'click', 'key': 'add'}",
                "{'do': 'closeChild', 'returnData': [3000000301, 3000000302]}",
                "{'do': 'setValue', 'field': 'evalbodyweightreal', 'value': 40, 'row': 1}", "{'do': 'click', 'key': 'btnok'}");
        JSONArray rows = Scenarios.view(outcome, "soeem_setevaluatorreal").getJSONArray("returnData");
        // The already used body comes back with isnew empty; the newly picked one comes back with
        // 1 and its description.
        assertEquals("", rows.getJSONObject(0).getString("isnew"));
        assertEquals("1", rows.getJSONObject(1).getString("isnew"));
        assertEquals("A colleague", rows.getJSONObject(1).getString("evalbodydesreal"));
        JSONArray relations = relations(outcome);
        // Two objects times two bodies gives four relations. The existing relation keeps its inner
        // evaluator, and the weight 40 from dialog row 1 lands on relation 3.
        assertEquals(4, relations.size());
        assertEquals("Peer", relations.getJSONObject(1).getJSONObject("evalbody").getString("name"));
        assertEquals(40, relations.getJSONObject(3).getIntValue("evalbodyweightreal"));
        assertEquals(List.of(WANG), inner(relations.getJSONObject(0), "inevaluator"));
        assertEquals(4, grid(outcome).size());
    }

    @Test
    void bodyWeightsMustBeFilledAndAnOddSumConfirmed() {
        // The first btnok is rejected because the new body has no weight. After setting 30, the
        // sum 60 + 30 = 90 differs from 100, which only asks for confirmation, and Yes closes the
        // dialog.
        JSONObject outcome = run("{'do': 'click', 'key': 'setevalbody'}", "{'do': 'click', 'key': 'add'}",
                "{'do': 'closeChild', 'returnData': [3000000301, 3000000302]}", "{'do': 'click', 'key': 'btnok'}",
                "{'do': 'setValue', 'field': 'evalbodyweightreal', 'value': 30, 'row': 1}", "{'do': 'click', 'key': 'btnok'}",
                "{'do': 'confirm', 'result': 'Yes'}");
        JSONObject dialog = Scenarios.view(outcome, "soeem_setevaluatorreal");
        assertEquals("请按要求填写“评价主体权重（%）”。\n当前权重之和为“90%”，不等于100%，将按此权重计算测评结果，确定继续？\n",
                Scenarios.messages(dialog));
        assertTrue(dialog.getBooleanValue("closed"));
        assertEquals(30, relations(outcome).getJSONObject(3).getIntValue("evalbodyweightreal"));
    }

    @Test
    void noticeSettingsAreCopiedToTheContent() {
        // The child returns a dynamic object, and its boolean true is stored on the content as 1.
        JSONObject outcome = run("{'do': 'click', 'key': 'setmsg'}", "{'do': 'closeChild', 'returnData': {'$dynamicObject':"
                + "{'evalnoticemsg': true, 'sendchannel': 'sms', 'emailtheme': 'Please evaluate'}}}");
        assertEquals("1", content(outcome).getString("evalnoticemsg"));
        assertEquals("Please evaluate", content(outcome).getString("emailtheme"));
        assertEquals("设置评价通知成功。\n", Scenarios.messages(Scenarios.view(outcome, FORM)));
    }

    @Test
    void theEvaluatorDialogReplacesTheInnerAndOuterEvaluatorsOfTheRow() {
        // Edits row 0 in the evaluator dialog: picks E001 and E002, then adds a second outsider
        // with a name and phone.
        JSONObject outcome = run("{'do': 'selectRows', 'key': 'entryentity', 'rows': [0]}", "{'do': 'click', 'key': 'selectinner'}",
                "{'do': 'f7', 'field': 'inevaluator'}", "{'do': 'closeChild', 'returnData': [3000000401, 3000000402]}",
                "{'do': 'setValue', 'field': 'inevaluator', 'value': [3000000401, 3000000402]}",
                "{'do': 'itemClick', 'key': 'toolbarap', 'item': 'newentry'}",
                "{'do': 'setValue', 'field': 'evaloroutname', 'value': 'Chen Jing', 'row': 1}",
                "{'do': 'setValue', 'field': 'evalorouttel', 'value': '13800000002', 'row': 1}", "{'do': 'click', 'key': 'btnok'}");
        JSONObject dialog = Scenarios.view(outcome, "soeem_setevaluator");
        // The dialog opens with the row's existing outsider already in its entry.
        assertEquals("13800000001", dialog.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("evalorouttel"));
        // The third returned item carries the picked ids as a comma-terminated list.
        assertEquals("3000000401,3000000402,", dialog.getJSONArray("returnData").getJSONObject(2).getString("inevaluatorids"));
        assertEquals(List.of(WANG, LI), inner(relations(outcome).getJSONObject(0), "inevaluator"));
        JSONArray outsiders = content(outcome).getJSONArray("realoutsidersubentry");
        // The new outsider is added next to the existing one.
        assertEquals(2, outsiders.size());
        assertEquals("Chen Jing", outsiders.getJSONObject(1).getString("evaloroutname"));
        // The grid tag lists both inner evaluators, then both outsiders.
        assertEquals("Wang Fang(E001)；Li Lei；Wang Fang(13800000001)；Chen Jing；", grid(outcome).getJSONObject(0).getString("evaluator_tag"));
    }

    @Test
    void theEvaluatorDialogRefusesNoEvaluatorAndAnInnerPhone() {
        // Confirming with no evaluator set is refused.
        JSONObject empty = run("{'do': 'selectRows', 'key': 'entryentity', 'rows': [0, 1]}", "{'do': 'click', 'key': 'selectinner'}",
                "{'do': 'click', 'key': 'btnok'}");
        assertEquals("请至少设置1位评价者。\n", Scenarios.messages(Scenarios.view(empty, "soeem_setevaluator")));
        // An outsider phone that belongs to an internal contact is refused. The dialog stays open
        // and the content keeps its single outsider.
        JSONObject inner = run("{'do': 'selectRows', 'key': 'entryentity', 'rows': [1]}", "{'do': 'click', 'key': 'selectinner'}",
                "{'do': 'itemClick', 'key': 'toolbarap', 'item': 'newentry'}",
                "{'do': 'setValue', 'field': 'evalorouttel', 'value': '13900000009', 'row': 0}",
                "{'do': 'click', 'key': 'btnok'}");
        JSONObject dialog = Scenarios.view(inner, "soeem_setevaluator");
        assertEquals("手机号码“13900000009”在内部人员系统中已存在。\n", Scenarios.messages(dialog));
        assertFalse(dialog.getBooleanValue("closed"));
        assertEquals(1, content(inner).getJSONArray("realoutsidersubentry").size());
    }

    @Test
    void employeesPickedForSeveralRowsBecomeTheirInnerEvaluators() {
        // With outer evaluators switched off, selectinner opens the employee picker directly under
        // the add_selectinner callback.
        JSONObject outcome = run(content -> content.put("setouterevaluator", "20"),
                "{'do': 'selectRows', 'key': 'entryentity', 'rows': [0, 1]}", "{'do': 'click', 'key': 'selectinner'}",
                "{'do': 'closeChild', 'returnData': [3000000402]}");
        assertEquals("add_selectinner", Scenarios.view(outcome, FORM).getJSONArray("shownForms").getJSONObject(0).getString("callBackId"));
        // The picked employee replaces the inner evaluators of every selected row, dropping E001
        // from row 0, and reaches the grid's employee field.
        assertEquals(List.of(LI), inner(relations(outcome).getJSONObject(0), "inevaluator"));
        assertEquals(List.of(LI), inner(relations(outcome).getJSONObject(1), "inevaluator"));
        assertEquals(List.of(LI), inner(grid(outcome).getJSONObject(1), "employee"));
        // Without selected rows, the button only shows a message.
        JSONObject none = run("{'do': 'click', 'key': 'selectinner'}");
        assertEquals("请选择要执行的数据。\n", Scenarios.messages(Scenarios.view(none, FORM)));
    }

    @Test
    void deleteStripsTheReturnedEvaluatorsUnlessTheRowsHaveNone() {
        // Each returned row names an object, a body and an employee, and removes that employee
        // from the matching relation.
        JSONObject outcome = run("{'do': 'selectRows', 'key': 'entryentity', 'rows': [0, 1]}", "{'do': 'click', 'key': 'delevaluator'}",
                "{'do': 'closeChild', 'returnData': [{'evaledobj': 3000000201, 'evalbody': '3000000301', 'perdatasource': '1',"
                        + "'employeeid': 3000000401}, {'evaledobj': 3000000202, 'evalbody': '3000000301', 'perdatasource': '1',"
                        + "'employeeid': 3000000403}]}");
        // Row 0 loses E001 and shows only its outsider; row 1 keeps E001 after losing E003.
        assertTrue(inner(relations(outcome).getJSONObject(0), "inevaluator").isEmpty());
        assertEquals(List.of(WANG), inner(relations(outcome).getJSONObject(1), "inevaluator"));
        assertEquals("Wang Fang(13800000001)；", grid(outcome).getJSONObject(0).getString("evaluator_tag"));
        // The relation itself stays, still on the first object.
        assertEquals(ZHAO, relations(outcome).getJSONObject(0).getLongValue("evaledobj"));
        // With the starting relation moved to Peer, which has no function, the second object's row
        // has no evaluators. Delete then shows a message and opens no dialog.
        JSONObject none = run(content -> content.getJSONArray("evaluatorrealsubentry").getJSONObject(0).put("evalbody", 3000000302L),
                "{'do': 'selectRows', 'key': 'entryentity', 'rows': [1]}", "{'do': 'click', 'key': 'delevaluator'}");
        assertEquals("请设置评价者。\n", Scenarios.messages(Scenarios.view(none, FORM)));
        assertEquals(0, Scenarios.view(none, FORM).getJSONArray("shownForms").size());
    }

    @Test
    void importKeepsTheContentSettingsUnlessABodyIsMissing() {
        // Starting the person import caches the content id, name and main-body setting in the page
        // cache.
        JSONObject outcome = run("{'do': 'itemClick', 'key': 'opentoolbarap', 'item': 'import_person'}");
        JSONObject cache = Scenarios.view(outcome, FORM).getJSONObject("pageCache");
        assertEquals("3000000101", cache.getString("contententryentityid"));
        assertEquals("Annual review", cache.getString("contentname"));
        assertEquals("10", cache.getString("evalmainbody"));
        // When a relation lacks its body, the import stops with a message and caches no content
        // settings.
        JSONObject refused = run(content -> content.getJSONArray("evaluatorrealsubentry").getJSONObject(0).remove("evalbody"),
                "{'do': 'itemClick', 'key': 'opentoolbarap', 'item': 'import_person'}");
        assertEquals("请设置评价主体\n", Scenarios.messages(Scenarios.view(refused, FORM)));
        assertFalse(Scenarios.view(refused, FORM).getJSONObject("pageCache").containsKey("contentname"));
    }
}
