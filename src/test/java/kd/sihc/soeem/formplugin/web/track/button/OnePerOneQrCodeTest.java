/*
 * Tests the page soeem_oneperoneqrcode, which draws one QR code panel per anonymous evaluator.
 * scenario seeds an anonymous task with anonmode 20 and the given nologinsetting, and five
 * bes_trackevaluatoranon rows: three live ones of content 311, one removed, and one of content
 * 312. panel reads the items of the evaluator panel at an index from the metadata of
 * myfieldcontainer.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.sihc.soeem.formplugin.Scenarios;

class OnePerOneQrCodeTest {
    private static final String PAGE = "soeem_oneperoneqrcode";

    private static String scenario(String noLoginSetting, String steps) {
        // Shared start of the three live rows: task, content and removemark 0; each row adds its
        // own id and fields.
        String row = "{'evaltask': 3000000000031, 'taskcontentid': 3000000000311, 'removemark': '0', ";
        return "{'data': {'bes_evaltask': [{'id': 3000000000031, 'realorcryptonym': '2', 'contententryentity': ["
                + "  {'id': 3000000000311, 'anonmode': '20', 'nologinsetting': '" + noLoginSetting + "'}]}],"
                + " 'bes_trackevaluatoranon': ["
                + row + "'id': 1, 'evalmainbodyseq': 2, 'evaluatornumber': '1', 'evalbodynameanon': 'B', 'qrcodestatus': 'A'},"
                + row + "'id': 2, 'evalmainbodyseq': 1, 'evaluatornumber': '2', 'evalbodynameanon': 'A', 'qrcodestatus': 'B'},"
                + row + "'id': 3, 'evalmainbodyseq': 1, 'evaluatornumber': '1', 'evalbodynameanon': 'A', 'qrcodestatus': 'A'},"
                + "  {'id': 4, 'evaltask': 3000000000031, 'taskcontentid': 3000000000311, 'removemark': '1', 'evaluatornumber': '3'},"
                + "  {'id': 5, 'evaltask': 3000000000031, 'taskcontentid': 3000000000312, 'removemark': '0', 'evaluatornumber': '1'}]},"
                + "'open': {'form': 'soeem_viewevalqrcode', 'params': {'taskid': 3000000000031}},"
                + "'steps': [" + steps + "]}";
    }

    /** The panel built for the evaluator at the index: its QR code panel, caption and, if kept, status. */
    private static JSONArray panel(JSONObject page, int index) {
        return page.getJSONObject("controls").getJSONObject("myfieldcontainer").getJSONObject("metadata")
                .getJSONArray("items").getJSONObject(index).getJSONArray("items");
    }

    @Test
    void oneCodePerAnonymousEvaluatorWithItsStatus() {
        JSONObject outcome = Runner.run(scenario("3", ""));
        JSONObject page = Scenarios.view(outcome, PAGE);
        // Only the three live rows of this content get panels, expected in order of body seq, then
        // evaluator number: id 3 (A, 1), id 2 (A, 2), id 1 (B, 1).
        assertEquals(3, page.getJSONObject("controls").getJSONObject("myfieldcontainer").getJSONObject("metadata")
                .getJSONArray("items").size());
        // With setting 3 the caption is the body name alone, and a third item shows the status:
        // qrcodestatus B as used, A as pending.
        assertEquals("A", panel(page, 1).getJSONObject(1).getString("name"));
        assertEquals("已使用", panel(page, 1).getJSONObject(2).getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals("待使用", panel(page, 2).getJSONObject(2).getJSONArray("items").getJSONObject(0).getString("name"));
        String url = page.getJSONObject("controls").getJSONObject("qrcode1").getString("url");
        // qrcode1 belongs to the second panel, id 2, so its url has evalNum=2 and evalBodyId=A.
        assertTrue(url.contains("evalNum=2") && url.contains("evalBodyId=A") && url.contains("noLoginSetting=3"), url);
        JSONArray codes = Scenarios.view(outcome, "soeem_viewevalqrcode").getJSONObject("params").getJSONArray("qrCodeInfo");
        // The dialog's code list follows the same order, with B last.
        assertEquals("B", codes.getJSONObject(2).getString("qrCodeMsg"));
    }

    @Test
    void captionNamesTheEvaluatorUnlessTheDeviceIsKept() {
        JSONObject page = Scenarios.play(scenario("4", ""), PAGE);
        // With setting 4 the caption joins the body name and the evaluator number, and the panel
        // has no status item.
        assertEquals("A-评价者1", panel(page, 0).getJSONObject(1).getString("name"));
        assertEquals(2, panel(page, 0).size());
    }

    @Test
    void clickEnlargesTheCodeOfItsEvaluator() {
        // Clicking qrflexap2 enlarges the url of qrcode2, the code with the same index.
        JSONObject outcome = Runner.run(scenario("4", "{'do': 'click', 'key': 'qrflexap2', 'form': 'soeem_oneperoneqrcode'}"));
        assertEquals(Scenarios.view(outcome, PAGE).getJSONObject("controls").getJSONObject("qrcode2").getString("url"),
                Scenarios.view(outcome, "soeem_enlargeqrcode").getJSONObject("params").getString("qrcodeurl"));
    }
}
