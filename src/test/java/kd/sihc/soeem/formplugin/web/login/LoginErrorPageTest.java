/*
 * Runs once for the PC and once for the mobile login error page, and checks that the errorMsg
 * parameter each is opened with shows in label labelap.
 */
package kd.sihc.soeem.formplugin.web.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class LoginErrorPageTest {
    @ParameterizedTest
    @ValueSource(strings = {"soeem_loginerrorpage_pc", "soeem_loginerrorpage_m"})
    void errorMsgShowsInLabel(String form) {
        JSONObject view = Scenarios.play("{'open': {'form': '" + form + "', 'params': {'errorMsg': '链接已失效'}}}", form);
        assertEquals("链接已失效", view.getJSONObject("controls").getJSONObject("labelap").getString("text"));
    }
}
