// Stand-in for the platform's list view: the rows the user selected in its list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    /** The focused selected row, or null. */
    ListSelectedRow getCurrentSelectedRowInfo();
}
