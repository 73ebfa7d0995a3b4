/*
 * Checks how the two mobile preview forms render indicators from the parameters they are opened
 * with. The tests feed them indicator, option and object data and compare the model values and
 * control visibility. The formatting covers the numeric ranges at the given score accuracy, the
 * single-choice rows and the object info lines.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

/** The task preview cards on mobile: an indicator group (soeem_taskviewgroup_mob), one indicator across objects (soeem_taskviewmul_mob). */
class EvalTaskViewMobPluginTest {
    /**
     * A required numeric indicator from 0 to 99.95 with default 60; at one decimal its upper bound
     * shows as 99.9, cut rather than rounded up.
     */
    private static final String SCORE = "{'id': 41, 'indicatorname': 'Leadership', 'indicatortype': 'C', 'isrequired': true, 'indicatorclassify': '1',"
            + " 'minimum': 0, 'maximum': 99.95, 'defaultmum': 60, 'needresscorebelow': 60}";
    private static final String CHOICE = "{'id': 42, 'indicatorname': 'Attitude', 'indicatortype': 'A', 'moblayout': '20'}";
    /**
     * Only Fair has isneedresopt set.
     */
    private static final String OPTIONS = "[{'id': 61, 'optname': 'Good'}, {'id': 62, 'optname': 'Fair', 'isneedresopt': true}]";

    /**
     * Plays a scenario made only of the open, with no data and no steps, and returns the view of
     * that form.
     */
    private static JSONObject open(String form, String params) {
        return Scenarios.play("{'open': {'form': '" + form + "', 'params': {" + params + "}}}", form);
    }

    @Test
    void groupPreviewShowsEachIndicatorByItsType() {
        // The group description is looked up in evalIndGroupDisc by the group name, and the
        // options of indicator 42 come from optionmap under the key '42'.
        JSONObject view = open("soeem_taskviewgroup_mob", "'groupname': 'Ability', 'evalIndGroupDisc': {'$base64Map': {'Ability': 'How they lead'}},"
                + " 'indicatorlist': {'$base64': [" + SCORE + ", " + CHOICE + "]}, 'optionmap': {'$base64Map': {'42': " + OPTIONS + "}}, 'scoreaccuracy': 1");
        assertEquals("How they lead", view.getJSONObject("model").getString("groupdisc"));
        JSONArray rows = view.getJSONObject("model").getJSONArray("entryentity");
        // With scoreaccuracy 1 both the range and the default 60 appear with one decimal.
        assertEquals("（0.0 - 99.9）", rows.getJSONObject(0).getString("numvalue"));
        assertEquals("60.0", rows.getJSONObject(0).getString("score"));
        // The choice row gets the single-choice label and Fair as its first option text; only the
        // first select box is shown.
        assertEquals("【单选】", rows.getJSONObject(1).getString("type"));
        assertEquals("Fair", rows.getJSONObject(1).getString("sin_text1"));
        JSONObject controls = view.getJSONObject("controls");
        assertTrue(controls.getJSONObject("entryentity[1].sin_selectbox1").getBooleanValue("visible"));
        assertFalse(controls.getJSONObject("entryentity[1].sin_selectbox2").getBooleanValue("visible"));
        // The reason box is visible on this row, whose options include Fair with isneedresopt.
        assertTrue(controls.getJSONObject("entryentity[1].cardentryreason").getBooleanValue("visible"));
        // A group name of a single space hides flexgroup.
        JSONObject blank = open("soeem_taskviewgroup_mob", "'groupname': ' ', 'indicatorlist': {'$base64': [" + CHOICE + "]},"
                + " 'optionmap': {'$base64Map': {}}, 'scoreaccuracy': 0");
        assertFalse(blank.getJSONObject("controls").getJSONObject("flexgroup").getBooleanValue("visible"));
    }

    @Test
    void indicatorPreviewShowsEachObjectWithTheFieldsChosen() {
        // Person type '10' with discontent fields; the information line joins the chosen fields
        // other than the name with " | ".
        JSONObject persons = open("soeem_taskviewmul_mob", "'indicator': {'$base64': " + CHOICE + "}, 'option': {'$base64': " + OPTIONS + "},"
                + " 'subentry': {'$base64': [{'pername': 'Li Si', 'gender': 'Male', 'age': '0', 'peradminorg': 'Sales', 'headsculpture': 'p/501.png'},"
                + " {'pername': 'Wang Wu', 'gender': 'Female', 'age': '41', 'peradminorg': 'HR'}]},"
                + " 'discontent': {'$base64': ['pername', 'gender', 'age', 'peradminorg']}, 'type': '10', 'scoreaccuracy': 0");
        JSONArray rows = persons.getJSONObject("model").getJSONArray("entryentity");
        // Li Si's age '0' is left out of the line, unlike Wang Wu's 41, but agecard still shows
        // it.
        assertEquals("Male | Sales", rows.getJSONObject(0).getString("perinfos"));
        assertEquals("0", rows.getJSONObject(0).getString("agecard"));
        // The stored picture path gets the /image/ prefix.
        assertEquals("/image/p/501.png", rows.getJSONObject(0).getString("headsculpture"));
        assertEquals("Female | 41 | HR", rows.getJSONObject(1).getString("perinfos"));
        // pernumber is hidden because discontent does not list it.
        assertFalse(persons.getJSONObject("controls").getJSONObject("entryentity[1].pernumber").getBooleanValue("visible"));
        // Organisation type '20' labels each chosen field, and the score range carries its number
        // of decimals.
        JSONObject orgs = open("soeem_taskviewmul_mob", "'indicator': {'$base64': " + SCORE + "}, 'subentry': {'$base64': [{'orgname': 'Sales',"
                + " 'parmanageorg': 'Head office', 'subcompany': 'North'}]}, 'discontent': {'$base64': ['parmanageorg', 'subcompany']},"
                + " 'type': '20', 'scoreaccuracy': 1");
        JSONObject org = orgs.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0);
        assertEquals("上级行政组织：Head office | 所属公司：North", org.getString("orginfos"));
        assertEquals("分值范围：0.0 - 99.9，1位小数", org.getString("numvalue"));
    }
}
