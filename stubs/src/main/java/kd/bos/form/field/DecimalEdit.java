// Stand-in for the editor of a decimal field.
package kd.bos.form.field;

import java.util.Map;

import kd.bos.mvc.form.FormView;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }
}
