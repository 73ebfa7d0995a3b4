// Stand-in for a label: its text shows in the view's control state.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.mvc.form.FormView;

public class Label extends Control {
    public Label(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public Label() {
    }

    public void setText(String text) {
        view.controlState(key).put("text", text);
    }
}
