/*
 * Checks the task tracking page soeem_evaltracklist, reached by clicking a task number in the task
 * list. scenario assembles one Runner input from EvalTaskListTest's task and template data plus
 * the tracking rows below. It opens the list, follows the hyperlink for row 0 or 2, and appends
 * further steps. Tests then read the page's caption, tree, shown forms, messages and operations,
 * or the rows written by status changes.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;
import kd.sihc.soeem.formplugin.web.task.list.EvalTaskListTest;

class EvalTrackListTest {
    private static final String PAGE = "soeem_evaltracklist";
    /**
     * The %d sets how many of E02's two evaluations are done, while E01 has both; the data lock on
     * object 3 is what blocks the task in row 2.
     */
    private static final String TRACK = "'bes_trackevalobjper': [{'id': 101, 'evaltask': 1, 'taskcontentid': 11, 'pername': 'Wang',"
            + "  'pernumber': 'E01', 'completeevalnum': 2, 'totalevalnum': 2, 'totalscore': 0}, {'id': 102, 'evaltask': 1, 'taskcontentid': 11,"
            + "  'pername': 'Zhao', 'pernumber': 'E02', 'completeevalnum': %d, 'totalevalnum': 2, 'totalscore': 0}],"
            + "'bes_trackevaluatorreal': [{'id': 301, 'evaltask': 1, 'taskcontentid': 11, 'completeevalnum': 1, 'totalevalnum': 2}],"
            + "'bos_datalock': [{'id': 601, 'objectid': '3', 'entitykey': 'soeem_evaltask', 'operationkey': 'modify',"
            + "  'user': {'id': 9, 'name': 'Li Si'}}], 'soeem_parameterconfig': [{'id': 1010, 'aianalysis': false}]";

    /** The tracking page of the task in list row 0 (in progress) or 2 (paused, anonymous, two contents). */
    private static String scenario(String user, int row, int zhaoDone, String steps) {
        // user is spliced in before data exactly as given, so a non-empty value has to end with a
        // comma; extra steps start with a comma for the same reason.
        return "{" + user + "'data': {" + EvalTaskListTest.TASKS + "," + EvalTaskListTest.TEMPLATES + ","
                + String.format(TRACK, zhaoDone) + "}, 'open': {'form': 'soeem_evaltasklist', 'appId': 'soeem'},"
                + "'steps': [{'do': 'hyperlink', 'field': 'number', 'row': " + row + "}" + steps + "]}";
    }

    /**
     * Leads with a comma so that clicks chain straight onto the hyperlink step.
     */
    private static String click(String key) {
        return ", {'do': 'click', 'key': '" + key + "', 'form': 'soeem_evaltracklist'}";
    }

    private static final String YES = ", {'do': 'confirm', 'result': 'Yes'}";

    private static String shown(JSONObject view, int index) {
        JSONObject form = view.getJSONArray("shownForms").getJSONObject(index);
        return form.getString("form") + "@" + form.getString("targetKey");
    }

    @Test
    void pageShowsTheTaskWithProgressOnTheTreeAndItsFirstList() {
        // The object node reads (1/2) because E01 finished 2 of 2 and E02 none, so one of two
        // objects is done. The evaluator node reads (0/1) because the only evaluator has 1 of 2
        // done.
        JSONObject page = Scenarios.play(scenario("", 0, 0, ""), PAGE);
        assertEquals("测评任务-Leaders", page.getString("caption"));
        JSONObject controls = page.getJSONObject("controls");
        assertEquals("Annual", controls.getJSONObject("evalscen").getString("text"));
        assertEquals("2099-12-31", controls.getJSONObject("planenddate").getString("text"));
        JSONArray nodes = controls.getJSONObject("treeview").getJSONArray("nodes");
        assertEquals("被测评对象维度（1/2）", nodes.getJSONObject(4).getString("text"));
        assertEquals("评价者维度（0/1）", nodes.getJSONObject(5).getString("text"));
        assertEquals("evaluated11", controls.getJSONObject("treeview").getString("focus"));
        assertEquals("soeem_trackevalobjper@incontainerpage", shown(page, 0));
        // The embedded list receives the task, the content and the task status as params.
        assertEquals("{\"taskId\":1,\"contentId\":11,\"taskName\":\"Leaders\",\"contentName\":\"Lead\","
                + "\"evaltaskstatus\":\"C\",\"captain\":\"Lead\",\"tasksource\":\"1\"}", page.getJSONArray("shownForms").getJSONObject(0).getString("params"));
    }

    @Test
    void treeNodesOpenTheirListsAndEmptyNodesNothing() {
        String node = ", {'do': 'treeNode', 'key': 'treeview', 'form': 'soeem_evaltracklist', 'node': '%s'}";
        // On the paused, anonymous task, evaluator31 opens the anonymous evaluator list and the
        // empty node opens nothing. resultdata32 opens the result list and allEvalTask opens the
        // task info. Index 0 is the list opened with the page.
        JSONObject page = Scenarios.play(scenario("", 2, 0, String.format(node, "evaluator31") + String.format(node, "")
                + String.format(node, "resultdata32") + String.format(node, "allEvalTask")), PAGE);
        assertEquals("soeem_trackevalobjorg@incontainerpage", shown(page, 0));
        assertEquals("soeem_trackevaluatorano@incontainerpage", shown(page, 1));
        assertEquals("soeem_evalresultper@incontainerpage", shown(page, 2));
        assertEquals("soeem_evaltaskinfo@incontainerpage", shown(page, 3));
        assertEquals(4, page.getJSONArray("shownForms").size());
        // The only recorded operation is refreshtree.
        assertEquals("[\"refreshtree\"]", page.getString("operations"));
    }

    @Test
    void pageWithoutTaskIsNotOpened() {
        // Opened with no task in its params, the page closes itself.
        JSONObject page = Scenarios.play("{'open': {'form': 'soeem_evaltracklist'}}", PAGE);
        assertTrue(page.getBooleanValue("closed"));
    }

    @Test
    void relationsCannotBeAdjustedWhileAnotherUserEditsTheTask() {
        // Row 2's task is locked for modify by another user, so the adjustment is refused with the
        // lock holder's name. Row 0's task opens the adjustment form for pk 1 and the QR code
        // form, neither in a container.
        JSONObject locked = Scenarios.play(scenario("", 2, 0, click("adjustevalrelation")), PAGE);
        assertEquals("“Li Si”正在PC端编辑该记录，请稍后再试或联系系统管理员。\n", Scenarios.messages(locked));
        JSONObject free = Scenarios.play(scenario("", 0, 0, click("adjustevalrelation") + click("evalqrcode")), PAGE);
        assertEquals("soeem_adjustrealevalrel@null", shown(free, 1));
        assertEquals(1L, free.getJSONArray("shownForms").getJSONObject(1).getLongValue("pkId"));
        assertEquals("soeem_viewevalqrcode@null", shown(free, 2));
    }

    @Test
    void suspendThenStartChangeTheStatusAndSendTheirMessages() {
        // Each confirmed change writes the new status and then a message row: D with scene
        // SUSPEND, then C with BEGIN.
        JSONObject outcome = Runner.run(scenario("", 0, 0, click("suspend") + YES + click("start") + YES));
        assertEquals("暂停后，评价者将不能进行线上评价，确定暂停？\n暂停成功。\n启动后将进入跟踪状态，确定继续？\n启动成功。\n",
                Scenarios.messages(Scenarios.view(outcome, PAGE)));
        JSONArray writes = outcome.getJSONArray("writes");
        assertEquals("D", writes.getJSONObject(0).getJSONObject("row").getString("evaltaskstatus"));
        assertEquals("SUSPEND", writes.getJSONObject(1).getJSONObject("row").getString("msgscene"));
        assertEquals("C", writes.getJSONObject(2).getJSONObject("row").getString("evaltaskstatus"));
        assertEquals("BEGIN", writes.getJSONObject(3).getJSONObject("row").getString("msgscene"));
    }

    @Test
    void suspendAndStartAreRefusedInTheWrongStatusOrWithoutPermission() {
        // Row 2's task is already paused, so suspend is refused with "only in-progress tasks may
        // be paused".
        JSONObject paused = Scenarios.play(scenario("", 2, 0, click("suspend") + YES), PAGE);
        assertEquals("暂停后，评价者将不能进行线上评价，确定暂停？\n只有“进行中”的测评任务允许暂停。\n", Scenarios.messages(paused));
        // A user with a deny entry gets "no permission" on start, and the only row written is an
        // application log entry.
        JSONObject outcome = Runner.run(scenario("'user': {'id': 5, 'deny': ['1//K7E3YE3D6']},", 2, 0, click("start") + YES));
        assertEquals("启动后将进入跟踪状态，确定继续？\n无权限。\n", Scenarios.messages(Scenarios.view(outcome, PAGE)));
        assertEquals("bos_applog", outcome.getJSONArray("writes").getJSONObject(0).getString("entity"));
        assertEquals(1, outcome.getJSONArray("writes").size());
    }

    @Test
    void startIsRefusedAfterThePlannedEnd() {
        // Moves a planned end date in the data into the past, so start is refused before any
        // confirm question appears.
        String late = scenario("", 2, 0, click("start")).replace("2099-06-30", "2020-06-30");
        assertEquals("已超过计划结束日期，请调整后再进行启动。\n", Scenarios.messages(Scenarios.play(late, PAGE)));
    }

    @Test
    void completeNeedsEveryObjectEvaluated() {
        // With E02 at 0 evaluations, complete is refused with a message naming that object, and
        // the first write is a log row.
        JSONObject outcome = Runner.run(scenario("", 0, 0, click("complete") + YES));
        assertEquals("完成后，评价者将不能进行线上评价，确定继续？\n被测评对象“Zhao（E02）”未被评价，不允许操作完成。\n",
                Scenarios.messages(Scenarios.view(outcome, PAGE)));
        assertEquals("bos_applog", outcome.getJSONArray("writes").getJSONObject(0).getString("entity"));
        // One of E02's two evaluations is enough: complete then writes status E with an end date.
        JSONObject row = Runner.run(scenario("", 0, 1, click("complete") + YES)).getJSONArray("writes").getJSONObject(0).getJSONObject("row");
        assertEquals("E", row.getString("evaltaskstatus"));
        assertTrue(row.containsKey("enddate"));
    }

    @Test
    void endTaskShowsTheResultOfItsDialog() {
        // The end-task dialog's return decides the outcome. A successful operation result shows
        // the success message and adds a refresh; null shows nothing and records only endevaltask.
        String end = click("endevaltask") + ", {'do': 'closeChild', 'returnData': %s}";
        JSONObject ended = Scenarios.play(scenario("", 0, 0, String.format(end, "{'$operationResult': {'success': true}}")), PAGE);
        assertEquals("终止成功。\n", Scenarios.messages(ended));
        assertEquals("[\"endevaltask\",\"refresh\"]", ended.getString("operations"));
        JSONObject cancelled = Scenarios.play(scenario("", 0, 0, String.format(end, "null")), PAGE);
        assertEquals("", Scenarios.messages(cancelled));
        assertEquals("[\"endevaltask\"]", cancelled.getString("operations"));
    }
}
