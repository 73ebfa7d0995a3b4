/*
 * Tests the outer-evaluator dialog soeem_tracksetevaluator, opened in ADDNEW two levels below
 * soeem_adjustrealevalrel, whose content row stores outsider 81 named S. scenario always adds two
 * empty rows first; row builds setValue steps, and btnok either returns the filled rows and closes
 * the dialog or reports duplicates and keeps it open.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalTrackSetOutPluginTest {
    private static final String DIALOG = "soeem_tracksetevaluator";

    /** The dialog two levels below the relation adjustment, whose content has one stored outsider. */
    private static String scenario(String steps) {
        // contententryentityid names the content row holding the stored outsider; phone
        // 13900000009 belongs to an inner contact.
        return "{'data': {'hrpi_percontact': [{'id': 9001, 'phone': '13900000009'}]},"
                + "'open': {'form': 'soeem_tracksetevaluator', 'status': 'ADDNEW', 'params': {'contententryentityid': 3000000000111},"
                + "  'parent': {'form': 'soeem_adjustevaluator', 'parent': {'form': 'soeem_adjustrealevalrel', 'model': {"
                + "  'contententryentity': [{'id': 3000000000111, 'realoutsidersubentry': [{'id': 81, 'evaloroutname': 'S',"
                + "  'evalorouttel': '13700000001', 'evaloroutemail': 's@example.com', 'evaloroutcompany': 'ACME', 'evaloroutadminorg': '',"
                + "  'evaloroutpos': '', 'evaloroutstdpos': '', 'evaloroutjob': ''}]}]}}}},"
                + "'steps': [{'do': 'itemClick', 'key': 'toolbarap', 'item': 'newentry'},"
                + "{'do': 'itemClick', 'key': 'toolbarap', 'item': 'newentry'}," + steps + "]}";
    }

    private static String row(int row, String field, Object value) {
        // value is quoted as text whatever its type, so row(0, "outerid", 81) sends '81'; the
        // trailing comma lets steps chain.
        return "{'do': 'setValue', 'field': '" + field + "', 'value': '" + value + "', 'row': " + row + "},";
    }

    @Test
    void outerEvaluatorsWithAPhoneAreReturnedAndTheDialogCloses() {
        // Row 0 repeats stored outsider 81 with its own id, phone and email, so it counts as no
        // duplicate; empty row 1 is not returned.
        JSONObject dialog = Scenarios.play(scenario(row(0, "outerid", 81) + row(0, "evaloroutname", "S")
                + row(0, "evalorouttel", "13700000001") + row(0, "evaloroutemail", "s@example.com")
                + row(0, "evaloroutcompany", "ACME") + "{'do': 'click', 'key': 'btnok'}"), DIALOG);
        // The tip control stays hidden when every row passes.
        assertFalse(dialog.getJSONObject("controls").getJSONObject("tip").getBooleanValue("visible"));
        JSONArray returned = dialog.getJSONArray("returnData");
        assertEquals(1, returned.size());
        assertEquals("81", returned.getJSONObject(0).getString("outerid"));
        assertTrue(dialog.getBooleanValue("closed"));
    }

    @Test
    void phonesAreCheckedAgainstInnerPersonsOtherRowsAndStoredOutsiders() {
        // First OK: row 0 uses the stored outsider's phone without its id. Second OK: row 0 takes
        // the inner contact's phone and the stored email, and row 1 the same phone as row 0,
        // giving three details.
        JSONObject dialog = Scenarios.play(scenario(row(0, "evaloroutname", "Z") + row(0, "evalorouttel", "13700000001")
                + row(1, "evalorouttel", "13700000002") + "{'do': 'click', 'key': 'btnok'},"
                + row(0, "evalorouttel", "13900000009") + row(0, "evaloroutemail", "s@example.com")
                + row(1, "evalorouttel", "13900000009") + "{'do': 'click', 'key': 'btnok'}"), DIALOG);
        JSONArray messages = dialog.getJSONArray("messages");
        assertEquals("手机号“13700000001”在外部评价者中已存在。", messages.getJSONObject(0).getString("text"));
        assertEquals("手机号码“13900000009”在内部人员系统中已存在。\r\n邮箱“s@example.com”在外部评价者中已存在。\r\n"
                + "手机号码“13900000009”在外部评价者中已存在。", messages.getJSONObject(1).getString("detail"));
        // A failed check returns nothing and leaves the dialog open.
        assertFalse(dialog.containsKey("returnData"));
        assertFalse(dialog.getBooleanValue("closed"));
    }
}
