// Stand-in for the grid of an entry: the rows the user selected.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    public EntryGrid(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public int[] getSelectRows() {
        return view.selection(key).clone();
    }
}
