/*
 * Drives the evaluator-relation form through the scenario Runner to check its entry import and
 * export. Each test parses BASE afresh, lets a lambda reshape it, and appends JSON steps built by
 * the string helpers. It then runs the whole scenario in one call. Results are read back from the
 * outcome: the parent task's content entry holds saved relations and outsiders, the form's sheets
 * hold templates, headers, rows and per-row logs, and the form's model holds the redrawn grid.
 * Import rows start at sheet row 2, so the n-th data row is logged as n + 1.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvaluatorRealEntryImportExportTest {
    private static final String FORM = "soeem_evaluatorreal";

    /** Zhao Min (Z001) and Qian Bo (Q001) under body "Superior"; Zhao has inner Wang Fang and outer Wang Fang. */
    private static final String BASE = "{'data': {"
            + "'bes_evalbody': [{'id': 3000000301, 'number': 'B01', 'name': 'Superior', 'function': 3000000501},"
            + "  {'id': 3000000302, 'number': 'B02', 'name': 'Peer'}],"
            + "'hrcs_function': [{'id': 3000000501, 'expression': 'superior'}],"
            + "'hrpi_employee': [{'id': 3000000401, 'empnumber': 'E001', 'person': {'name': 'Wang Fang'}},"
            + "  {'id': 3000000402, 'empnumber': 'E002', 'person': {'name': 'Li Lei'}}],"
            + "'hrpi_empposorgrel': [{'id': 3000000601, 'superior': 3000000402}, {'id': 3000000602, 'superior': 3000000401},"
            + "  {'id': 3000000612, 'person': {'name': 'Li Lei', 'number': 'E002'}, 'employee': 3000000402, 'isprimary': '1',"
            + "   'postype': {'id': 1010}, 'businessstatus': '1'}]},"
            + "'open': {'form': 'soeem_evaluatorreal', 'status': 'EDIT', 'params': {'contententryentityid': 3000000101},"
            + "  'parent': {'form': 'soeem_evaltask', 'model': {'contententryentity': [{'id': 3000000101, 'contentname': 'Review',"
            + "    'evaledobjtype': '10', 'specificevaluator': '10', 'evalmainbody': '10', 'setouterevaluator': '10',"
            + "    'objinfopersubentry': [{'id': 3000000201, 'seq': 1, 'pername': 'Zhao Min', 'pernumber': 'Z001', 'depempid': 3000000601},"
            + "      {'id': 3000000202, 'seq': 2, 'pername': 'Qian Bo', 'pernumber': 'Q001', 'depempid': 3000000602}],"
            + "    'evaluatorrealsubentry': [{'id': 3000000701, 'evaledobj': 3000000201, 'evalbody': 3000000301,"
            + "      'inevaluator': [3000000401], 'outevaluator_tag': '3000000801,'}],"
            + "    'realoutsidersubentry': [{'id': 3000000801, 'evaloroutname': 'Wang Fang', 'evalorouttel': '+86-13800000001'}]}]}}},"
            + "'steps': []}";

    /**
     * An inner-evaluator row for Z001 under the body named Superior, naming employee E002 by name
     * and number; as the first import row it is logged as row 2.
     */
    private static final String INNER = "{'pernnametxt': 'Zhao Min', 'pernumber': 'Z001', 'evalbody': 'Superior',"
            + "'evaluatorname': 'Li Lei', 'evaluatornumber': 'E002'}";

    /**
     * Builds an outsider row for the given object. The body is given by its number B01, while
     * INNER gives it by name. Company and position are always filled, and email and department are
     * left out.
     */
    private static String outer(String object, String number, String name, String phone) {
        return "{'pernnametxt': '" + object + "', 'pernumber': '" + number + "', 'evalbody': 'B01', 'outerevalname': '" + name
                + "', 'outerevalphone': '" + phone + "', 'outerevalcompany': 'ACME', 'outerevalposition': 'Manager'}";
    }

    /**
     * Wraps the rows into one importEntry step on the person grid, joining them with commas into a
     * JSON array; a call with no rows yields an empty rows list.
     */
    private static String importing(String... rows) {
        return "{'do': 'importEntry', 'key': 'import_multientry_person', 'entry': 'entryentity', 'rows': ["
                + String.join(",", rows) + "]}";
    }

    /**
     * Parses BASE on every call, so edits made by one test never reach another. The edit runs
     * before any step is appended, so it changes the opening state rather than adding a step.
     * Steps are parsed in the order given and run as one scenario.
     */
    private static JSONObject run(Consumer<JSONObject> edit, String... steps) {
        JSONObject scenario = JSON.parseObject(BASE);
        edit.accept(scenario);
        for (String step : steps) {
            scenario.getJSONArray("steps").add(JSON.parseObject(step));
        }
        return Runner.run(scenario);
    }

    /**
     * Reaches the content entry inside the scenario input, for edits made before the run.
     */
    private static JSONObject contentOf(JSONObject scenario) {
        return scenario.getJSONObject("open").getJSONObject("parent").getJSONObject("model")
                .getJSONArray("contententryentity").getJSONObject(0);
    }

    /**
     * Reads the content entry back from the parent task's view in the outcome, where imported
     * relations and outsiders end up.
     */
    private static JSONObject content(JSONObject outcome) {
        return Scenarios.view(outcome, "soeem_evaltask").getJSONObject("model").getJSONArray("contententryentity").getJSONObject(0);
    }

    /**
     * Picks the sheet produced by the index-th import or export step on the form.
     */
    private static JSONObject sheet(JSONObject outcome, int index) {
        return Scenarios.view(outcome, FORM).getJSONArray("sheets").getJSONObject(index);
    }

    /**
     * Flattens a sheet's log into one line per entry, start row then message; a sheet with no log
     * entries yields the empty string.
     */
    private static String log(JSONObject sheet) {
        StringBuilder text = new StringBuilder();
        for (Object row : sheet.getJSONArray("log")) {
            text.append(((JSONObject) row).getString("start")).append(' ').append(((JSONObject) row).getString("message")).append('\n');
        }
        return text.toString();
    }

    @Test
    void importedRowsReplaceTheEvaluatorsOfTheirObjects() {
        // Three rows: one inner evaluator for Z001, then two outsiders for Q001, the last with the
        // short phone 12345.
        JSONObject outcome = run(scenario -> { }, importing(INNER, outer("Qian Bo", "Q001", "Chen Jing", "13800000002"),
                outer("Qian Bo", "Q001", "Sun Li", "12345")));
        JSONObject sheet = sheet(outcome, 0);
        List<String> keys = new ArrayList<>();
        sheet.getJSONArray("template").forEach(column -> keys.add(((JSONObject) column).getString("key")));
        // The template lists every column in order, including email and department, which the rows
        // leave empty.
        assertEquals(List.of("pernnametxt", "pernumber", "evalbody", "evaluatorname", "evaluatornumber", "outerevalname",
                "outerevalphone", "outerevalemail", "outerevalcompany", "outerevaldept", "outerevalposition"), keys);
        // Only Superior is offered in the body dropdown, since Peer has no relation on the page.
        assertEquals("[\"Superior\"]", sheet.getJSONArray("template").getJSONObject(2).getString("dropdown"));
        // Only the third data row, sheet row 4 with phone 12345, fails; the other two rows still
        // apply.
        assertEquals("4 外部评价者手机号格式不正确,请重新填写\n", log(sheet));
        JSONArray relations = content(outcome).getJSONArray("evaluatorrealsubentry");
        // The inner evaluator of Z001 is now E002 rather than E001, so imported rows replace an
        // object's evaluators instead of adding to them.
        assertEquals(3000000402L, relations.getJSONObject(0).getJSONArray("inevaluator").getJSONObject(0).getLongValue("fbasedataid_id"));
        JSONArray outsiders = content(outcome).getJSONArray("realoutsidersubentry");
        // The starting outsider linked to Z001 is gone with that relation's old evaluators. Only
        // the valid new outsider remains, and its bare 11-digit phone is stored with the +86-
        // prefix.
        assertEquals(1, outsiders.size());
        assertEquals("+86-13800000002", outsiders.getJSONObject(0).getString("evalorouttel"));
        // The second relation, the one for Q001, links that outsider through its tag.
        assertEquals(outsiders.getJSONObject(0).getString("id"), relations.getJSONObject(1).getString("outevaluator_tag"));
        JSONArray grid = Scenarios.view(outcome, FORM).getJSONObject("model").getJSONArray("entryentity");
        // One grid row per evaluated object.
        assertEquals(2, grid.size());
        assertEquals("Li Lei", grid.getJSONObject(0).getString("evaluator_tag"));
        assertEquals("Manager", grid.getJSONObject(1).getString("outerevalposition"));
    }

    @Test
    void aSheetWithoutTheBodyColumnIsRefused() {
        // The header omits the evalbody column.
        JSONObject outcome = run(scenario -> { }, "{'do': 'importEntry', 'key': 'import_multientry_person', 'entry': 'entryentity',"
                + "'header': ['pernnametxt', 'pernumber', 'evaluatorname', 'evaluatornumber'], 'rows': [" + INNER + "]}");
        // The whole sheet is refused with the template error and no row applies, so Z001 keeps
        // E001.
        assertEquals("请使用正确的导入模板", sheet(outcome, 0).getString("error"));
        assertEquals(3000000401L, content(outcome).getJSONArray("evaluatorrealsubentry").getJSONObject(0)
                .getJSONArray("inevaluator").getJSONObject(0).getLongValue("fbasedataid_id"));
    }

    @Test
    void anOutsiderPhoneMustKeepItsPerson() {
        String chen = outer("Qian Bo", "Q001", "Chen Jing", "13800000002");
        // Two separate imports put the same name and phone on two objects. Both are accepted, each
        // object gets its own outsider row, and the content holds two.
        JSONObject again = run(scenario -> { }, importing(chen), importing(outer("Zhao Min", "Z001", "Chen Jing", "13800000002")));
        assertEquals("", log(sheet(again, 1)));
        assertEquals(2, content(again).getJSONArray("realoutsidersubentry").size());
        // In one sheet, row 2 reuses the starting outsider's phone 13800000001 under another name,
        // and row 4 reuses row 3's phone under another name; both are refused.
        JSONObject other = run(scenario -> { }, importing(outer("Qian Bo", "Q001", "Zhou Yu", "13800000001"), chen,
                outer("Zhao Min", "Z001", "Chen Jin", "13800000002")));
        assertEquals("2 手机号在外部评价者中已存在，请重新填写\n4 手机号在外部评价者中已存在，请重新填写\n", log(sheet(other, 0)));
    }

    @Test
    void aPlusPrefixedPhoneIsSplitAfterItsCountryCode() {
        // A phone with a leading plus keeps its country code before a dash: +8613800000002 becomes
        // +86-13800000002 and +12025550123 becomes +1-2025550123. Index 0 is still the starting
        // outsider, because Z001 is not imported.
        JSONArray outsiders = content(run(scenario -> { }, importing(outer("Qian Bo", "Q001", "Chen Jing", "+8613800000002"),
                outer("Qian Bo", "Q001", "Sun Li", "+12025550123")))).getJSONArray("realoutsidersubentry");
        assertEquals("+86-13800000002 +1-2025550123", outsiders.getJSONObject(1).getString("evalorouttel") + " "
                + outsiders.getJSONObject(2).getString("evalorouttel"));
    }

    @Test
    void orgOutsidersAreCheckedAgainstTheOrgRelations() {
        // Turns the content into an organisation content with two orgs and moves the starting
        // relation onto the first org.
        JSONObject outcome = run(scenario -> {
            JSONObject content = contentOf(scenario);
            content.put("evaledobjtype", "20");
            content.remove("objinfopersubentry");
            content.put("objinfoorgsubentry", JSON.parseArray("[{'id': 3000000211, 'seq': 1, 'orgnumber': 'O01', 'orgname': 'Sales'},"
                    + "{'id': 3000000212, 'seq': 2, 'orgnumber': 'O02', 'orgname': 'Finance'}]"));
            content.getJSONArray("evaluatorrealsubentry").getJSONObject(0).put("evaledobj", 3000000211L);
        }, "{'do': 'importEntry', 'key': 'import_multientry_org', 'entry': 'entryentityorg', 'rows': ["
                + "{'orgnumber': 'O02', 'orgname': 'Finance', 'evalbodyorg': 'Superior', 'outerevalorgname': 'Zhou Yu',"
                + "'outerevalorgphone': '13800000001', 'outerevalorgcompany': 'Globex'},"
                + "{'orgnumber': 'O02', 'orgname': 'Finance', 'evalbodyorg': 'Peer', 'evaluatororgname': 'Li Lei', 'evaluatororgnumber': 'E002'},"
                + "{'orgnumber': 'O02', 'orgname': 'Finance', 'evalbodyorg': 'Superior', 'evaluatororgname': 'Li Lei', 'evaluatororgnumber': 'E002'}]}");
        // The body lookup is narrowed to the bodies of the page.
        assertEquals("3 evalbodyorg: no bes_evalbody \"Peer\"\n2 手机号在外部评价者中已存在，请重新填写\n", log(sheet(outcome, 0)));
        // The log above lists row 3 before row 2. Row 4, the valid inner row, gives the relation
        // of O02 the employee E002.
        assertEquals(3000000402L, content(outcome).getJSONArray("evaluatorrealsubentry").getJSONObject(1)
                .getJSONArray("inevaluator").getJSONObject(0).getLongValue("fbasedataid_id"));
        // The org grid shows the new evaluator on its second row, O02.
        assertEquals("Li Lei", Scenarios.view(outcome, FORM).getJSONObject("model").getJSONArray("entryentityorg")
                .getJSONObject(1).getString("evaluatororg_tag"));
    }

    @Test
    void moreThan500EvaluatorsAreRefused() {
        // Qian Bo already has 500 inner evaluators; a new one for Zhao Min is one too many.
        JSONObject outcome = run(scenario -> {
            JSONArray ids = new JSONArray();
            // Adds 500 employees, ids 3100000000 to 3100000499, so the lookups resolve, and makes
            // them all inner evaluators of the relation.
            for (long id = 3100000000L; id < 3100000500L; id++) {
                scenario.getJSONObject("data").getJSONArray("hrpi_employee").add(JSON.parseObject("{'id': " + id + ", 'empnumber': 'N" + id + "'}"));
                ids.add(id);
            }
            JSONObject relation = contentOf(scenario).getJSONArray("evaluatorrealsubentry").getJSONObject(0);
            // Moves the relation onto the second object, Q001.
            relation.put("evaledobj", 3000000202L);
            relation.put("inevaluator", ids);
        }, importing(INNER));
        // 500 + 1 = 501 is over the limit, so the first data row, sheet row 2, is refused.
        assertEquals("2 评价者总体数据量不能超过500\n", log(sheet(outcome, 0)));
    }

    @Test
    void theExportNamesTheBodiesAndDropsTheIds() {
        // Export needs no setup; sheet 0 is that export.
        JSONObject sheet = sheet(run(scenario -> { }, "{'do': 'exportEntry', 'entry': 'entryentity'}"), 0);
        List<String> keys = new ArrayList<>(sheet.getJSONObject("header").keySet());
        assertEquals(List.of("pername", "pernumber"), keys.subList(0, 2));
        // The body-name column sits directly before the weight column.
        assertEquals(keys.indexOf("evalbodyweightreal") - 1, keys.indexOf("evalbodynameexp"));
        assertEquals("评价主体名称", sheet.getJSONObject("header").getString("evalbodynameexp"));
        assertEquals("评价者", sheet.getJSONObject("header").getString("evaluator_tag"));
        // Row 1, the second object's relation, shows its body by name instead of by id.
        assertEquals("Superior", sheet.getJSONArray("rows").getJSONObject(1).getString("evalbodynameexp"));
    }
}
