/*
 * Tests the number-value indicator dialog, opened from the area-'0' indicator list inside a
 * template. The template's entries already hold 'Sales' in area 0 and 'Growth' in area 1. A
 * temporary indicator must have a name that is unique in its own area and is returned to the list
 * on OK. A stored indicator passed in parametermap keeps its name locked and returns its group.
 */
package kd.sihc.soeem.formplugin.web.score;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class NumberValuePopPluginTest {
    private static final String FORM = "soeem_numbervalue";

    /**
     * params becomes the dialog's parameter object and steps the step array; the nesting supplies
     * the parent list and template.
     */
    private static String scenario(String params, String steps) {
        return "{'open': {'form': 'soeem_numbervalue', 'params': {" + params + "},"
                + "  'parent': {'form': 'soeem_addindicatorlist', 'params': {'areacode': '0'},"
                + "    'parent': {'form': 'soeem_evaltemp', 'model': {'indicatorentryentity': ["
                + "      {'id': 801, 'areacode': '0', 'indicatorname': 'Sales'}, {'id': 803, 'areacode': '1', 'indicatorname': 'Growth'}]}}}},"
                + "'steps': [" + steps + "]}";
    }

    /**
     * Parameters of a new temporary indicator in area 0, with precision 2 and calc method '1'.
     */
    private static final String TEMPORARY = "'istemporary': true, 'scoreaccuracy': 2, 'calcmethod': '1', 'areacode': '0'";

    @Test
    void newIndicatorIsReturnedToTheListAndClosed() {
        // 'Growth' is accepted because the existing 'Growth' is in area 1. The returned row has
        // type C and classify '1', the reason switch is enabled, and maximum takes scale 2 from
        // scoreaccuracy.
        JSONObject view = Scenarios.play(scenario(TEMPORARY, "{'do': 'setValue', 'field': 'indicatorname', 'value': 'Growth'},"
                + "{'do': 'setValue', 'field': 'needresscorebelow', 'value': 60}, {'do': 'click', 'key': 'btnok'}"), FORM);
        assertTrue(view.getBooleanValue("closed"));
        assertEquals("Growth", view.getJSONObject("returnData").getString("indicatorname"));
        assertEquals("C", view.getJSONObject("returnData").getString("indicatortype"));
        assertEquals("1", view.getJSONObject("returnData").getString("indicatorclassify"));
        assertTrue(view.getJSONObject("controls").getJSONObject("isresrequired").getBooleanValue("enable"));
        assertEquals(2, view.getJSONObject("controls").getJSONObject("maximum").getJSONObject("metadata").getJSONObject("item").getIntValue("sc"));
    }

    @Test
    void nameTakenInTheAreaIsRefused() {
        // 'Sales' already exists in area 0, so OK shows the duplicate message and the dialog stays
        // open.
        JSONObject view = Scenarios.play(scenario(TEMPORARY, "{'do': 'setValue', 'field': 'indicatorname', 'value': 'Sales'},"
                + "{'do': 'click', 'key': 'btnok'}"), FORM);
        assertEquals("指标名称“Sales”已存在。\n", Scenarios.messages(view));
        assertFalse(view.getBooleanValue("closed"));
    }

    @Test
    void storedIndicatorKeepsItsNameAndHidesWeightForTheTotalArea() {
        // In area '2', weight is hidden and maximum is required. Clearing needresscorebelow leaves
        // the reason switch disabled and returned as false. Group 3000000005 from parametermap
        // comes back unchanged.
        JSONObject view = Scenarios.play(scenario("'parametermap': {'numindicatorname': 'Sales', 'scoreweight': 30,"
                + "  'scoreneedresscorebelow': 40, 'scoreisresrequired': true, 'istemporaryrecord': false, 'indicatoroa': 801, 'sc': 1, 'group': 3000000005},"
                + "'areacode': '2'", "{'do': 'setValue', 'field': 'needresscorebelow', 'value': null}, {'do': 'click', 'key': 'btnok'}"), FORM);
        JSONObject controls = view.getJSONObject("controls");
        assertFalse(controls.getJSONObject("indicatorname").getBooleanValue("enable"));
        assertFalse(controls.getJSONObject("weight").getBooleanValue("visible"));
        assertTrue(controls.getJSONObject("maximum").getBooleanValue("mustInput"));
        assertFalse(controls.getJSONObject("isresrequired").getBooleanValue("enable"));
        assertFalse(view.getJSONObject("returnData").getBooleanValue("isresrequired"));
        assertEquals(3000000005L, view.getJSONObject("returnData").getLongValue("group"));
        assertTrue(view.getBooleanValue("closed"));
    }
}
