/*
 * Tests the dialog that changes a task's planned end date, opened from the tracking list. scenario
 * builds one run text for a user, a task with a given status, and a session that sets the new date
 * and clicks OK. Each test then reads the dialog's messages and the runner's list of writes.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class AdjustEndDatePluginTest {
    private static final String DIALOG = "soeem_adjustenddate";

    private static String scenario(String deny, String status, String newEndDate) {
        // deny lists permission entries withheld from user 1001, and status and newEndDate are
        // pasted into the task and the step.
        return "{'user': {'id': 1001, 'deny': [" + deny + "]},"
                + "'data': {'bes_evaltask': [{'id': 3000000000001, 'startdate': '2026-01-10', 'planenddate': '2026-03-31',"
                + "  'evaltaskstatus': '" + status + "'}]},"
                + "'open': {'form': 'soeem_adjustenddate', 'parent': {'form': 'soeem_evaltracklist', 'params': {'taskid': 3000000000001}}},"
                + "'steps': [{'do': 'setValue', 'field': 'newplanenddate', 'value': '" + newEndDate + "'},"
                + "  {'do': 'click', 'key': 'btnok'}]}";
    }

    @Test
    void okStoresTheNewEndDateOfTheTask() {
        // The new date equals the start date, which the check accepts.
        JSONObject outcome = Runner.run(scenario("", "D", "2026-01-10"));
        JSONObject model = Scenarios.view(outcome, DIALOG).getJSONObject("model");
        assertEquals("2026-01-10", model.getString("startdate"));
        // The dialog's model still shows the old planned end; only the written task row carries
        // the new date.
        assertEquals("2026-03-31", model.getString("planenddate"));
        JSONArray writes = outcome.getJSONArray("writes");
        // A successful OK produces exactly one write, to the task entity.
        assertEquals(1, writes.size());
        assertEquals("soeem_evaltask", writes.getJSONObject(0).getString("entity"));
        assertEquals("2026-01-10", writes.getJSONObject(0).getJSONObject("row").getString("planenddate"));
    }

    @Test
    void okIsRefusedAndLoggedWithoutPermissionBeforeTheStartOrOutsideRunningAndPaused() {
        // The cases are a withheld permission, a new date one day before the start, and status B.
        // Each refusal shows its message and writes one log row whose description is that same
        // message.
        String[][] cases = {{"'43+7NL+VAH81'", "C", "2026-05-31", "无权限。"},
            {"", "C", "2026-01-09", "“调整后计划结束日期”应晚于或等于“开始日期”。"},
            {"", "B", "2026-05-31", "只有“进行中”或“暂停中”的测评任务允许调整计划结束日期。"}};
        for (String[] one : cases) {
            JSONObject outcome = Runner.run(scenario(one[0], one[1], one[2]));
            // Messages are joined with a trailing newline each, so a single message ends in one
            // newline.
            assertEquals(one[3] + "\n", Scenarios.messages(Scenarios.view(outcome, DIALOG)));
            JSONArray writes = outcome.getJSONArray("writes");
            assertEquals(1, writes.size());
            assertEquals("bos_applog", writes.getJSONObject(0).getString("entity"));
            assertEquals(one[3], writes.getJSONObject(0).getJSONObject("row").getString("opdesc"));
        }
    }
}
