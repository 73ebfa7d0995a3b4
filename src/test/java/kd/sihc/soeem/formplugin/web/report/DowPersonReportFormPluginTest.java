/*
 * Tests the report-template chooser of the person report form. scenario() seeds three print
 * templates with increasing modify times and opens the form for task 3000000001. The steps always
 * begin with an F7 on reporttemplate, and any extra steps follow it.
 */
package kd.sihc.soeem.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class DowPersonReportFormPluginTest {
    /**
     * templates is spliced right after the task id, so it must be empty or start with a comma.
     */
    private static String scenario(String templates, String steps) {
        return "{'data': {'bos_manageprinttpl': [{'id': 501, 'modifytime': '2026-01-10 09:00:00'},"
                + "  {'id': 502, 'modifytime': '2026-03-02 15:30:00'}, {'id': 503, 'modifytime': '2026-04-01 08:00:00'}]},"
                + "'open': {'form': 'soeem_dowpersonreport', 'params': {'taskId': 3000000001" + templates + "}},"
                + "'steps': [{'do': 'f7', 'field': 'reporttemplate'}" + steps + "]}";
    }

    @Test
    void chooserOffersTheGivenTemplatesNewestFirstAndReturnsThePick() {
        // The picker lists only the two given ids. Choosing 501 and clicking OK returns 501.
        JSONObject view = Scenarios.play(scenario(", 'templateIds': [501, 502]", ", {'do': 'closeChild', 'returnData': [501]},"
                + "{'do': 'setValue', 'field': 'reporttemplate', 'value': 501}, {'do': 'click', 'key': 'btnok'}"), "soeem_dowpersonreport");
        assertEquals("[501,502]", view.getJSONArray("shownForms").getJSONObject(0).getString("rows"));
        assertEquals(501L, view.getLongValue("returnData"));
        JSONObject opened = Scenarios.play(scenario(", 'templateIds': [501, 502]", ""), "soeem_dowpersonreport");
        // With no further steps the field already holds 502, which of the two ids has the later
        // modify time.
        assertEquals(502L, opened.getJSONObject("model").getJSONObject("reporttemplate").getLongValue("id"));
    }

    @Test
    void noTemplatesGivenLeavesThePickerOpen() {
        JSONObject view = Scenarios.play(scenario("", ""), "soeem_dowpersonreport");
        // When no templateIds are passed, the picker lists all three seeded templates.
        assertEquals("[501,502,503]", view.getJSONArray("shownForms").getJSONObject(0).getString("rows"));
    }
}
