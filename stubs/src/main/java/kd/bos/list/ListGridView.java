// Stand-in for the grid of a list: whether its rows show a check box shows in the view's control state.
package kd.bos.list;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class ListGridView extends Control {
    public ListGridView(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void setShowSelCheckbox(boolean showSelCheckbox) {
        view.controlState(key).put("showSelCheckbox", showSelCheckbox);
    }
}
