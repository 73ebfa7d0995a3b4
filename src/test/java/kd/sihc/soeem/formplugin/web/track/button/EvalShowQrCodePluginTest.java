/*
 * Checks the page soeem_qrcode that the view dialog embeds to draw the codes, for real-name and
 * anonymous tasks. scenario builds a task with a single content row, opens the dialog on it and
 * appends steps; EvalQrCodePluginTest calls it too. Assertions read the page's controls and model,
 * the qrCodeInfo list kept in the dialog's params, and the enlarge page that a code click opens.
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

class EvalShowQrCodePluginTest {
    private static final String PAGE = "soeem_qrcode";

    /** The QR code dialog of a task whose only content row is given. */
    static String scenario(String task, String content, String steps) {
        // The task and content arguments are JSON key-value fragments spliced between fixed ids,
        // so task must not be empty, while steps may be.
        return "{'data': {'bes_evaltask': [{'id': 3000000000011, 'number': 'T-011', " + task
                + ", 'contententryentity': [{'id': 3000000000111, " + content + "}]}]},"
                + "'open': {'form': 'soeem_viewevalqrcode', 'params': {'taskid': 3000000000011}},"
                + "'steps': [" + steps + "]}";
    }

    @Test
    void realNameTaskShowsAnInnerAndAnOuterCode() {
        // One relation has inner evaluator 501 and outer tag '0', the other no inner evaluator and
        // tag '901', which should give an inner and an outer code; the step then clicks the second
        // code.
        JSONObject outcome = Runner.run(scenario("'realorcryptonym': '1'", "'specificevaluator': '10',"
                + "'evaluatorrealsubentry': [{'id': 1, 'inevaluator': [{'id': 501}], 'outevaluator_tag': '0'},"
                + "  {'id': 2, 'inevaluator': [], 'outevaluator_tag': '901'}]",
                "{'do': 'click', 'key': 'qrcodeclick2', 'form': 'soeem_qrcode'}"));
        JSONObject page = Scenarios.view(outcome, PAGE);
        JSONObject controls = page.getJSONObject("controls");
        // Panel 2 holds the second code; panel 3 stays hidden as no third code exists.
        assertTrue(controls.getJSONObject("flexpanelap2").getBooleanValue("visible"));
        assertFalse(controls.getJSONObject("flexpanelap3").getBooleanValue("visible"));
        assertTrue(controls.getJSONObject("qrcodeap1").getString("url").contains("evaluatorType=SYSTEM_IN"));
        assertEquals("外部用户码", page.getJSONObject("model").getString("textname2"));
        // The dialog's params keep the codes with their captions in panel order: the internal user
        // code, then the external user code.
        JSONArray codes = Scenarios.view(outcome, "soeem_viewevalqrcode").getJSONObject("params").getJSONArray("qrCodeInfo");
        assertEquals("内部用户码", codes.getJSONObject(0).getString("qrCodeMsg"));
        assertEquals("外部用户码", codes.getJSONObject(1).getString("qrCodeMsg"));
        // Clicking the second code opens the enlarge page with that code's url.
        assertEquals(page.getJSONObject("model").getString("url2"),
                Scenarios.view(outcome, "soeem_enlargeqrcode").getJSONObject("params").getString("qrcodeurl"));
    }

    @Test
    void aSingleRealCodeHasNoCaption() {
        // With the inner relation alone, the caption label is hidden and the stored caption is
        // empty.
        JSONObject outcome = Runner.run(scenario("'realorcryptonym': '1'", "'specificevaluator': '10',"
                + "'evaluatorrealsubentry': [{'id': 1, 'inevaluator': [{'id': 501}], 'outevaluator_tag': '0'}]", ""));
        JSONObject controls = Scenarios.view(outcome, PAGE).getJSONObject("controls");
        assertFalse(controls.getJSONObject("labelap1").getBooleanValue("visible"));
        assertFalse(controls.getJSONObject("flexpanelap2").getBooleanValue("visible"));
        assertEquals("", Scenarios.view(outcome, "soeem_viewevalqrcode").getJSONObject("params")
                .getJSONArray("qrCodeInfo").getJSONObject(0).getString("qrCodeMsg"));
    }

    @Test
    void anonymousTaskGivesOneCodePerEvaluatedBody() {
        // Bodies A, B, A: the repeated A gives no extra code, so B is second and panel 3 stays
        // hidden.
        JSONObject page = Scenarios.play(scenario("'realorcryptonym': '2'", "'specificevaluator': '10', 'anonmode': '10',"
                + "'evaluatoranonsubentry': [{'evalbodynameanon': 'A'}, {'evalbodynameanon': 'B'}, {'evalbodynameanon': 'A'}]",
                ""), PAGE);
        JSONObject controls = page.getJSONObject("controls");
        assertEquals("B", controls.getJSONObject("labelap2").getString("text"));
        assertFalse(controls.getJSONObject("flexpanelap3").getBooleanValue("visible"));
        String url = controls.getJSONObject("qrcodeap2").getString("url");
        // With anonmode 10 the url requires login and carries no noLoginSetting.
        assertTrue(url.contains("evalBodyId=B") && url.contains("needLogin=true") && !url.contains("noLoginSetting"));
    }
}
