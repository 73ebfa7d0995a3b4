/*
 * Checks that the list picker soeem_listf7maxselect caps how many rows can be confirmed. The
 * picker is opened from soeem_parameterconfig with callback perdiscont. Each test builds one JSON
 * scenario from a params string and a row selection, then plays it through Scenarios.play for that
 * form. It then reads back the view's returnData, its closed flag and the messages shown.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class MaxSelectedRowsF7EditTest {
    /**
     * Holds eleven soeem_evaledobjdiscont records with ids 1 to 11, then selects the given
     * zero-based rows on billlistap and clicks btnok; an empty params string leaves
     * maxSelectNumber unset.
     */
    private static String scenario(String params, String rows) {
        StringBuilder data = new StringBuilder();
        for (int id = 1; id <= 11; id++) {
            // The comma is skipped for id 1 so the array text never starts with a separator.
            data.append(id == 1 ? "" : ",").append("{'id': ").append(id).append(", 'name': 'D").append(id).append("'}");
        }
        return "{'data': {'soeem_evaledobjdiscont': [" + data + "]},"
                + "'open': {'form': 'soeem_listf7maxselect', 'params': {" + params + "}, 'callBackId': 'perdiscont',"
                + "  'parent': {'form': 'soeem_parameterconfig'}},"
                + "'steps': [{'do': 'selectRows', 'key': 'billlistap', 'rows': [" + rows + "]},"
                + "  {'do': 'click', 'key': 'btnok'}]}";
    }

    @Test
    void selectionWithinTheLimitIsReturned() {
        JSONObject view = Scenarios.play(scenario("'maxSelectNumber': '2'", "0, 2"), "soeem_listf7maxselect");
        // Rows 0 and 2 are ids 1 and 3, so two picks against a limit of 2 are returned and the
        // picker closes.
        assertEquals("[1,3]", view.getString("returnData"));
        assertTrue(view.getBooleanValue("closed"));
    }

    @Test
    void selectionOverTheLimitIsRefused() {
        // Three rows against a limit of 2 bring the refusal message and keep the picker open.
        JSONObject view = Scenarios.play(scenario("'maxSelectNumber': '2'", "0, 1, 2"), "soeem_listf7maxselect");
        assertEquals("最多不能超过2个字段。\n", Scenarios.messages(view));
        assertFalse(view.getBooleanValue("closed"));
    }

    @Test
    void limitIsTenWhenNoneIsGiven() {
        // Without maxSelectNumber the limit is 10: eleven rows are refused while exactly ten close
        // the picker.
        JSONObject eleven = Scenarios.play(scenario("", "0,1,2,3,4,5,6,7,8,9,10"), "soeem_listf7maxselect");
        assertEquals("最多不能超过10个字段。\n", Scenarios.messages(eleven));
        JSONObject ten = Scenarios.play(scenario("", "0,1,2,3,4,5,6,7,8,9"), "soeem_listf7maxselect");
        assertTrue(ten.getBooleanValue("closed"));
    }

    @Test
    void emptySelectionIsRefused() {
        // An empty rows list selects nothing, and confirming still demands at least one row.
        JSONObject view = Scenarios.play(scenario("", ""), "soeem_listf7maxselect");
        assertEquals("至少选择1个字段。\n", Scenarios.messages(view));
        assertFalse(view.getBooleanValue("closed"));
    }
}
