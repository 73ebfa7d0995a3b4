// Stand-in for a field of a print data row: one value the print plugin may read and replace.
package kd.bos.print.core.data.field;

public class Field {
    private Object value;

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
