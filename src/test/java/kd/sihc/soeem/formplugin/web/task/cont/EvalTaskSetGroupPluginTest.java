/*
 * Tests the group-setting form of task content 11, nested under the content page and the task
 * form. The task model holds the content's groups and three indicators: two in area '0' with
 * groups 71 and 72, and one in area '1' without a group. Toolbar item baritemap assigns a group to
 * the selected rows, and baritegroup opens the keep-group dialog. Results are checked in the
 * task's content row, its page cache and the group form's grids.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalTaskSetGroupPluginTest {
    private static final String FORM = "soeem_tasksetgroup";

    /** The group form of content 11 in the area, under its content page and the task with the given groups. */
    static String scenario(String area, String groups, String steps) {
        // groups is spliced in as the content's group rows and may be empty; steps are spliced in
        // as the step array.
        return "{'open': {'form': 'soeem_tasksetgroup', 'status': 'EDIT', 'params': {'areacode': '" + area + "',"
                + " 'contententryentityid': 1000000000011}, 'parent': {'form': 'soeem_evalcontent', 'params':"
                + " {'contententryentityid': 1000000000011}, 'parent': {'form': 'soeem_evaltask', 'model': {'contententryentity': ["
                + "{'id': 1000000000011, 'groupsubentry': [" + groups + "], 'indicatorsubentry': ["
                + "{'id': 31, 'areacode': '0', 'indicatorname': 'Integrity', 'group': 71},"
                + "{'id': 32, 'areacode': '0', 'indicatorname': 'Results', 'group': 72},"
                + "{'id': 33, 'areacode': '1', 'indicatorname': 'Advice'}]}]}}}}, 'steps': [" + steps + "]}";
    }

    /**
     * Two area-0 groups with sequences 1 and 2; the second is named '其他'.
     */
    private static final String GROUPS = "{'id': 71, 'groupname': 'Ability', 'groupareacode': '0', 'groupareaseq': 1},"
            + "{'id': 72, 'groupname': '其他', 'groupareacode': '0', 'groupareaseq': 2}";

    private static final String MAP = "{'do': 'itemClick', 'key': 'toolbarap', 'item': 'baritemap'}";
    private static final String KEEP = "{'do': 'itemClick', 'key': 'toolbarap', 'item': 'baritegroup'}";

    private static JSONObject content(JSONObject outcome) {
        return Scenarios.view(outcome, "soeem_evaltask").getJSONObject("model").getJSONArray("contententryentity").getJSONObject(0);
    }

    @Test
    void aContentWithoutGroupsGetsOtherInBothAreas() {
        // With no groups in the data, opening area '1' adds '其他' first and then a group in area
        // '1'. The form lists only Advice, the single area-1 indicator.
        JSONObject outcome = Runner.run(scenario("1", "", ""));
        JSONArray groups = content(outcome).getJSONArray("groupsubentry");
        assertEquals(2, groups.size());
        assertEquals("其他", groups.getJSONObject(0).get("groupname"));
        assertEquals("1", groups.getJSONObject(1).get("groupareacode"));
        JSONArray rows = Scenarios.view(outcome, FORM).getJSONObject("model").getJSONArray("entryentity");
        assertEquals(1, rows.size());
        assertEquals("Advice", rows.getJSONObject(0).get("pointername"));
    }

    @Test
    void keptGroupsGiveEachRowItsOwnGroupAndDropTheDeletedOne() {
        // The keep dialog receives both groups. Returning Team and Ability puts the new Team first
        // and keeps Ability as id 71, now at seq 2. Group 72 goes into the deletion cache and
        // indicator 32's group becomes 0, so grid row 0 shows '2' and row 1 is blank.
        JSONObject outcome = Runner.run(scenario("0", GROUPS, MAP + ", " + KEEP + ","
                + "{'do': 'closeChild', 'returnData': [{'groupname': 'Team'}, {'groupname': 'Ability'}]}"));
        JSONObject dialog = Scenarios.view(outcome, "soeem_taskkeepgroup");
        assertEquals(2, dialog.getJSONObject("params").getJSONArray("soeem_taskkeepgroup").size());
        JSONArray groups = content(outcome).getJSONArray("groupsubentry");
        assertEquals("Team", groups.getJSONObject(0).get("groupname"));
        assertEquals(71, groups.getJSONObject(1).getIntValue("id"));
        assertEquals(2, groups.getJSONObject(1).getIntValue("groupareaseq"));
        assertEquals(0, content(outcome).getJSONArray("indicatorsubentry").getJSONObject(1).getIntValue("group"));
        assertEquals("[72]", Scenarios.view(outcome, "soeem_evaltask").getJSONObject("pageCache").get("deleteGroupIdListCache"));
        JSONArray rows = Scenarios.view(outcome, FORM).getJSONObject("model").getJSONArray("scoreentryentity");
        assertEquals("2", rows.getJSONObject(0).get("group"));
        assertEquals("", rows.getJSONObject(1).get("group"));
    }

    @Test
    void theChosenGroupGoesToTheSelectedRowsOnly() {
        // The first map click with nothing selected gives the tip. After row 1 is selected,
        // returning Ability sets that row to '1' and indicator 32's group to 71.
        JSONObject outcome = Runner.run(scenario("0", GROUPS, MAP + ","
                + "{'do': 'selectRows', 'key': 'scoreentryentity', 'rows': [1]}, " + MAP + ","
                + "{'do': 'closeChild', 'returnData': {'$dynamicObject': {'groupname': 'Ability'}}}"));
        assertEquals("请选择要执行的数据。\n", Scenarios.messages(Scenarios.view(outcome, FORM)));
        JSONArray rows = Scenarios.view(outcome, FORM).getJSONObject("model").getJSONArray("scoreentryentity");
        assertEquals("1", rows.getJSONObject(1).get("group"));
        assertEquals(71, content(outcome).getJSONArray("indicatorsubentry").getJSONObject(1).getIntValue("group"));
    }
}
