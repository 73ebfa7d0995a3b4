/*
 * Tests downloading of reports from the soeem_evalresultper list. When several templates apply,
 * downloading opens a chooser form listing them. After it is confirmed and closed, a later
 * download in the same run is expected to add a second download action. A report not yet finished,
 * or a task not completed, yields a message and no download instead. Steps are comma-joined
 * strings played by Scenarios.play on results(...) data.
 */
package kd.sihc.soeem.formplugin.web.track.obj;

import static kd.sihc.soeem.formplugin.web.track.TrackScenario.click;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.item;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.on;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.results;
import static kd.sihc.soeem.formplugin.web.track.TrackScenario.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalDowPeronReportPluginTest {
    private static final String PER = "soeem_evalresultper";
    private static final String CHOOSER = "soeem_dowpersonreport";

    /**
     * An empty rows string skips the select step, so downloadreport runs with nothing selected.
     * Otherwise the rows are selected in billlistap first.
     */
    private static String download(String rows) {
        return (rows.isEmpty() ? "" : select(PER, "billlistap", rows) + ",") + item(PER, "toolbarap1", "downloadreport");
    }

    /**
     * Returns the actions sent to the list's client control, or null when no client control was
     * recorded, as in a run that downloaded nothing.
     */
    private static String downloaded(JSONObject list) {
        JSONObject client = list.getJSONObject("controls").getJSONObject("client");
        return client == null ? null : client.getString("actions");
    }

    @Test
    void severalTemplatesAreChosenFromAndOneIsDownloadedAtOnce() {
        // Downloads row 0, confirms the chooser with btnok, closes the chooser through on, then
        // downloads row 1.
        String chosen = download("0") + "," + click(CHOOSER, "btnok") + "," + on(CHOOSER, "'do': 'close'") + "," + download("1");
        JSONObject list = Scenarios.play(results("E", true, "2", "resultdata11", chosen), PER);
        JSONObject chooser = list.getJSONArray("shownForms").getJSONObject(0);
        // The chooser gets task 5 and both template ids, 501 and 502.
        assertEquals("soeem_dowpersonreport {\"taskId\":5,\"templateIds\":[501,502]}", chooser.getString("form") + " "
                + chooser.getString("params"));
        // Both downloads are expected in step order, one from the chooser's confirmation and one
        // from the second download.
        assertEquals("[[\"download\",[\"/Li-Full.pdf\"]],[\"download\",[\"/Zhou-Brief.pdf\"]]]", downloaded(list));
    }

    @Test
    void nothingIsDownloadedWithoutAFinishedReportOrBeforeTheTaskIsCompleted() {
        // With "1" in place of "2" as the third argument, row 1 is expected to have no finished
        // report. Downloading it yields a message, and the downloadreport item is hidden.
        JSONObject generating = Scenarios.play(results("E", true, "1", "resultdata11", download("1")), PER);
        assertEquals("无可下载报告。\n", Scenarios.messages(generating));
        assertEquals("{\"visible\":false}", generating.getJSONObject("controls").getString("downloadreport"));
        // Status C with no selection is refused with the message that only completed tasks allow
        // downloads, and no client actions are recorded.
        JSONObject running = Scenarios.play(results("C", true, "2", "resultdata11", download("")), PER);
        assertEquals("只有“已完成”的测评任务允许下载报告。\n", Scenarios.messages(running));
        assertEquals(null, downloaded(running));
    }
}
