/*
 * Runs the evaluation task list on three tasks in statuses C, A and D. It checks the number links,
 * the permission refusal, the complete and suspend operations and the selection limit. scenario
 * prepends an optional user fragment and appends the steps. select turns row indexes and a button
 * key into a selectRows step on billlistap followed by a click on that button.
 */
package kd.sihc.soeem.formplugin.web.task.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

public class EvalTaskListTest {
    private static final String LIST = "soeem_evaltasklist";
    /**
     * Rows are listed in this order, so row indexes 0, 1 and 2 map to T-001, T-002 and T-003, as
     * checked for row 2 below.
     */
    public static final String TASKS = "'bes_evaltask': [{'id': 1, 'number': 'T-001', 'name': 'Leaders', 'evaltaskstatus': 'C',"
            + "  'tasksource': '1', 'planenddate': '2099-12-31', 'realorcryptonym': '1', 'evalscen': {'id': 7, 'name': 'Annual'},"
            + "  'contententryentity': [{'id': 11, 'contentname': 'Lead', 'evaledobjtype': '10', 'evalnoticemsg': '1',"
            + "  'evaltemp': {'id': 5, 'indicatorevaltype': '20'}}]},"
            + " {'id': 2, 'number': 'T-002', 'name': 'Staff', 'evaltaskstatus': 'A', 'tasksource': '1',"
            + "  'contententryentity': [{'id': 21, 'evalnoticemsg': '1'}]},"
            + " {'id': 3, 'number': 'T-003', 'name': 'Depts', 'evaltaskstatus': 'D', 'tasksource': '1', 'planenddate': '2099-06-30',"
            + "  'realorcryptonym': '2', 'contententryentity': [{'id': 31, 'contentname': 'Delivery', 'evaledobjtype': '20',"
            + "  'evalnoticemsg': '1'}, {'id': 32, 'contentname': 'Culture', 'evaledobjtype': '10',"
            + "  'evaltemp': {'id': 5, 'indicatorevaltype': '20'}}]}]";
    /**
     * There is one enabled template per scene: 501 for SUSPEND and 502 for BEGIN.
     */
    public static final String TEMPLATES = "'bes_msgtemplate': [{'id': 501, 'msgscene': 'SUSPEND', 'enable': '1'},"
            + " {'id': 502, 'msgscene': 'BEGIN', 'enable': '1'}]";

    /**
     * A non-empty user fragment must end with a comma, because it sits right before 'data'.
     */
    private static String scenario(String user, String data, String steps) {
        return "{" + user + "'data': {" + data + "}, 'open': {'form': 'soeem_evaltasklist', 'appId': 'soeem'},"
                + "'steps': [" + steps + "]}";
    }

    private static String select(String rows, String button) {
        return "{'do': 'selectRows', 'key': 'billlistap', 'rows': [" + rows + "]}, {'do': 'click', 'key': '" + button + "'}";
    }

    @Test
    void numberLinkOpensTheTrackingPageOfARunningTaskAndTheBillOfAnOther() {
        // Row 1 is the status-A task and opens the task bill. Row 0 is the status-C task and opens
        // the tracking list in a new main tab with its id and source.
        JSONObject list = Scenarios.play(scenario("", TASKS, "{'do': 'hyperlink', 'field': 'number', 'row': 1},"
                + "{'do': 'hyperlink', 'field': 'number', 'row': 0, 'form': 'soeem_evaltasklist'}"), LIST);
        assertEquals("T-003", list.getJSONArray("rows").getJSONObject(2).getString("number"));
        JSONArray shown = list.getJSONArray("shownForms");
        assertEquals("soeem_evaltask", shown.getJSONObject(0).getString("form"));
        assertEquals("soeem_evaltracklist", shown.getJSONObject(1).getString("form"));
        assertEquals("MainNewTabPage", shown.getJSONObject(1).getString("showType"));
        assertEquals("{\"taskid\":1,\"tasksource\":\"1\"}", shown.getJSONObject(1).getString("params"));
    }

    @Test
    void numberLinkIsRefusedWithoutTheQueryPermission() {
        // User 5 is denied the permission number given, so the link shows the no-query-permission
        // message and opens nothing.
        JSONObject list = Scenarios.play(scenario("'user': {'id': 5, 'deny': ['47150e89000000ac']},", TASKS,
                "{'do': 'hyperlink', 'field': 'number', 'row': 0}"), LIST);
        assertEquals("无“测评任务”的“查询”权限，请联系管理员。\n", Scenarios.messages(list));
        assertEquals(0, list.getJSONArray("shownForms").size());
    }

    @Test
    void completeAsksFirstAndRunsAgainOnYes() {
        // Rows 0 and 2 have statuses C and D, and the prompt counts the single C task. Yes runs
        // complete a second time, before the refresh.
        JSONObject list = Scenarios.play(scenario("", TASKS, select("0, 2", "complete") + ", {'do': 'confirm', 'result': 'Yes'}"), LIST);
        assertEquals("所选任务中有1个“进行中”的测评任务，完成后其评价者将不能进行线上评价，确定继续？\n", Scenarios.messages(list));
        assertEquals("[\"complete\",\"complete\",\"refresh\"]", list.getString("operations"));
    }

    @Test
    void suspendSendsTheMessageToTheSuspendedTasksThatNoticeTheirEvaluators() {
        // Of the two writes, the first names task 1 and the second names template 501, the SUSPEND
        // one; 502 is not used.
        JSONObject outcome = Runner.run(scenario("", TASKS + "," + TEMPLATES, select("0, 2", "suspend")));
        JSONArray writes = outcome.getJSONArray("writes");
        assertEquals(2, writes.size());
        assertEquals(1L, writes.getJSONObject(0).getJSONObject("row").getLongValue("evaltask"));
        assertEquals(501L, writes.getJSONObject(1).getJSONObject("row").getLongValue("msgtemplate"));
        assertEquals("[\"suspend\",\"refresh\"]", Scenarios.view(outcome, LIST).getString("operations"));
    }

    @Test
    void suspendIsRefusedWhenNoTemplateMatches() {
        // Without TEMPLATES no template row exists, so suspend stops before writing anything.
        JSONObject outcome = Runner.run(scenario("", TASKS, select("0", "suspend")));
        assertEquals("暂停失败，未找到符合条件的消息模板，请检查消息模板数据。\n", Scenarios.messages(Scenarios.view(outcome, LIST)));
        assertEquals(0, outcome.getJSONArray("writes").size());
    }

    @Test
    void moreThanAThousandRowsAreRefused() {
        StringBuilder tasks = new StringBuilder("'bes_evaltask': [");
        StringBuilder rows = new StringBuilder();
        // The loop runs i = 0 to 1000, which makes 1001 tasks (ids 1 to 1001) and 1001 selected
        // rows, one over the limit. The list then records complete with no refresh.
        for (int i = 0; i <= 1000; i++) {
            tasks.append(i == 0 ? "" : ",").append("{'id': ").append(i + 1).append(", 'evaltaskstatus': 'C'}");
            rows.append(i == 0 ? "" : ",").append(i);
        }
        JSONObject list = Scenarios.play(scenario("", tasks + "]", select(rows.toString(), "complete")), LIST);
        assertEquals("每次最多只能选择1000条数据进行操作。\n", Scenarios.messages(list));
        assertEquals("[\"complete\"]", list.getString("operations"));
    }
}
