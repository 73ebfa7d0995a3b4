// Stand-in for the event in which the list plugins set up the list's filter panel: its common filter columns,
// whose default values filter the rows when the list first loads.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<CommonFilterColumn> commonFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(Object source, List<String> fieldNames) {
        super(source);
        fieldNames.forEach(name -> commonFilterColumns.add(new CommonFilterColumn(name)));
    }

    public List<CommonFilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** A filter column of the panel: its field and the values it starts with (none: no filter). */
    public static class CommonFilterColumn {
        private final String fieldName;
        private Object[] defaultValues = new Object[0];

        CommonFilterColumn(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public Object[] getDefaultValues() {
            return defaultValues;
        }

        public void setDefaultValues(Object[] defaultValues) {
            this.defaultValues = defaultValues;
        }
    }
}
