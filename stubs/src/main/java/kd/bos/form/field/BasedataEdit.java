// Stand-in for the editor of a basedata field: the listeners that hear before its picker (F7) opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> f7Listeners() {
        return f7Listeners;
    }
}
