/*
 * Checks that quick settings made in a template's indicator-setting page flow back into the
 * template. Each test joins the shared EDIT_AREAS steps, the switch to the quick-set tab, and
 * steps aimed at the setting form, its batch dialogs or child pickers. Results are read from the
 * setting view and from the template's indicator and option entries.
 */
package kd.sihc.soeem.formplugin.web.setindicators;

import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.EDIT_AREAS;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.TPL;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.run;
import static kd.sihc.soeem.formplugin.web.evaluation.tpl.TemplateScenario.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class SetIndicatorPluginTest {
    private static final String SET = "soeem_setindicator";
    /**
     * Moves the template to the quick-set tab page; every test adds it before its setting-form
     * steps.
     */
    private static final String QUICK_SET = step(TPL, "'do': 'tab', 'key': 'steptabap', 'page': 'quicksettabpageap'");

    /**
     * Returns the row at the given index of the template's indicator entry, read from the template
     * view in the outcome.
     */
    private static JSONObject indicator(JSONObject outcome, int row) {
        return Scenarios.view(outcome, TPL).getJSONObject("model").getJSONArray("indicatorentryentity").getJSONObject(row);
    }

    @Test
    void scoreAreaBatchSettingAndEvenWeightsReachTheTemplate() {
        // Row 0 of the number grid gets a threshold of 60 through the batch dialog, option score
        // 85 is typed into score1, and the even split is then confirmed.
        JSONObject outcome = run(EDIT_AREAS + ", " + QUICK_SET + ","
                + step(SET, "'do': 'selectRows', 'key': 'scorenumberentryentity', 'rows': [0]") + ","
                + step(SET, "'do': 'click', 'key': 'batchsetsn'") + ","
                + step("soeem_batchsettingscore", "'do': 'setValue', 'field': 'needresscorebelow', 'value': 60") + ","
                + step("soeem_batchsettingscore", "'do': 'click', 'key': 'btnok'") + ","
                + step(SET, "'do': 'setValue', 'field': 'score1', 'value': 85, 'row': 0") + ","
                + step(SET, "'do': 'click', 'key': 'selectvector'") + ", {'do': 'confirm', 'result': 'Yes'}");
        JSONObject set = Scenarios.view(outcome, SET);
        // The select grid's first row shows three option names, and option3 is hidden.
        assertEquals("优 良 差", set.getJSONObject("model").getJSONArray("scoreselectentryentity").getJSONObject(0).getString("option0")
                + " " + set.getJSONObject("model").getJSONArray("scoreselectentryentity").getJSONObject(0).getString("option1")
                + " " + set.getJSONObject("model").getJSONArray("scoreselectentryentity").getJSONObject(0).getString("option2"));
        assertEquals(null, set.getJSONObject("controls").get("option2"));
        assertEquals(false, set.getJSONObject("controls").getJSONObject("option3").getBooleanValue("visible"));
        // With two indicators the split prompt names 50.00%, and the total label then reads
        // 100.00%.
        assertEquals("所有指标将均分权重“50.00%”，确认继续？\n", Scenarios.messages(set));
        assertEquals("100.00%", set.getJSONObject("controls").getJSONObject("labelap32").getString("text"));
        JSONObject number = indicator(outcome, 0);
        // Setting the threshold also turns on reason-required. Each indicator ends at weight 50,
        // and option row 1 of the template takes 85.
        assertEquals(60, number.getIntValue("needresscorebelow"));
        assertTrue(number.getBooleanValue("isresrequired"));
        assertEquals(50, number.getIntValue("weight"));
        assertEquals(50, indicator(outcome, 1).getIntValue("weight"));
        JSONArray options = Scenarios.view(outcome, TPL).getJSONObject("model").getJSONArray("optentryentity");
        assertEquals(85, options.getJSONObject(1).getIntValue("optscore"));
    }

    @Test
    void openAreaReasonOptionsAndAnswerBatchReachTheTemplate() {
        // After entry row 1 is clicked, the reason link of row 0 offers three options, and
        // returning '执行;创新' marks options 4 and 5 but not option 3. batchset with no rows selected
        // gives the tip, and the answer dialog's isrequired '1' reaches indicator 3.
        JSONObject outcome = run(EDIT_AREAS + ", " + step(TPL, "'do': 'rowClick', 'key': 'entryentity', 'row': 1") + ", " + QUICK_SET + ","
                + step(SET, "'do': 'hyperlink', 'field': 'needreasonoptionom', 'row': 0") + ","
                + "{'do': 'closeChild', 'returnData': '执行;创新'},"
                + step(SET, "'do': 'click', 'key': 'batchset'") + ","
                + step(SET, "'do': 'selectRows', 'key': 'openanswerentryentity', 'rows': [0]") + ","
                + step(SET, "'do': 'click', 'key': 'batchsetoa'") + ","
                + "{'do': 'closeChild', 'returnData': {'isrequired': '1'}}");
        JSONObject set = Scenarios.view(outcome, SET);
        assertEquals("请选择要执行的数据。\n", Scenarios.messages(set));
        JSONObject shown = set.getJSONArray("shownForms").getJSONObject(0);
        assertEquals("soeem_selectoptions 沟通;执行;创新", shown.getString("form") + " " + shown.getJSONObject("params").getString("option"));
        assertTrue(indicator(outcome, 2).getBooleanValue("isresrequired"));
        assertTrue(indicator(outcome, 3).getBooleanValue("isrequired"));
        JSONArray options = Scenarios.view(outcome, TPL).getJSONObject("model").getJSONArray("optentryentity");
        assertEquals("false true true", options.getJSONObject(3).get("isneedresopt") + " " + options.getJSONObject(4).get("isneedresopt")
                + " " + options.getJSONObject(5).get("isneedresopt"));
        assertTrue(set.getJSONObject("controls").getJSONObject("flexpanelap").containsKey("visible"));
    }
}
