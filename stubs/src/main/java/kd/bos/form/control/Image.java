// Stand-in for an image control: its url shows in the view's control state.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.mvc.form.FormView;

public class Image extends Control {
    public Image(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void setUrl(String url) {
        view.controlState(key).put("url", url);
    }
}
