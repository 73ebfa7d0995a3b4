package kd.sihc.soeem.formplugin.web.task.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalTaskBaseEditTest {
    private static final String TASK = "soeem_evaltask";
    private static final String CONFIG = "'soeem_parameterconfig': [{'id': 1010, 'anonmode': '10', 'accountletter': 'CPRW',"
            + " 'accountnumdigit': 6, 'pwdnumdigit': 6, 'nologinsetting': '1', 'displayversion': '1', 'wordlength': 8}]";

    /** A task's content row: id, name, template (501 or 502) and extra JSON fields. */
    private static String content(long id, String name, long template, String more) {
        return "{'id': " + id + ", 'contentcode': 'CPNR0" + id % 10 + "', 'contentname': '" + name + "', 'evaltemp': " + template
                + (more.isEmpty() ? "" : ", " + more) + "}";
    }

    private static String task(long id, String fields, String contents) {
        return "'bes_evaltask': [{'id': " + id + ", 'name': 'Review', 'evaltaskstatus': 'A', 'tasksource': '1',"
                + " 'responsemode': '1', 'allow': '1', " + fields + ", 'contententryentity': [" + contents + "]}],"
                + " 'soeem_evaltemp': [{'id': 501}, {'id': 502}]";
    }

    private static String step(String step) {
        return "{'form': 'soeem_evaltask', " + step + "}";
    }

    private static String click(String key) {
        return step("'do': 'click', 'key': '" + key + "'");
    }

    private static JSONObject run(String data, String open, String... steps) {
        return Runner.run("{'data': {" + data + "}, 'open': {'form': 'soeem_evaltask', " + open + "}, 'steps': ["
                + String.join(",", steps) + "]}");
    }

    private static JSONObject taskView(JSONObject outcome) {
        return Scenarios.view(outcome, TASK);
    }

    private static JSONArray contents(JSONObject outcome) {
        return taskView(outcome).getJSONObject("model").getJSONArray("contententryentity");
    }

    @Test
    void nextStepEmbedsTheContentFormOfTheFirstNewContent() {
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
        assertEquals(rows.getJSONObject(0).get("id"), shown.getJSONObject("params").get("contententryentityid"));
    }

    @Test
    void contentCardsAreAddedCopiedAndDeleted() {
        String contents = content(1000000000011L, "Leaders", 501, "'groupsubentry': [{'id': 71, 'groupname': 'Ability',"
                + " 'groupareacode': '0', 'groupareaseq': 1}], 'indicatorsubentry': [{'id': 31, 'group': 71, 'indicatorname': 'Integrity'}],"
                + " 'optsubentry': [{'id': 41, 'indicator': 31, 'optname': 'Good'}]");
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
            contents.append(i > 1 ? "," : "").append(content(1000000000100L + i, "C" + i, 501, ""));
        }
        JSONObject outcome = run(CONFIG + "," + task(9001, "'realorcryptonym': '1', 'autostart': '0'", contents.toString()),
                "'pkId': 9001, 'status': 'ADDNEW'", click("btn_nextstep"), click("newcontent"));
        assertEquals("最多支持15套测评内容。\n", Scenarios.messages(taskView(outcome)));
        assertEquals(15, contents(outcome).size());
    }

    @Test
    void contentsWithoutTemplateOrWithWeightsOff100StayOnTheirStep() {
        String contents = content(1000000000011L, "Leaders", 501, "'calcmethod': '1', 'indicatorsubentry': [{'id': 31,"
                + " 'areacode': '0', 'weight': 60}, {'id': 32, 'areacode': '1', 'weight': 40}]") + "," + content(1000000000012L, "Staff", 0, "");
        String data = CONFIG + "," + task(9001, "'realorcryptonym': '1', 'autostart': '0'", contents);
        JSONObject outcome = run(data, "'pkId': 9001, 'status': 'ADDNEW'", click("btn_nextstep"), click("btn_nextstep"),
                step("'do': 'setValue', 'field': 'evaltemp', 'value': 502, 'row': 1"), click("btn_nextstep"));
        JSONObject view = taskView(outcome);
        assertEquals("请为测评内容“Staff”选择测评模板。\n下一步失败\n", Scenarios.messages(view));
        assertEquals("测评内容“Leaders”的指标权重之和为60%，应为100%。", view.getJSONArray("messages").getJSONObject(1).get("detail"));
        assertEquals("tab_certassessment", view.getJSONObject("pageCache").getString("currguidetab"));
    }

    @Test
    void switchingToRealNameClearsTheAnonymousEvaluatorsOfEveryContent() {
        String anon = "'specificevaluator': '10', 'evaluatornummax': 2, 'evaluatoranonsubentry': [{'id': %d, 'accountanon': 'CPRW01'}]";
        String data = CONFIG + "," + task(9001, "'realorcryptonym': '2', 'autostart': '0'",
                content(1000000000011L, "Leaders", 501, String.format(anon, 21)) + "," + content(1000000000012L, "Staff", 502, String.format(anon, 22)));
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
        JSONObject view = taskView(run(CONFIG, "'status': 'ADDNEW'", step("'do': 'setValue', 'field': 'autostart', 'value': '1'"),
                step("'do': 'setValue', 'field': 'startdate', 'value': '2027-03-01'"),
                step("'do': 'setValue', 'field': 'autostart', 'value': '0'"),
                step("'do': 'setValue', 'field': 'responsemode', 'value': '2'")));
        assertEquals(null, view.getJSONObject("model").get("startdate"));
        assertEquals("0", view.getJSONObject("model").get("allow"));
        assertFalse(view.getJSONObject("controls").getJSONObject("startdate").getBooleanValue("enable"));
        assertFalse(view.getJSONObject("controls").getJSONObject("allow").getBooleanValue("enable"));
    }

    @Test
    void finishingAManualTaskSavesItOpensTrackingAndSendsTheStartMessage() {
        String data = CONFIG + ", 'bes_msgtemplate': [{'id': 7, 'msgscene': 'BEGIN', 'enable': '1'}], 'soeem_evalscen': [{'id': 8, 'name': 'Annual'}],"
                + task(9001, "'realorcryptonym': '1', 'autostart': '0', 'planenddate': '2027-04-30', 'evalscen': 8",
                content(1000000000011L, "Leaders", 501, "'evalnoticemsg': '1'"));
        JSONObject outcome = run(data, "'pkId': 9001, 'status': 'ADDNEW'", click("btn_nextstep"), click("btn_nextstep"),
                click("btn_nextstep"), click("btn_nextstep"), click("btn_finish"), "{'do': 'confirm', 'result': 'Yes'}");
        JSONObject view = taskView(outcome);
        assertEquals("任务将立即启动，确定启动？\n", Scenarios.messages(view));
        assertTrue(view.getBooleanValue("closed"));
        JSONArray shown = view.getJSONArray("shownForms");
        assertEquals("soeem_evaltracklist", shown.getJSONObject(shown.size() - 1).get("form"));
        assertEquals(9001, shown.getJSONObject(shown.size() - 1).getJSONObject("params").getIntValue("taskid"));
        assertEquals("Annual", Scenarios.view(outcome, "soeem_evaltracklist").getJSONObject("controls").getJSONObject("evalscen").getString("text"));
        JSONArray writes = outcome.getJSONArray("writes");
        assertEquals("bes_evaltask", writes.getJSONObject(0).get("entity"));
        assertEquals("BEGIN", writes.getJSONObject(1).getJSONObject("row").get("msgscene"));
    }

    @Test
    void finishingATimedTaskNamesItsStartDateAndStaysOpen() {
        String data = CONFIG + "," + task(9001, "'realorcryptonym': '1', 'autostart': '1', 'startdate': '2027-03-01'",
                content(1000000000011L, "Leaders", 501, "'objinfopersubentry': [{'id': 61, 'pername': 'Li Lei'}],"
                        + " 'realoutsidersubentry': [{'id': 62, 'evaloroutname': 'Wang Fang', 'evalorouttel': '13800000000'}]"));
        JSONObject view = taskView(run(data, "'pkId': 9001, 'status': 'ADDNEW'", click("btn_nextstep"), click("btn_nextstep"),
                click("btn_nextstep"), click("btn_nextstep"), click("btn_finish"), "{'do': 'confirm', 'result': 'Yes'}"));
        assertEquals("当前为“定时任务启动”模式，任务将在2027-03-01启动，确定继续？\n", Scenarios.messages(view));
        assertFalse(view.getBooleanValue("closed"));
        assertEquals("VIEW", view.get("status"));
    }

    @Test
    void aStoredTaskOpensForViewingAndItsGuideStopsAtTheFirstUnfinishedStep() {
        String data = task(9002, "'realorcryptonym': '1', 'autostart': '0'", content(1000000000021L, "Leaders", 501,
                "'objinfopersubentry': [{'id': 61, 'pername': 'Li Lei'}]") + "," + content(1000000000022L, "Staff", 502, ""));
        JSONObject view = taskView(run(data, "'pkId': 9002, 'status': 'EDIT'", click("guidetitle_setobj"), click("guideindex_seteval")));
        assertEquals("VIEW", view.get("status"));
        assertEquals("测评任务-Review", view.get("caption"));
        assertEquals("测评任务创建还未到该步骤，请点击“修改”完善信息。\n", Scenarios.messages(view));
        assertEquals("tab_setassessper", view.getJSONObject("pageCache").getString("currguidetab"));
        assertEquals("soeem_setbyevalobject", view.getJSONArray("shownForms").getJSONObject(0).get("form"));
    }
}
