// Stand-in for a QR code control: its url shows in the view's control state.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.mvc.form.FormView;

public class QRCode extends Control {
    public QRCode(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public QRCode() {
    }

    public void setUrl(String url) {
        view.controlState(key).put("url", url);
    }
}
