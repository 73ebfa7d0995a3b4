/*
 * Drives the evaluation task wizard through scripted runs and checks the views and stored writes
 * they leave. Small builders produce single-quoted JSON fragments: content rows nest inside a task
 * row, the task joins CONFIG in the data block, and click and step become entries of the steps
 * array that run hands to Runner.run. Each test then reads the task view through Scenarios.view,
 * or gathers the outcome's writes for one entity with writes. The finishing tests share STARTABLE
 * and finish, which reopens a stored task, steps it through the guide and answers the start
 * confirmation.
 */
package kd.sihc.soeem.formplugin.web.task.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalTaskBaseEditTest {
    private static final String TASK = "soeem_evaltask";
    /**
     * Parameter row whose account letter the first new content inherits, checked below as CPRW. It
     * has no outer braces, so it can be joined with commas in front of other entity arrays.
     */
    private static final String CONFIG = "'soeem_parameterconfig': [{'id': 1010, 'anonmode': '10', 'accountletter': 'CPRW',"
            + " 'accountnumdigit': 6, 'pwdnumdigit': 6, 'nologinsetting': '1', 'displayversion': '1', 'wordlength': 8}]";

    /** A task's content row: id, name, template (501 or 502) and extra JSON fields. */
    private static String content(long id, String name, long template, String more) {
        // The content code ends in the id's last decimal digit: 1000000000011 % 10 is 1, which
        // gives CPNR01. An empty more adds nothing, so no trailing comma breaks the row.
        return "{'id': " + id + ", 'contentcode': 'CPNR0" + id % 10 + "', 'contentname': '" + name + "', 'evaltemp': " + template
                + (more.isEmpty() ? "" : ", " + more) + "}";
    }

    /**
     * fields is spliced between two commas, so it must not be empty. The fixed name Review is what
     * the view caption later shows. The two template rows let content rows refer to 501 and 502;
     * any other template id, such as 0, matches none of them.
     */
    private static String task(long id, String fields, String contents) {
        return "'bes_evaltask': [{'id': " + id + ", 'name': 'Review', 'evaltaskstatus': 'A', 'tasksource': '1',"
                + " 'responsemode': '1', 'allow': '1', " + fields + ", 'contententryentity': [" + contents + "]}],"
                + " 'soeem_evaltemp': [{'id': 501}, {'id': 502}]";
    }

    /**
     * Adds the task form's key to a step, which addresses the step to the task form.
     */
    private static String step(String step) {
        return "{'form': 'soeem_evaltask', " + step + "}";
    }

    private static String click(String key) {
        return step("'do': 'click', 'key': '" + key + "'");
    }

    /**
     * open must carry the rest of the open object: the status and, for stored tasks, pkId. The
     * steps are joined with commas into one array, and zero steps give an empty array.
     */
    private static JSONObject run(String data, String open, String... steps) {
        return Runner.run("{'data': {" + data + "}, 'open': {'form': 'soeem_evaltask', " + open + "}, 'steps': ["
                + String.join(",", steps) + "]}");
    }

    /** The stored task opened anew, stepped to the end of the wizard and finished, the confirm answered. */
    private static JSONObject finish(String data, long taskId, String answer) {
        // answer goes verbatim into the confirm step, so 'Yes' and 'Cancel' pick the two branches
        // tested below; four next clicks come before the finish click.
        return run(data, "'pkId': " + taskId + ", 'status': 'ADDNEW'", click("btn_nextstep"), click("btn_nextstep"),
                click("btn_nextstep"), click("btn_nextstep"), click("btn_finish"), "{'do': 'confirm', 'result': '" + answer + "'}");
    }

    private static JSONObject taskView(JSONObject outcome) {
        return Scenarios.view(outcome, TASK);
    }

    /**
     * Content rows from the model of the task view, read back after the run.
     */
    private static JSONArray contents(JSONObject outcome) {
        return taskView(outcome).getJSONObject("model").getJSONArray("contententryentity");
    }

    @Test
    void nextStepEmbedsTheContentFormOfTheFirstNewContent() {
        // No task row is given, so the form builds a new task; the single next click is what adds
        // the first content row and embeds its form.
        JSONObject outcome = run(CONFIG, "'status': 'ADDNEW'", click("btn_nextstep"));
        JSONObject view = taskView(outcome);
        assertEquals("tab_certassessment", view.getJSONObject("pageCache").getString("currguidetab"));
        assertEquals("process", view.getJSONObject("controls").getJSONObject("guideindex_certass").getJSONObject("metadata").get("status"));
        JSONArray rows = contents(outcome);
        assertEquals(1, rows.size());
        assertEquals("CPNR01", rows.getJSONObject(0).get("contentcode"));
        assertEquals("CPRW", rows.getJSONObject(0).get("accountletter"));
        JSONObject shown = view.getJSONArray("shownForms").getJSONObject(0);
        assertEquals("soeem_evalcontent", shown.get("form"));
        // The embedded content form is tied to the new row by receiving that row's id as
        // contententryentityid.
        assertEquals(rows.getJSONObject(0).get("id"), shown.getJSONObject("params").get("contententryentityid"));
    }

    @Test
    void contentCardsAreAddedCopiedAndDeleted() {
        // One group (71), one indicator in it (31) and one option on that indicator (41) form a
        // linked chain, so the copy can be checked for relinked ids.
        String contents = content(1000000000011L, "Leaders", 501, "'groupsubentry': [{'id': 71, 'groupname': 'Ability',"
                + " 'groupareacode': '0', 'groupareaseq': 1}], 'indicatorsubentry': [{'id': 31, 'group': 71, 'indicatorname': 'Integrity'}],"
                + " 'optsubentry': [{'id': 41, 'indicator': 31, 'optname': 'Good'}]");
        // Trace: the first close comes while the task has one card and is refused with the
        // at-least-one message. The copy becomes CPNR02 and the new card CPNR03. Selecting row 0
        // and closing with Yes then removes the original CPNR01, which leaves the copy first and
        // the new card second.
        JSONObject outcome = run(CONFIG + "," + task(9001, "'realorcryptonym': '1', 'autostart': '0'", contents),
                "'pkId': 9001, 'status': 'ADDNEW'", click("btn_nextstep"), click("close_certass_select"), click("copycontent"),
                click("newcontent"), step("'do': 'rowClick', 'key': 'cardentry_certass', 'row': 0"),
                click("close_certass_select"), "{'do': 'confirm', 'result': 'Yes'}");
        assertTrue(Scenarios.messages(taskView(outcome)).startsWith("最少需要包含1套测评内容。\n"));
        JSONArray rows = contents(outcome);
        assertEquals(2, rows.size());
        JSONObject copy = rows.getJSONObject(0);
        assertEquals("CPNR02", copy.get("contentcode"));
        assertEquals(501, copy.getJSONObject("evaltemp").getIntValue("id"));
        // The copied group gets a fresh id, not 71. The copied indicator and option point at the
        // copy's own new ids rather than at the source rows.
        long groupId = copy.getJSONArray("groupsubentry").getJSONObject(0).getLongValue("id");
        JSONObject indicator = copy.getJSONArray("indicatorsubentry").getJSONObject(0);
        assertNotEquals(71L, groupId);
        assertEquals(groupId, indicator.getLongValue("group"));
        assertEquals(indicator.getLongValue("id"), copy.getJSONArray("optsubentry").getJSONObject(0).getLongValue("indicator"));
        assertEquals("CPNR03", rows.getJSONObject(1).get("contentcode"));
        assertEquals(2, taskView(outcome).getJSONObject("model").getJSONArray("cardentry_certass").size());
    }

    @Test
    void aSixteenthContentIsRefused() {
        StringBuilder contents = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            // Fifteen stored contents, ids 1000000000101 to 1000000000115, fill the limit; their
            // codes repeat by last digit, but only the row count is checked.
            contents.append(i > 1 ? "," : "").append(content(1000000000100L + i, "C" + i, 501, ""));
        }
        // One next click reaches the content step, where newcontent is refused and the count stays
        // at 15.
        JSONObject outcome = run(CONFIG + "," + task(9001, "'realorcryptonym': '1', 'autostart': '0'", contents.toString()),
                "'pkId': 9001, 'status': 'ADDNEW'", click("btn_nextstep"), click("newcontent"));
        assertEquals("最多支持15套测评内容。\n", Scenarios.messages(taskView(outcome)));
        assertEquals(15, contents(outcome).size());
    }

    @Test
    void contentsWithoutTemplateOrWithWeightsOff100StayOnTheirStep() {
        // The first content splits its weights across two area codes, 60 in area '0' and 40 in
        // area '1'. The second content has template 0, which matches no template row.
        String contents = content(1000000000011L, "Leaders", 501, "'calcmethod': '1', 'indicatorsubentry': [{'id': 31,"
                + " 'areacode': '0', 'weight': 60}, {'id': 32, 'areacode': '1', 'weight': 40}]") + "," + content(1000000000012L, "Staff", 0, "");
        String data = CONFIG + "," + task(9001, "'realorcryptonym': '1', 'autostart': '0'", contents);
        // Trace: the first next click reaches the content step and the second stops on the missing
        // template. Once row 1 gets template 502, the third stops on the weights, so the guide
        // ends still on tab_certassessment.
        JSONObject outcome = run(data, "'pkId': 9001, 'status': 'ADDNEW'", click("btn_nextstep"), click("btn_nextstep"),
                step("'do': 'setValue', 'field': 'evaltemp', 'value': 502, 'row': 1"), click("btn_nextstep"));
        JSONObject view = taskView(outcome);
        assertEquals("请为测评内容“Staff”选择测评模板。\n下一步失败\n", Scenarios.messages(view));
        // The reported 60% equals the weight of the area '0' indicator alone, not the 100 that
        // both indicators add up to.
        assertEquals("测评内容“Leaders”的指标权重之和为60%，应为100%。", view.getJSONArray("messages").getJSONObject(1).get("detail"));
        assertEquals("tab_certassessment", view.getJSONObject("pageCache").getString("currguidetab"));
    }

    @Test
    void switchingToRealNameClearsTheAnonymousEvaluatorsOfEveryContent() {
        // %d takes each content's own sub-row id (21 and 22), which keeps the two anonymous
        // evaluator rows distinct.
        String anon = "'specificevaluator': '10', 'evaluatornummax': 2, 'evaluatoranonsubentry': [{'id': %d, 'accountanon': 'CPRW01'}]";
        String data = CONFIG + "," + task(9001, "'realorcryptonym': '2', 'autostart': '0'",
                content(1000000000011L, "Leaders", 501, String.format(anon, 21)) + "," + content(1000000000012L, "Staff", 502, String.format(anon, 22)));
        // btn_modify comes first because a stored task opened in EDIT is shown in VIEW status, as
        // the last test checks. The clearing prompt is answered after the next click.
        JSONObject outcome = run(data, "'pkId': 9001, 'status': 'EDIT'", click("btn_modify"),
                step("'do': 'setValue', 'field': 'realorcryptonym', 'value': '1'"), click("btn_nextstep"), "{'do': 'confirm', 'result': 'Yes'}");
        JSONObject view = taskView(outcome);
        assertEquals("切换后，“设置评价者”步骤下数据将会清空，需要重新进行设置评价者，确定继续？\n", Scenarios.messages(view));
        for (Object row : contents(outcome)) {
            assertEquals(0, ((JSONObject) row).getJSONArray("evaluatoranonsubentry").size());
            assertEquals(0, ((JSONObject) row).getIntValue("evaluatornummax"));
        }
        assertEquals("tab_certassessment", view.getJSONObject("pageCache").getString("currguidetab"));
    }

    @Test
    void baseInfoRulesLockStartDateAndAllow() {
        // Trace: autostart '1' lets a start date be set, and switching back to '0' clears it
        // again. responsemode '2' sets allow to '0'. Both fields end up disabled.
        JSONObject view = taskView(run(CONFIG, "'status': 'ADDNEW'", step("'do': 'setValue', 'field': 'autostart', 'value': '1'"),
                step("'do': 'setValue', 'field': 'startdate', 'value': '2027-03-01'"),
                step("'do': 'setValue', 'field': 'autostart', 'value': '0'"),
                step("'do': 'setValue', 'field': 'responsemode', 'value': '2'")));
        assertEquals(null, view.getJSONObject("model").get("startdate"));
        assertEquals("0", view.getJSONObject("model").get("allow"));
        assertFalse(view.getJSONObject("controls").getJSONObject("startdate").getBooleanValue("enable"));
        assertFalse(view.getJSONObject("controls").getJSONObject("allow").getBooleanValue("enable"));
    }

    /** The rows the run wrote to the entity, field by field in order, joined with ",". */
    private static String writes(JSONObject outcome, String entity, String field) {
        // Walks the writes in run order and keeps those of the given entity. A row that lacks the
        // field appends the text null, as in 1001,null,1001. When no write matches, the result is
        // an empty string.
        StringBuilder values = new StringBuilder();
        for (Object write : outcome.getJSONArray("writes")) {
            if (entity.equals(((JSONObject) write).getString("entity"))) {
                values.append(values.length() == 0 ? "" : ",").append(((JSONObject) write).getJSONObject("row").getString(field));
            }
        }
        return values.toString();
    }

    /** A task started by hand on two persons: Li Lei evaluated by Qian Bo and the outsider Wang Fang, Han Mei by Qian Bo. */
    private static final String STARTABLE = CONFIG + ", 'bes_msgtemplate': [{'id': 7, 'msgscene': 'BEGIN', 'enable': '1'}], 'soeem_evalscen': [{'id': 8, 'name': 'Annual'}],"
            + " 'hrpi_employee': [{'id': 1001, 'empnumber': 'E1001', 'person': {'name': 'Qian Bo'}}],"
            + task(9001, "'realorcryptonym': '1', 'autostart': '0', 'planenddate': '2027-04-30', 'evalscen': 8",
            content(1000000000011L, "Leaders", 501, "'evalnoticemsg': '1', 'evaledobjtype': '10',"
                    + " 'objinfopersubentry': [{'id': 61, 'pername': 'Li Lei', 'perdatasource': '1'}, {'id': 62, 'pername': 'Han Mei', 'perdatasource': '1'}],"
                    + " 'evaluatorrealsubentry': [{'id': 71, 'evaledobj': 61, 'inevaluator': [{'fbasedataid': 1001}], 'outevaluator_tag': '81,'},"
                    + "  {'id': 72, 'evaledobj': 62, 'inevaluator': [{'fbasedataid': 1001}]}],"
                    + " 'realoutsidersubentry': [{'id': 81, 'evaloroutname': 'Wang Fang', 'evalorouttel': '13800000000'}]"));

    @Test
    void finishingAManualTaskStartsItTracksItsEvaluatorsWithTheirSubTasksAndOpensTracking() {
        JSONObject outcome = finish(STARTABLE, 9001, "Yes");
        JSONObject view = taskView(outcome);
        assertEquals("任务将立即启动，确定启动？\n", Scenarios.messages(view));
        assertTrue(view.getBooleanValue("closed"));
        assertEquals("C,C", writes(outcome, "bes_evaltask", "evaltaskstatus"));
        // Per evaluator, inner evaluator 1001 is on both persons' rows (2) and outsider 81 only on
        // the first person's (1). Per person, on the next line, the first person has 1001 plus the
        // outsider (2) and the second only 1001 (1).
        assertEquals("2,1", writes(outcome, "bes_trackevaluatorreal", "totalevalnum"));
        assertEquals("2,1", writes(outcome, "bes_trackevalobjper", "totalevalnum"));
        // There is one subtask per evaluator and object pair: 1001 on object 61, the outsider on
        // 61 (no inner person, hence null), and 1001 on 62.
        assertEquals("1001,null,1001", writes(outcome, "bes_evalsubtask", "evalinternalper"));
        assertEquals("61,61,62", writes(outcome, "bes_evalsubtask", "objinfoperentryid"));
        assertEquals("A,A,A", writes(outcome, "bes_evalsubtask", "taskstatus"));
        assertEquals("BEGIN", writes(outcome, "bes_msgsendrecord", "msgscene"));
        JSONObject tracking = Scenarios.view(outcome, "soeem_evaltracklist");
        assertEquals(9001, tracking.getJSONObject("params").getIntValue("taskid"));
        // The sixth tree node reads 0/2; the 2 matches the two bes_trackevaluatorreal rows written
        // above.
        assertEquals("评价者维度（0/2）", tracking.getJSONObject("controls").getJSONObject("treeview").getJSONArray("nodes").getJSONObject(5).getString("text"));
    }

    @Test
    void aStoredTaskWhoseInnerEvaluatorsAreGivenAsIdsStartsAlike() {
        // String.replace swaps every occurrence, so both evaluator rows give 1001 as a bare id
        // instead of an object with fbasedataid.
        JSONObject outcome = finish(STARTABLE.replace("[{'fbasedataid': 1001}]", "[1001]"), 9001, "Yes");
        assertEquals("C,C", writes(outcome, "bes_evaltask", "evaltaskstatus"));
        assertEquals("1001,null,1001", writes(outcome, "bes_evalsubtask", "evalinternalper"));
    }

    @Test
    void finishingAnAnonymousTaskGivesEachAccountEveryObjectToEvaluate() {
        // Two accounts (91, 92) and two objects (61, 62) sit on one content, with no per-object
        // evaluator rows.
        String data = CONFIG + "," + task(9003, "'realorcryptonym': '2', 'autostart': '0', 'planenddate': '2027-04-30'", content(1000000000031L, "Staff", 501,
                "'evaledobjtype': '10', 'anonmode': '10', 'specificevaluator': '10', 'evalmainbody': '20', 'evaluatornummax': 2,"
                        + " 'objinfopersubentry': [{'id': 61, 'pername': 'Li Lei', 'perdatasource': '1'}, {'id': 62, 'pername': 'Han Mei', 'perdatasource': '1'}],"
                        + " 'evaluatoranonsubentry': [{'id': 91, 'accountanon': 'CPRW000001'}, {'id': 92, 'accountanon': 'CPRW000002'}]"));
        JSONObject outcome = finish(data, 9003, "Yes");
        // Accounts are numbered in order from 001. Each object is tracked with 2 evaluators, and
        // the four subtasks pair every account with every object, hence 91,91,92,92.
        assertEquals("001,002", writes(outcome, "bes_trackevaluatoranon", "evaluatornumber"));
        assertEquals("91,92", writes(outcome, "bes_trackevaluatoranon", "evaluatoranonentryid"));
        assertEquals("2,2", writes(outcome, "bes_trackevalobjper", "totalevalnum"));
        assertEquals("91,91,92,92", writes(outcome, "bes_evalsubtask", "evaluatoranonentryid"));
        // The account signs in (the sign-in service passes its row) and finds both persons on the evaluation page.
        JSONObject next = JSON.parseObject("{'open': {'form': 'soeem_evalonlinepc', 'params': {'taskId': '9003',"
                + " 'contentId': 1000000000031, 'evaluatorsource': '20', 'employeeId': 92}}, 'data': {}}");
        // The writes are replayed as the next run's data. Each row is filed under its entity, and
        // a later write with the same id replaces the earlier one, so the data holds the last
        // state of each row.
        for (Object write : outcome.getJSONArray("writes")) {
            JSONArray rows = next.getJSONObject("data").getJSONArray(((JSONObject) write).getString("entity"));
            // The first write of an entity creates its array, because getJSONArray returns null
            // until then.
            if (rows == null) {
                next.getJSONObject("data").put(((JSONObject) write).getString("entity"), rows = new JSONArray());
            }
            rows.removeIf(row -> ((JSONObject) row).get("id").equals(((JSONObject) write).getJSONObject("row").get("id")));
            rows.add(((JSONObject) write).getJSONObject("row"));
        }
        // The evaluation page, opened as account row 92 with evaluatorsource '20', lists both
        // objects in their entry order.
        JSONArray cards = Scenarios.view(Runner.run(next), "soeem_evalonlinepc").getJSONObject("model").getJSONArray("perinfoentity");
        assertEquals("Li Lei,Han Mei", cards.getJSONObject(0).getString("pername") + "," + cards.getJSONObject(1).getString("pername"));
    }

    @Test
    void finishingCancelledAtTheConfirmLeavesTheTaskUnsavedAndUnstarted() {
        // Cancel at the confirm comes before any save, so no row is written and the form stays
        // open.
        JSONObject outcome = finish(STARTABLE, 9001, "Cancel");
        assertTrue(outcome.getJSONArray("writes").isEmpty());
        assertFalse(taskView(outcome).getBooleanValue("closed"));
    }

    @Test
    void finishingATimedTaskNamesItsStartDateAndStaysOpen() {
        // autostart '1' with a start date turns the finish into a timed start, and its prompt
        // names that date.
        String data = CONFIG + "," + task(9001, "'realorcryptonym': '1', 'autostart': '1', 'startdate': '2027-03-01'",
                content(1000000000011L, "Leaders", 501, "'objinfopersubentry': [{'id': 61, 'pername': 'Li Lei'}],"
                        + " 'realoutsidersubentry': [{'id': 62, 'evaloroutname': 'Wang Fang', 'evalorouttel': '13800000000'}]"));
        JSONObject view = taskView(finish(data, 9001, "Yes"));
        assertEquals("当前为“定时任务启动”模式，任务将在2027-03-01启动，确定继续？\n", Scenarios.messages(view));
        // Unlike the manual start, the form stays open and drops to VIEW, and the task holds
        // status B instead of C.
        assertFalse(view.getBooleanValue("closed"));
        assertEquals("VIEW", view.get("status"));
        assertEquals("B", view.getJSONObject("model").getString("evaltaskstatus"));
    }

    @Test
    void aStoredTaskOpensForViewingAndItsGuideStopsAtTheFirstUnfinishedStep() {
        // Only the first content has an object; the second has none.
        String data = task(9002, "'realorcryptonym': '1', 'autostart': '0'", content(1000000000021L, "Leaders", 501,
                "'objinfopersubentry': [{'id': 61, 'pername': 'Li Lei'}]") + "," + content(1000000000022L, "Staff", 502, ""));
        // Trace: the stored task opens in VIEW. Clicking the object step title moves to
        // tab_setassessper and shows its form. Clicking the evaluator step index is refused with
        // the not-yet-reached message, so the tab does not move on.
        JSONObject view = taskView(run(data, "'pkId': 9002, 'status': 'EDIT'", click("guidetitle_setobj"), click("guideindex_seteval")));
        assertEquals("VIEW", view.get("status"));
        assertEquals("测评任务-Review", view.get("caption"));
        assertEquals("测评任务创建还未到该步骤，请点击“修改”完善信息。\n", Scenarios.messages(view));
        assertEquals("tab_setassessper", view.getJSONObject("pageCache").getString("currguidetab"));
        assertEquals("soeem_setbyevalobject", view.getJSONArray("shownForms").getJSONObject(0).get("form"));
    }
}
