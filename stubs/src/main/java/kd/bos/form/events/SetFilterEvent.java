// Stand-in for the event in which the list plugins set the filters and the order of a list's rows.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy) {
        super(source);
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    /** The filters the rows must pass; a plugin adds its own. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
