/*
 * Plays scenarios for the QR code dialog soeem_viewevalqrcode through Runner, each one a JSON mix
 * of stored records, the form to open and user steps, then reads back the resulting views and
 * recorded writes. Print preview is checked with codes present, where the entry is rebuilt and
 * written back, and with none, where the stored entry stays. A case table checks which page the
 * dialog embeds and whether refresh is visible; it reuses the scenario builder of
 * EvalShowQrCodePluginTest.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class EvalQrCodePluginTest {
    private static final String DIALOG = "soeem_viewevalqrcode";

    @Test
    void printPreviewRebuildsTheEntryFromTheCodesAndStoresIt() {
        // Anonymous task (realorcryptonym 2) with bodies A and B, and a stored QR record holding
        // one stale row whose url is 'old'; the click should replace that row with one row per
        // body.
        JSONObject outcome = Runner.run("{'data': {'bes_evaltask': [{'id': 3000000000021, 'realorcryptonym': '2',"
                + "  'contententryentity': [{'id': 3000000000211, 'specificevaluator': '10', 'anonmode': '20',"
                + "  'nologinsetting': '1', 'evaluatoranonsubentry': [{'evalbodynameanon': 'A'}, {'evalbodynameanon': 'B'}]}]}],"
                + " 'bes_viewevalqrcode': [{'id': 3000000000801, 'evaltask': 3000000000021, 'entryentity': [{'id': 1, 'url': 'old'}]}]},"
                + "'open': {'form': 'soeem_viewevalqrcode', 'params': {'taskid': 3000000000021}, 'pkId': 3000000000801},"
                + "'steps': [{'do': 'click', 'key': 'printpreview', 'form': 'soeem_viewevalqrcode'}]}");
        JSONArray rows = Scenarios.view(outcome, DIALOG).getJSONObject("model").getJSONArray("entryentity");
        // Two bodies give two rows; row 1 is body B with seq 2, so seq here counts from 1.
        assertEquals(2, rows.size());
        assertEquals("B", rows.getJSONObject(1).getString("msg"));
        assertEquals(2, rows.getJSONObject(1).getIntValue("seq"));
        // The content's nologinsetting 1 travels into the code url as noLoginSetting=1.
        assertTrue(rows.getJSONObject(0).getString("url").contains("noLoginSetting=1"));
        // The first write must be the QR record, carrying exactly the entry the model shows.
        JSONObject write = outcome.getJSONArray("writes").getJSONObject(0);
        assertEquals("bes_viewevalqrcode", write.getString("entity"));
        assertEquals(rows, write.getJSONObject("row").getJSONArray("entryentity"));
    }

    @Test
    void anonymousCodesPerEvaluatorOpenTheOnePerOnePage() {
        // Each case is anonmode, nologinsetting, expected page and expected refresh visibility;
        // among these cases only anonmode 20 with setting 3 or 4 gets the one-per-one page, and
        // only setting 3 shows refresh.
        String[][] cases = {{"20", "3", "soeem_oneperoneqrcode", "true"}, {"20", "4", "soeem_oneperoneqrcode", "false"},
            {"20", "1", "soeem_qrcode", "false"}, {"10", "3", "soeem_qrcode", "false"}};
        for (String[] one : cases) {
            JSONObject dialog = Scenarios.play(EvalShowQrCodePluginTest.scenario("'realorcryptonym': '2'",
                    "'specificevaluator': '20', 'anonmode': '" + one[0] + "', 'nologinsetting': '" + one[1] + "'", ""), DIALOG);
            JSONObject shown = dialog.getJSONArray("shownForms").getJSONObject(0);
            // The joined case is the failure message, so a failing row names itself.
            assertEquals(one[2], shown.getString("form"), String.join(",", one));
            assertEquals("flex_qrcode", shown.getString("targetKey"));
            assertEquals(Boolean.valueOf(one[3]), dialog.getJSONObject("controls").getJSONObject("refresh").getBooleanValue("visible"));
        }
    }

    @Test
    void printPreviewWithoutCodesKeepsTheEntry() {
        // A real-name task whose content has no real relation rows yields no codes, so the click
        // must leave qrCodeInfo unset and the old url in place.
        JSONObject dialog = Scenarios.play("{'data': {'bes_evaltask': [{'id': 3000000000031, 'realorcryptonym': '1',"
                + "  'contententryentity': [{'id': 3000000000311, 'specificevaluator': '10'}]}],"
                + " 'bes_viewevalqrcode': [{'id': 3000000000802, 'evaltask': 3000000000031, 'entryentity': [{'id': 1, 'url': 'old'}]}]},"
                + "'open': {'form': 'soeem_viewevalqrcode', 'params': {'taskid': 3000000000031}, 'pkId': 3000000000802},"
                + "'steps': [{'do': 'click', 'key': 'printpreview', 'form': 'soeem_viewevalqrcode'}]}", DIALOG);
        assertFalse(dialog.getJSONObject("params").containsKey("qrCodeInfo"));
        assertEquals("old", dialog.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("url"));
    }
}
