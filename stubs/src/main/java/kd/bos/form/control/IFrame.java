// Stand-in for an embedded page: its address shows in the view's control state.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.mvc.form.FormView;

public class IFrame extends Control {
    public IFrame(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void setSrc(String src) {
        view.controlState(key).put("src", src);
    }
}
