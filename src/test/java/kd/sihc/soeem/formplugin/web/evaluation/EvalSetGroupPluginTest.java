/*
 * Drives the template form through its group step and checks how the group form soeem_setgroup
 * changes groups on both forms. Each test chains steps built with TemplateScenario. It enters edit
 * mode and the areas step, picks an area row, switches to the group tab, presses a toolbar item,
 * then closes the child dialog with return data. The outcome is read back twice: from the
 * template's model (groupentryentity, indicatorentryentity) and from the group form's model. A
 * change has to show up in both.
 */
package kd.sihc.soeem.formplugin.web.evaluation;

import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.EDIT_AREAS;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.TPL;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.run;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalSetGroupPluginTest {
    private static final String GROUP = "soeem_setgroup";
    /**
     * Switching the template's step tab to the group page opens soeem_setgroup inside the
     * template, for the area row chosen before; row 1 gives area code 1 in the tab test.
     */
    private static final String SET_GROUP = step(TPL, "'do': 'tab', 'key': 'steptabap', 'page': 'setgrouptabpageap'");
    /**
     * Clicks row 1 of the template's area list, which is why the groups kept in the first test
     * land under area code 1.
     */
    private static final String OPEN_AREA = step(TPL, "'do': 'rowClick', 'key': 'entryentity', 'row': 1");

    /** A click on the item of the group form's toolbar. */
    private static String bar(String item) {
        // Wraps the click in a step addressed to the group form, so it reaches soeem_setgroup
        // rather than the template.
        return step(GROUP, "'do': 'itemClick', 'key': 'toolbarap', 'item': '" + item + "'");
    }

    /**
     * Pulls the template form's data model out of an outcome; the group and indicator rows the
     * assertions read live there.
     */
    private static JSONObject template(JSONObject outcome) {
        return Scenarios.view(outcome, TPL).getJSONObject("model");
    }

    /**
     * Flattens each group row into code, name and sequence with no separator, and splits rows with
     * spaces, so one string compare covers order and content: area 1, name 能力, seq 1 gives 1能力1.
     */
    private static String groups(JSONObject template) {
        StringBuilder text = new StringBuilder();
        for (Object row : template.getJSONArray("groupentryentity")) {
            JSONObject group = (JSONObject) row;
            text.append(group.getString("groupareacode")).append(group.getString("groupname")).append(group.get("groupareaseq")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void keptGroupsRebuildTheTemplateGroupsAndEachRowShowsItsOwnGroup() {
        // The dialog returns two groups in order, 能力 then 其他. They become area 1's groups with
        // sequences 1 and 2, and area 0's 其他 group stays after them as 0其他1.
        JSONObject outcome = run(EDIT_AREAS + ", " + OPEN_AREA + ", " + SET_GROUP + ", " + bar("baritegroup")
                + ", {'do': 'closeChild', 'returnData': [{'groupname': '能力', 'groupdescription': ''}, {'groupname': '其他', 'groupdescription': ''}]}");
        assertEquals("1能力1 1其他2 0其他1", groups(template(outcome)));
        // The 其他 row of area 1 is expected to carry id 32, not a fresh id.
        assertEquals(32, template(outcome).getJSONArray("groupentryentity").getJSONObject(1).getIntValue("id"));
        // The group form lists two indicator rows after the rebuild, and both show combo value 2.
        JSONArray rows = Scenarios.view(outcome, GROUP).getJSONObject("model").getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals("2", rows.getJSONObject(0).getString("combofield"));
        assertEquals("2", rows.getJSONObject(1).getString("combofield"));
    }

    @Test
    void selectedRowsAreAssignedToTheReturnedGroup() {
        // The first baritemap click has no row selected and only yields the selection prompt. The
        // second, after row 0 is selected, opens the soeem_updategroup dialog, whose return names
        // the group 能力.
        String steps = EDIT_AREAS + ", " + OPEN_AREA + ", " + SET_GROUP + ", " + bar("baritemap") + ", "
                + step(GROUP, "'do': 'selectRows', 'key': 'entryentity', 'rows': [0]") + ", " + bar("baritemap")
                + ", {'do': 'closeChild', 'returnData': {'$dynamicObject': {'groupname': '能力'}}}";
        // Adds a group row named 能力 (id 33) to area 1 at sequence 2 before the form opens, so the
        // name returned by the dialog has a row to resolve to.
        JSONObject outcome = run(t -> t.getJSONArray("groupentryentity").add(new JSONObject()
                .fluentPut("id", 33).fluentPut("groupname", "能力").fluentPut("groupareacode", "1").fluentPut("groupareaseq", 2)),
                "{'form': 'soeem_evaltemp', 'pkId': 1, 'status': 'EDIT'}", steps);
        JSONObject view = Scenarios.view(outcome, GROUP);
        // The only message is the selection prompt ("please select the data to act on"), raised by
        // the empty first click.
        assertEquals("请选择要执行的数据。\n", Scenarios.messages(view));
        // The update dialog receives the area's groups as params, 其他 first and 能力 second.
        assertEquals("其他 能力", view.getJSONArray("shownForms").getJSONObject(0).getJSONObject("params")
                .getJSONArray("soeem_updategroup").getJSONObject(0).getString("groupname") + " " + view.getJSONArray("shownForms")
                .getJSONObject(0).getJSONObject("params").getJSONArray("soeem_updategroup").getJSONObject(1).getString("groupname"));
        assertEquals("2", view.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("combofield"));
        // Indicator row 2 of the template now points at group 33, the row added above.
        assertEquals(33, template(outcome).getJSONArray("indicatorentryentity").getJSONObject(2).getIntValue("group"));
    }

    @Test
    void scoreGroupDialogListsTheScoreGroupsAndAnUnknownComboClearsTheGroup() {
        // Uses the score list (scoreentryentity) and no area row click; setting group to 3 on row
        // 1 gives a combo value with no matching group.
        JSONObject outcome = run(EDIT_AREAS + ", " + SET_GROUP + ", " + bar("baritegroup") + ", "
                + step(GROUP, "'do': 'selectRows', 'key': 'scoreentryentity', 'rows': [1]") + ", "
                + step(GROUP, "'do': 'setValue', 'field': 'group', 'value': '3', 'row': 1"));
        JSONObject view = Scenarios.view(outcome, GROUP);
        // The keep-group dialog lists 其他 as its first group.
        JSONObject keep = view.getJSONArray("shownForms").getJSONObject(0).getJSONObject("params");
        assertEquals("其他", keep.getJSONArray("soeem_keepgroup").getJSONObject(0).getString("groupname"));
        // The unknown value 3 is cleared both in the group form's row and in the template's
        // indicator row 1.
        assertEquals("", view.getJSONObject("model").getJSONArray("scoreentryentity").getJSONObject(1).getString("group"));
        assertNull(template(outcome).getJSONArray("indicatorentryentity").getJSONObject(1).get("group"));
    }
}
