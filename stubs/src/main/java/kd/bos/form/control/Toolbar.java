// Stand-in for a toolbar: the listeners of its item clicks; an item may name the operation it runs.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> itemClickListeners() {
        return itemClickListeners;
    }
}
