/*
 * Tests the outer-person popup opened from the evaluation object form. Edited rows go back to the
 * parent through btnok. A contact already held by an inner person, or by another outer person,
 * blocks that return.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalOuterObjectPluginTest {
    private static final String FORM = "soeem_setouterperson";

    /**
     * hrpi_percontact holds the inner person's phone, the same as on row 701 with datasources 1;
     * rows 702 and 703 have datasources 2, and every run ends with btnok.
     */
    private static String scenario(String steps) {
        return "{'data': {'hrpi_percontact': [{'id': 1, 'phone': '13800000001'}]},"
                + "'open': {'form': 'soeem_setouterperson', 'parent': {'form': 'soeem_evalobject', 'model': {'personentryentity': ["
                + "  {'id': 701, 'datasources': '1', 'name': 'Inner', 'telephone': '13800000001', 'email': 'i@corp'},"
                + "  {'id': 702, 'datasources': '2', 'name': 'Wang', 'telephone': '13900000002', 'email': 'w@mail'},"
                + "  {'id': 703, 'datasources': '2', 'name': 'Zhao', 'telephone': '13900000003', 'email': 'z@mail'}]}}},"
                + "'steps': [" + steps + "{'do': 'click', 'key': 'btnok'}]}";
    }

    @Test
    void outerPersonsOfTheParentAreEditedAndReturned() {
        JSONObject view = Scenarios.play(scenario("{'do': 'setValue', 'field': 'job', 'value': 'Auditor', 'row': 1},"
                + "{'do': 'setValue', 'field': 'telephone', 'value': '', 'row': 0},"), FORM);
        JSONArray returned = view.getJSONArray("returnData");
        // Only row 703 comes back, carrying the job set on row 1.
        assertEquals(1, returned.size());
        assertEquals("703", returned.getJSONObject(0).getString("id"));
        assertEquals("Auditor", returned.getJSONObject(0).getString("job"));
    }

    @Test
    void knownPhonesAndRepeatedContactsAreRefused() {
        JSONObject one = Scenarios.play(scenario("{'do': 'setValue', 'field': 'telephone', 'value': '13800000001', 'row': 0},"), FORM);
        // A phone found in the inner contact data is refused with a single tip, and nothing is
        // returned.
        assertEquals("手机号码“13800000001”在内部人员系统中已存在。\n", Scenarios.messages(one));
        assertFalse(one.containsKey("returnData"));
        JSONObject two = Scenarios.play(scenario("{'do': 'setValue', 'field': 'telephone', 'value': '13900000002', 'row': 1},"
                + "{'do': 'setValue', 'field': 'email', 'value': 'w@mail', 'row': 1},"), FORM);
        // A phone and email that match another outer row give two messages, joined by CRLF in the
        // detail.
        assertEquals("手机号码“13900000002”在外部人员中已存在。\r\n邮箱“w@mail”在外部人员中已存在。",
                two.getJSONArray("messages").getJSONObject(0).getString("detail"));
        assertFalse(two.containsKey("returnData"));
    }
}
