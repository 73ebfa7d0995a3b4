/*
 * Opens the batch deadline dialog on three stored tasks and checks its listed rows, its batch
 * sub-dialog and the data it returns. scenario gives every test the same data and idList and
 * appends that test's steps. Scenarios.play and Scenarios.view then pick the view of the dialog or
 * the sub-dialog from the run.
 */
package kd.sihc.soeem.formplugin.web.task.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class BatchSetDeadLineTest {
    private static final String DIALOG = "soeem_batchsetdeadline";
    private static final String SMALL = "soeem_deadlinebatchconfig";

    /**
     * idList names 3, 1 and 9, but only 3 and 1 have task rows, so id 9 yields no row.
     */
    private static String scenario(String steps) {
        return "{'data': {'bes_evaltask': [{'id': 1, 'number': 'T-001'}, {'id': 2, 'number': 'T-002'},"
                + "  {'id': 3, 'number': 'T-003'}]},"
                + "'open': {'form': 'soeem_batchsetdeadline', 'params': {'idList': '[3,1,9]'}},"
                + "'steps': [" + steps + "]}";
    }

    @Test
    void dialogListsTheTasksOfIdList() {
        // There are two rows, T-001 then T-003, not in the 3, 1 order of idList.
        JSONArray rows = Scenarios.play(scenario(""), DIALOG).getJSONObject("model").getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals("T-001", rows.getJSONObject(0).getJSONObject("tasknumber").getString("number"));
        assertEquals("T-003", rows.getJSONObject(1).getJSONObject("tasknumber").getString("number"));
    }

    @Test
    void batchTipIsRefusedWithNoRowSelected() {
        JSONObject view = Scenarios.play(scenario("{'do': 'click', 'key': 'batch'}"), DIALOG);
        assertEquals("请选择要执行的数据。\n", Scenarios.messages(view));
        assertEquals(0, view.getJSONArray("shownForms").size());
    }

    @Test
    void batchCopiesOneDeadlineIntoTheSelectedRows() {
        // Only row 1 (T-003) is selected, so the deadline typed in the sub-dialog reaches that row
        // alone and is also kept in the page cache.
        JSONObject outcome = Runner.run(scenario("{'do': 'selectRows', 'key': 'entryentity', 'rows': [1]},"
                + "{'do': 'click', 'key': 'batch'},"
                + "{'do': 'setValue', 'field': 'changedeadline', 'value': '2027-01-31'},"
                + "{'do': 'click', 'key': 'btnok'}"));
        JSONObject dialog = Scenarios.view(outcome, DIALOG);
        JSONArray rows = dialog.getJSONObject("model").getJSONArray("entryentity");
        assertEquals(null, rows.getJSONObject(0).get("changedeadline"));
        assertEquals("2027-01-31", rows.getJSONObject(1).get("changedeadline"));
        assertEquals("2027-01-31", dialog.getJSONObject("pageCache").get("changedeadline"));
        assertTrue(Scenarios.view(outcome, SMALL).getBooleanValue("closed"));
    }

    @Test
    void emptyDeadlineLeavesTheRowsAsTheyWere() {
        // Row 0 gets its own deadline first. The sub-dialog is then confirmed without a value,
        // which leaves the row's date in place and stores the cache key with null.
        JSONObject outcome = Runner.run(scenario("{'do': 'setValue', 'field': 'changedeadline', 'value': '2027-02-01', 'row': 0},"
                + "{'do': 'selectRows', 'key': 'entryentity', 'rows': [0]},"
                + "{'do': 'click', 'key': 'batch'}, {'do': 'click', 'key': 'btnok'}"));
        JSONObject dialog = Scenarios.view(outcome, DIALOG);
        assertEquals("2027-02-01", dialog.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).get("changedeadline"));
        assertTrue(dialog.getJSONObject("pageCache").containsKey("changedeadline"));
        assertEquals(null, dialog.getJSONObject("pageCache").get("changedeadline"));
    }

    @Test
    void precheckReturnsTheDeadlinesAndCloses() {
        // returnData is keyed by task id as text: id 3 (row 1) carries its deadline, and id 1 is
        // present with null.
        JSONObject view = Scenarios.play(scenario("{'do': 'setValue', 'field': 'changedeadline', 'value': '2027-03-01', 'row': 1},"
                + "{'do': 'click', 'key': 'btnok'}"), DIALOG);
        JSONObject returned = view.getJSONObject("returnData");
        assertEquals("2027-03-01", returned.get("3"));
        assertTrue(returned.containsKey("1"));
        assertEquals(null, returned.get("1"));
        assertTrue(view.getBooleanValue("closed"));
    }
}
