/*
 * Runs the template and task variants of each batch-setting dialog through the same checks, so
 * paired variants must behave alike. play() opens a dialog, applies the steps and always ends by
 * clicking OK. Each test therefore checks the state after confirming: either only the filled
 * fields are returned and the dialog closes, or a tip shows and the dialog stays open.
 */
package kd.sihc.soeem.formplugin.web.setindicators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

/** The batch-setting dialogs of the template (soeem_batchsetting*) and of the task (soeem_taskbatchset*). */
class BatchSettingFormsTest {
    /**
     * Each step must end with a comma, because the OK click is appended directly after the steps.
     */
    private static JSONObject play(String form, String params, String steps) {
        return Scenarios.play("{'open': {'form': '" + form + "', 'params': {" + params + "}},"
                + "'steps': [" + steps + "{'do': 'click', 'key': 'btnok'}]}", form);
    }

    @ParameterizedTest
    @ValueSource(strings = {"soeem_batchsettingselect", "soeem_taskbatchsetoselect"})
    void selectSettingsReturnOnlyTheFilledFields(String form) {
        // Two fields are set, so the returned map holds exactly those two keys, with string
        // values.
        JSONObject view = play(form, "", "{'do': 'setValue', 'field': 'pclayout', 'value': '2'},"
                + "{'do': 'setValue', 'field': 'isresrequired', 'value': '1'},");
        JSONObject returned = view.getJSONObject("returnData");
        assertEquals(2, returned.size());
        assertEquals("2", returned.getString("pclayout"));
        assertEquals("1", returned.getString("isresrequired"));
        assertTrue(view.getBooleanValue("closed"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"soeem_batchsettingselect", "soeem_taskbatchsetoselect", "soeem_batchsettingscore",
            "soeem_taskbatchsetsnumber", "soeem_batchsettingscorem", "soeem_taskbatchsetsselect"})
    void nothingFilledKeepsTheDialogOpenWithATip(String form) {
        // These parameters suit every dialog kind at once (precision, calc method and option
        // names), but no field is set, so no dialog returns data or closes.
        JSONObject view = play(form, "'scoreaccuracy': 2, 'calcmethod': '1', 'optname': {'$base64Set': ['A', 'B']}", "");
        assertEquals("未填写任何配置信息。\n", Scenarios.messages(view));
        assertFalse(view.containsKey("returnData"));
        assertFalse(view.getBooleanValue("closed"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"soeem_batchsettingscore", "soeem_taskbatchsetsnumber"})
    void numberSettingsTakePrecisionHideWeightAndReturnDecimals(String form) {
        // Precision 3 reaches the scale of all five number fields, and weight is hidden. A maximum
        // of 0 still counts as filled and comes back as a zero decimal.
        JSONObject view = play(form, "'scoreaccuracy': 3, 'calcmethod': '2'",
                "{'do': 'setValue', 'field': 'maximum', 'value': 0}, {'do': 'setValue', 'field': 'isrequiredsn', 'value': '1'},");
        JSONObject controls = view.getJSONObject("controls");
        assertFalse(controls.getJSONObject("weight").getBooleanValue("visible"));
        for (String field : new String[]{"maximum", "minimum", "defaultmum", "needresscorebelow", "needresscorehigh"}) {
            assertEquals(3, controls.getJSONObject(field).getJSONObject("metadata").getJSONObject("item").getIntValue("sc"));
        }
        JSONObject returned = view.getJSONObject("returnData");
        assertEquals(2, returned.size());
        assertEquals(0, returned.getBigDecimal("maximum").signum());
        assertEquals("1", returned.getString("isrequiredsn"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"soeem_batchsettingscorem", "soeem_taskbatchsetsselect"})
    void scoreSelectBuildsOptionRowsAndReturnsTheirScores(String form) {
        // The three option names become three rows in order, and precision 1 sets the score
        // column's scale. Only rows 0 and 2 get scores, so optscore maps just Good and Poor, and
        // optscore is the only key returned.
        JSONObject view = play(form, "'scoreaccuracy': 1, 'calcmethod': '1', 'optname': {'$base64Set': ['Good', 'Fair', 'Poor']}",
                "{'do': 'setValue', 'field': 'score', 'value': 5, 'row': 0},"
                        + "{'do': 'setValue', 'field': 'score', 'value': 2.5, 'row': 2},");
        assertEquals("Fair", view.getJSONObject("model").getJSONArray("entryentity").getJSONObject(1).getString("option"));
        assertEquals("[[\"setColEditorProp\",\"score\",\"sc\",1]]",
                view.getJSONObject("controls").getJSONObject("entryentity").getJSONArray("methods").toJSONString());
        assertNull(view.getJSONObject("controls").get("weightss"));
        JSONObject optscore = view.getJSONObject("returnData").getJSONObject("optscore");
        assertEquals(2, optscore.size());
        assertEquals("2.5", optscore.getBigDecimal("Poor").toPlainString());
        assertEquals(1, view.getJSONObject("returnData").size());
    }
}
