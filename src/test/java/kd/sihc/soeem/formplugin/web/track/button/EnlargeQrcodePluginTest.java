/*
 * Checks that the enlarge-QR-code form puts the qrcodeurl parameter it is opened with onto its
 * code control's url.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class EnlargeQrcodePluginTest {
    @Test
    void qrcodeUrlIsSetOnTheCode() {
        // With no steps, the url comes from opening the form alone.
        JSONObject view = Scenarios.play("{'open': {'form': 'soeem_enlargeqrcode', "
                + "'params': {'qrcodeurl': 'http://localhost/eval?t=1'}}}", "soeem_enlargeqrcode");
        assertEquals("http://localhost/eval?t=1",
                view.getJSONObject("controls").getJSONObject("enlargeqrcode").getString("url"));
    }
}
