/*
 * Tests the list soeem_evaltaskreal of the logged-in evaluator's own records, for user 1001.
 * SCENARIO stores five records and clicks two hyperlinks; the list is expected to show only the
 * user's records that are not removed and still at status A, the later-starting task first, and
 * only the number link opens the online page soeem_evalonlinepc.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalTaskRealListTest {
    private static final String LIST = "soeem_evaltaskreal";
    /** Zhang San's (1001) records: two to evaluate, one done, one removed; and Li Si's (1002). */
    private static final String SCENARIO = """
        {'user': {'id': 1001},
         'data': {'bes_trackevaluatorreal': [
           {'id': 201, 'number': 'R-001', 'user': {'id': 1001}, 'removemark': false, 'evalstatus': 'A', 'taskcontentid': 11,
            'evaltask': {'id': 1, 'name': 'Leaders', 'startdate': '2026-10-01'}, 'evalinternalper': {'id': 901}, 'evalbody': {'id': 71}},
           {'id': 202, 'number': 'R-002', 'user': {'id': 1001}, 'removemark': false, 'evalstatus': 'A', 'taskcontentid': 21,
            'evaltask': {'id': 2, 'name': 'Staff', 'startdate': '2026-11-01'}, 'evalinternalper': {'id': 901}, 'evalbody': {'id': 72}},
           {'id': 203, 'number': 'R-003', 'user': {'id': 1001}, 'removemark': false, 'evalstatus': 'B', 'evaltask': {'id': 2}},
           {'id': 204, 'number': 'R-004', 'user': {'id': 1002}, 'removemark': false, 'evalstatus': 'A', 'evaltask': {'id': 1}},
           {'id': 205, 'number': 'R-005', 'user': {'id': 1001}, 'removemark': true, 'evalstatus': 'A', 'evaltask': {'id': 1}}]},
         'open': {'form': 'soeem_evaltaskreal'},
         'steps': [{'do': 'hyperlink', 'field': 'evaltask.name', 'row': 0},
                   {'do': 'hyperlink', 'field': 'number', 'row': 1, 'form': 'soeem_evaltaskreal'}]}
        """;

    @Test
    void myRecordsToEvaluateOpenTheirEvaluationByNumberOnly() {
        JSONObject list = Scenarios.play(SCENARIO, LIST);
        // R-003 (status B), R-004 (user 1002) and R-005 (removed) are left out.
        assertEquals("R-002", list.getJSONArray("rows").getJSONObject(0).getString("number"));
        assertEquals("R-001", list.getJSONArray("rows").getJSONObject(1).getString("number"));
        assertEquals(2, list.getJSONArray("rows").size());
        // The task-name click on row 0 opens nothing; the number click on row 1, R-001, opens the
        // only form.
        assertEquals(1, list.getJSONArray("shownForms").size());
        JSONObject online = list.getJSONArray("shownForms").getJSONObject(0);
        assertEquals("soeem_evalonlinepc", online.getString("form"));
        // params are compared as one JSON string, so key order and value types count: taskId and
        // evalbodyid are text, the other ids numbers.
        assertEquals("{\"evaltaskrealid\":201,\"formevaltaskreal\":\"true\",\"listView\":\"true\",\"taskId\":\"1\",\"evaltaskid\":1,"
                + "\"taskcontentid\":11,\"evalinternalperid\":901,\"evalbodyid\":\"71\"}", online.getString("params"));
        // The online page takes task 1's name as its caption.
        assertEquals("Leaders", Scenarios.play(SCENARIO, "soeem_evalonlinepc").getString("caption"));
    }
}
