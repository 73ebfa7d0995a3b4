// Stand-in for the editor of a combo field: the items it offers show in the view's control state.
package kd.bos.form.field;

import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void setComboItems(List<ComboItem> items) {
        view.controlState(key).put("comboItems", items);
    }
}
