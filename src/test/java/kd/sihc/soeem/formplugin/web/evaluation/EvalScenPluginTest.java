/*
 * Checks the evaluation-scenario edit form soeem_evalscen, opened in EDIT on scenario 1. The tests
 * cover its bulk indicator pick, the indicator F7 under an org permission, and the locking of a
 * preset scenario. Each test plays the scenario and inspects the forms shown, the indicator rows
 * and control states.
 */
package kd.sihc.soeem.formplugin.web.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalScenPluginTest {
    /**
     * Indicators 101 and 102 are status C, enabled and from org 100; 103 is status A, 104 is
     * disabled and 105 has no createorg. The scenario already lists 101.
     */
    private static String scenario(String user, boolean preset, String steps) {
        return "{" + user + "'data': {'soeem_evalindicator': ["
                + "  {'id': 101, 'status': 'C', 'enable': '1', 'createorg': 100}, {'id': 102, 'status': 'C', 'enable': '1', 'createorg': 100},"
                + "  {'id': 103, 'status': 'A', 'enable': '1'}, {'id': 104, 'status': 'C', 'enable': '0'}, {'id': 105, 'status': 'C', 'enable': '1'}],"
                + "'soeem_evalscen': [{'id': 1, 'name': 'Annual', 'issyspreset': " + preset + ", 'indicatorentity': [{'id': 11, 'indicator': 101}]}]},"
                + "'open': {'form': 'soeem_evalscen', 'pkId': 1, 'status': 'EDIT'}, 'steps': [" + steps + "]}";
    }

    @Test
    void bulkPickOffersActiveIndicatorsNotYetListedAndAppendsThePicks() {
        // The picker offers 102 and 105 only: 101 is already listed, 103 is not status C and 104
        // is disabled.
        JSONObject view = Scenarios.play(scenario("", false, "{'do': 'click', 'key': 'addindicator'},"
                + "{'do': 'closeChild', 'returnData': [105, 102]}"), "soeem_evalscen");
        assertEquals("[102,105]", view.getJSONArray("shownForms").getJSONObject(0).getString("rows"));
        JSONArray rows = view.getJSONObject("model").getJSONArray("indicatorentity");
        // The picks are appended after the existing row in the order returned, 105 then 102.
        assertEquals(3, rows.size());
        assertEquals(105L, rows.getJSONObject(1).getJSONObject("indicator").getLongValue("id"));
        assertEquals(102L, rows.getJSONObject(2).getJSONObject("indicator").getLongValue("id"));
    }

    @Test
    void indicatorPickerShowsNothingWithoutOrgPermission() {
        // The F7 on row 0 offers all five indicators for a user without any denials.
        String steps = "{'do': 'f7', 'field': 'indicator', 'row': 0}";
        JSONObject all = Scenarios.play(scenario("", false, steps), "soeem_evalscen");
        assertEquals(5, all.getJSONArray("shownForms").getJSONObject(0).getJSONArray("rows").size());
        // Denying the listed permission leaves the F7 with no rows at all.
        JSONObject denied = Scenarios.play(scenario("'user': {'id': 7, 'deny': ['soebs_cadrefilereportquery/47150e89000000ac']},",
                false, steps), "soeem_evalscen");
        assertEquals("[]", denied.getJSONArray("shownForms").getJSONObject(0).getString("rows"));
    }

    @Test
    void presetScenarioLocksItsName() {
        // A preset scenario disables both the name and the evalscencat fields.
        JSONObject view = Scenarios.play(scenario("", true, ""), "soeem_evalscen");
        assertFalse(view.getJSONObject("controls").getJSONObject("name").getBooleanValue("enable"));
        assertFalse(view.getJSONObject("controls").getJSONObject("evalscencat").getBooleanValue("enable"));
    }
}
