// Stand-in for the grid of an entry: the rows the user selected, hyperlink listeners and row properties.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public EntryGrid(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public int[] getSelectRows() {
        return view.selection(key).clone();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public List<HyperLinkClickListener> hyperLinkListeners() {
        return hyperLinkListeners;
    }

    /** Client properties of one row, shown in the control state by row. */
    @SuppressWarnings("unchecked")
    public void setCustomProperties(String entry, int row, Map<String, Object> properties) {
        Map<Object, Object> rows = (Map<Object, Object>) view.controlState(entry)
                .computeIfAbsent("customProperties", k -> new LinkedHashMap<>());
        rows.put(row, properties);
    }
}
