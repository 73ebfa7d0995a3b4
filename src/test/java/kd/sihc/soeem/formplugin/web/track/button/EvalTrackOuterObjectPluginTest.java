/*
 * Tests the outer-person dialog soeem_tracksetouterperson opened over soeem_evalobject. scenario
 * seeds one inner contact with phone 13900000009 and a parent grid of two outer persons
 * (datasources 2) around one inner one (datasources 1); the dialog is expected to list only the
 * two outer ones, W at row 0 and Z at row 1. On OK the dialog either returns its filled rows or
 * reports duplicate phones and emails and returns nothing.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalTrackOuterObjectPluginTest {
    private static final String DIALOG = "soeem_tracksetouterperson";

    private static String scenario(String steps) {
        return "{'data': {'hrpi_percontact': [{'id': 9001, 'phone': '13900000009'}]},"
                + "'open': {'form': 'soeem_tracksetouterperson', 'parent': {'form': 'soeem_evalobject', 'model': {'personentryentity': ["
                + "  {'id': 71, 'datasources': '2', 'name': 'W', 'telephone': '13800000001', 'email': 'w@example.com', 'company': 'ACME'},"
                + "  {'id': 72, 'datasources': '1', 'name': 'Inner', 'telephone': '13900000009', 'email': ''},"
                + "  {'id': 73, 'datasources': '2', 'name': 'Z', 'telephone': '13800000002', 'email': 'z@example.com'}]}}},"
                + "'steps': [" + steps + "]}";
    }

    @Test
    void outerPersonsOfTheParentAreEditedAndReturned() {
        // Adds row 2 for Q, then a further row that is left blank before OK.
        JSONObject dialog = Scenarios.play(scenario("{'do': 'itemClick', 'key': 'toolbarap', 'item': 'newentry'},"
                + "{'do': 'setValue', 'field': 'name', 'value': 'Q', 'row': 2},"
                + "{'do': 'setValue', 'field': 'telephone', 'value': '13800000003', 'row': 2},"
                + "{'do': 'itemClick', 'key': 'toolbarap', 'item': 'newentry'}, {'do': 'click', 'key': 'btnok'}"), DIALOG);
        // Two rows from the parent plus the two added.
        assertEquals(4, dialog.getJSONObject("model").getJSONArray("entryentity").size());
        JSONArray returned = dialog.getJSONArray("returnData");
        // The blank row is not returned, so three rows come back.
        assertEquals(3, returned.size());
        assertEquals("71", returned.getJSONObject(0).getString("id"));
        // The parent's company is kept, though the dialog does not edit it.
        assertEquals("ACME", returned.getJSONObject(0).getString("company"));
        assertEquals("Z", returned.getJSONObject(1).getString("name"));
        assertEquals("Q", returned.getJSONObject(2).getString("name"));
        // The new row gets a generated id rather than 0.
        assertNotEquals("0", returned.getJSONObject(2).getString("id"));
    }

    @Test
    void phonesAndEmailsAreCheckedBeforeTheRowsGoBack() {
        // First OK: Z takes W's phone. Second OK: Z takes the inner contact's phone and W's email.
        JSONObject dialog = Scenarios.play(scenario("{'do': 'setValue', 'field': 'telephone', 'value': '13800000001', 'row': 1},"
                + "{'do': 'click', 'key': 'btnok'},"
                + "{'do': 'setValue', 'field': 'telephone', 'value': '13900000009', 'row': 1},"
                + "{'do': 'setValue', 'field': 'email', 'value': 'w@example.com', 'row': 1},"
                + "{'do': 'click', 'key': 'btnok'}"), DIALOG);
        JSONArray messages = dialog.getJSONArray("messages");
        // A single problem is shown as plain text; the two problems of the second try come as
        // details under a failure title, joined by CRLF.
        assertEquals("手机号码“13800000001”在外部人员中已存在。", messages.getJSONObject(0).getString("text"));
        assertEquals("操作失败", messages.getJSONObject(1).getString("text"));
        assertEquals("手机号码“13900000009”在内部人员系统中已存在。\r\n邮箱“w@example.com”在外部人员中已存在。",
                messages.getJSONObject(1).getString("detail"));
        // returnData stays unset while any check fails.
        assertFalse(dialog.containsKey("returnData"));
    }
}
