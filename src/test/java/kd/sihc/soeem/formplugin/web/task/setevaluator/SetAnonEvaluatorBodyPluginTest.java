/*
 * Opens the anonymous evaluator body dialog with the bodies passed as JSON text, clicks OK, and
 * checks what the save accepts, refuses or asks about. saveAfter builds the rows, plays any extra
 * steps before OK, and adds a confirm step when an answer is given; save does the same with no
 * extra steps.
 */
package kd.sihc.soeem.formplugin.web.task.setevaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class SetAnonEvaluatorBodyPluginTest {
    private static final String BODY = "soeem_setevaluatorsubject";

    /** The dialog opened from a page without accounts on the bodies given (name, weight, participants), then saved. */
    private static JSONObject save(String answer, Object... bodies) {
        return saveAfter("", answer, bodies);
    }

    /** As save, with the steps given played before the save. */
    private static JSONObject saveAfter(String before, String answer, Object... bodies) {
        StringBuilder rows = new StringBuilder();
        // bodies are read as triples of name, weight and participant count. Their length must be a
        // multiple of three, or bodies[i + 2] runs past the end.
        for (int i = 0; i < bodies.length; i += 3) {
            // The Java escapes leave a backslash-quote in the scenario text, which keeps the
            // quotes inside the double-quoted setevaluatorbody value, so the parameter arrives as
            // JSON array text.
            rows.append(i == 0 ? "" : ",").append(String.format("{\\\"evalbodynameanon\\\": \\\"%s\\\", \\\"evalbodyweightanon\\\": %s,"
                    + " \\\"participantnumber\\\": %s}", bodies[i], bodies[i + 1], bodies[i + 2]));
        }
        // A null answer adds no confirm step. The parent page's model supplies anonmode and
        // evalmainbody.
        return Scenarios.play("{'open': {'form': '" + BODY + "', 'callBackId': 'setevaluatorbody',"
                + " 'params': {'anonmode': '20', 'setevaluatorbody': \"[" + rows + "]\"},"
                + " 'parent': {'form': 'soeem_setanonyevaluator', 'model': {'anonmode': '20', 'evalmainbody': '10'}}},"
                + " 'steps': [" + before + "{'do': 'click', 'key': 'btnok'}" + (answer == null ? "" : ", {'do': 'confirm', 'result': '" + answer + "'}")
                + "]}", BODY);
    }

    @Test
    void saveReturnsTheBodiesWhenTheyPassTheChecks() {
        // Weights 50 + 50 make 100 and participants 300 + 200 make 500, both within bounds, so no
        // prompt appears.
        JSONObject view = save(null, "A", 50, 300, "B", 50, 200);
        assertEquals("", Scenarios.messages(view));
        assertEquals(false, view.getJSONObject("controls").getJSONObject("tipflexpanelap").get("visible"));
        assertEquals("B", view.getJSONArray("returnData").getJSONObject(1).get("evalbodynameanon"));
        assertTrue(view.getBooleanValue("closed"));
    }

    @Test
    void saveRefusesBodiesOverTheLimitsAndKeepsTheDialogOpen() {
        Object[] nine = new Object[27];
        for (int i = 0; i < 9; i++) {
            nine[i * 3] = "B" + i;
            nine[i * 3 + 1] = 10;
            nine[i * 3 + 2] = 1;
        }
        String[] expected = {"最多可设置8个评价主体。\n", "“评价主体名称”值“A”已存在，请输入其他值。\n",
            "“评价主体名称”值“A”已存在，请输入其他值。\r\n“评价主体名称”值“B”已存在，请输入其他值。", "参与人数之和应小于等于500。\n",
            "请添加评价主体。\n"};
        // Cases in order: nine bodies of weight 10, one over eight; a duplicated name; two
        // duplicated names; participants 300 + 201 = 501, over 500; no bodies at all.
        JSONObject[] views = {save(null, nine), save(null, "A", 50, 1, "A", 50, 1),
            save(null, "A", 25, 1, "A", 25, 1, "B", 25, 1, "B", 25, 1), save(null, "A", 50, 300, "B", 50, 201), save(null)};
        for (int i = 0; i < views.length; i++) {
            // Case 2 is read from the first message's detail, where both duplicates are joined by
            // CRLF.
            String shown = i == 2 ? views[i].getJSONArray("messages").getJSONObject(0).getString("detail") : Scenarios.messages(views[i]);
            assertEquals(expected[i], shown);
            assertFalse(views[i].containsKey("returnData"));
            assertFalse(views[i].getBooleanValue("closed"));
        }
    }

    @Test
    void weightsOtherThanAHundredNeedAYes() {
        // 60 + 30 = 90 triggers the prompt. Cancel keeps the dialog open, and Yes returns both
        // bodies.
        JSONObject view = save("Cancel", "A", 60, 1, "B", 30, 1);
        assertEquals("当前权重之和为“90%”，不等于100%，将按此权重计算测评结果，确定继续？\n", Scenarios.messages(view));
        assertFalse(view.getBooleanValue("closed"));
        view = save("Yes", "A", 60, 1, "B", 30, 1);
        assertEquals(2, view.getJSONArray("returnData").size());
        assertTrue(view.getBooleanValue("closed"));
    }

    @Test
    void aBodyAddedWithoutWeightCountsAsZero() {
        // Row 1 is added with a name and a participant count but no weight. The sum therefore
        // stays 60, and the returned weight is a zero BigDecimal rather than null.
        JSONObject view = saveAfter("{'do': 'itemClick', 'key': 'toolbarap', 'item': 'newentry'},"
                + "{'do': 'setValue', 'field': 'evalbodynameanon', 'value': 'B', 'row': 1},"
                + "{'do': 'setValue', 'field': 'participantnumber', 'value': 1, 'row': 1},", "Yes", "A", 60, 1);
        assertEquals("当前权重之和为“60%”，不等于100%，将按此权重计算测评结果，确定继续？\n", Scenarios.messages(view));
        assertEquals(0, view.getJSONArray("returnData").getJSONObject(1).getBigDecimal("evalbodyweightanon").signum());
    }
}
