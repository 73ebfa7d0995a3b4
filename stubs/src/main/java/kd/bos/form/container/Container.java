// Stand-in for a container of controls: its child controls, and the ones the plugin deletes.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public Container() {
    }

    public Container(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls by their metadata; each shows in the view's control state under its key. */
    public void addControls(List<Map<String, Object>> metas) {
        for (Map<String, Object> meta : metas) {
            view.controlState(String.valueOf(meta.get("key"))).put("metadata", meta);
        }
    }

    public void deleteControls(String... keys) {
        for (String one : keys) {
            items.removeIf(item -> one.equals(item.getKey()));
            view.controlState(one).put("deleted", true);
        }
    }
}
