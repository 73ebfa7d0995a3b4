// Stand-in for the event before a list builds its columns: the columns in order, and their groups; a plugin
// may remove columns or add its own.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<IListColumn> listColumns;
    private final transient List<IListColumn> listGroupColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns, List<IListColumn> listGroupColumns) {
        super(source);
        this.listColumns = listColumns;
        this.listGroupColumns = listGroupColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<IListColumn> getListGroupColumns() {
        return listGroupColumns;
    }
}
