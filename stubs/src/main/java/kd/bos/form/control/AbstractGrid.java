// Stand-in for the base of entry grids: its entry, the listeners of its row clicks, and row selection.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.EntryData;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.form.FormView;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public AbstractGrid(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    /** The entry the grid shows: the definition's "entry", else the grid's own key. */
    public String getEntryKey() {
        Object entry = definition.get("entry");
        return entry == null ? key : entry.toString();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public List<RowClickEventListener> rowClickListeners() {
        return rowClickListeners;
    }

    /** The rows of the grid's entry. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(getEntryKey()).toArray(new DynamicObject[0]));
    }

    /** Selects the rows and focuses the first. */
    public void selectRows(int... rows) {
        view.select(key, rows);
    }
}
