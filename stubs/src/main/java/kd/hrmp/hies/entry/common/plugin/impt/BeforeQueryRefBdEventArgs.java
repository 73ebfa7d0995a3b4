// Stand-in for the event before the base data named in a column of an entry import is looked up: the column
// and the filters of the lookup, which a plugin may narrow.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldId;
    private transient QFilter[] filters;

    public BeforeQueryRefBdEventArgs(IFormView view, String fieldId, QFilter[] filters) {
        super(view);
        this.fieldId = fieldId;
        this.filters = filters;
    }

    public IFormView getFormView() {
        return (IFormView) getSource();
    }

    public String getFieldId() {
        return fieldId;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
