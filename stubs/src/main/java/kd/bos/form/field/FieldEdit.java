// Stand-in for the editor of a field: its must-input state shows in the view's control state.
package kd.bos.form.field;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void setMustInput(boolean mustInput) {
        view.controlState(key).put("mustInput", mustInput);
    }
}
