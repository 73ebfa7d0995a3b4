// Stand-in for an entry field of a print data row: its rows, which the print plugin may remove.
package kd.bos.print.core.data.field;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {
    public CollectionField(List<DataRowSet> rows) {
        super(rows);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<DataRowSet> getValue() {
        return (List<DataRowSet>) super.getValue();
    }

    public int size() {
        return getValue().size();
    }
}
