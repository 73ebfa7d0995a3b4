// Stand-in for a list box: its items and the active one show in the view's control state; the runner's
// listbox step fires listboxClick to its listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ListboxItem;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.mvc.form.FormView;

public class Listbox extends Control {
    private final List<ListboxClickListener> listboxClickListeners = new ArrayList<>();

    public Listbox(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void addListboxClickListener(ListboxClickListener listener) {
        if (!listboxClickListeners.contains(listener)) {
            listboxClickListeners.add(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public void addItems(List<ListboxItem> items) {
        List<Object> shown = (List<Object>) view.controlState(key).computeIfAbsent("items", k -> new ArrayList<>());
        items.forEach(item -> shown.add(item.getId() + " " + item.getName()));
    }

    public void activeItem(String itemId) {
        view.controlState(key).put("activeItem", itemId);
    }

    /** Marks the item clicked on the client. */
    public void listboxClick(String itemId) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "listboxClick", itemId);
    }

    /** The user clicks the item: it becomes the active one and the listeners hear it. */
    public void click(String itemId) {
        activeItem(itemId);
        ListboxEvent event = new ListboxEvent(this, itemId);
        for (ListboxClickListener listener : new ArrayList<>(listboxClickListeners)) {
            listener.listboxClick(event);
        }
    }
}
