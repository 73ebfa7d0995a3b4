// Stand-in for a list control: it shows the rows its list view loads, and the user selects some.
package kd.bos.list;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public BillList(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    /** The rows shown: those the list view loaded from the store rows of the entity the definition names. */
    public List<DynamicObject> rows() {
        return ((ListView) view).rows();
    }

    public ListSelectedRowCollection getSelectedRows() {
        List<DynamicObject> rows = rows();
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int row : view.selection(key)) {
            selected.add(new ListSelectedRow(rows.get(row).getPkValue()));
        }
        return selected;
    }

    public void selectAllRows() {
        int[] all = new int[rows().size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        view.select(key, all);
    }
}
