// Stand-in for the platform's list view: a view whose form shows a list (a BillList control).
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormDefinition;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public ListView(FormDefinition definition, FormShowParameter parameter, FormView parent) {
        super(definition, parameter, parent);
    }

    private BillList list() {
        return getControl(definition().listKey());
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
