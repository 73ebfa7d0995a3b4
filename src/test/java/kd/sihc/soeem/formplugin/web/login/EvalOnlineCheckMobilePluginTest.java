/*
 * Checks that the mobile online evaluation form, opened in imitation mode, stays open only when
 * the user has the needed permission and the task exists. open() seeds user 1001 with the given
 * denied entries and two tasks, then opens the form with imitate '1'.
 */
package kd.sihc.soeem.formplugin.web.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EvalOnlineCheckMobilePluginTest {
    private static JSONObject open(String deny, String taskId) {
        return Scenarios.play("{'user': {'id': 1001, 'deny': [" + deny + "]},"
                + "'data': {'bes_evaltask': [{'id': 3000000001, 'org': 100}, {'id': 3000000002, 'org': 200}]},"
                + "'open': {'form': 'soeem_evalonlinepc_mobile', 'params': {'taskId': '" + taskId + "', 'imitate': '1'}}}",
                "soeem_evalonlinepc_mobile");
    }

    @Test
    void imitationOpensOnlyOnAPermittedTask() {
        // Task 3000000009 is not in the seeded data, so the form closes even with no denials.
        assertFalse(open("", "3000000002").getBooleanValue("closed"));
        JSONObject denied = open("'soeem_evaltask/47150e89000000ac'", "3000000002");
        assertTrue(denied.getBooleanValue("closed"));
        assertEquals("抱歉，您没有权限进行“模拟体验”。\n", Scenarios.messages(denied));
        assertTrue(open("", "3000000009").getBooleanValue("closed"));
    }
}
