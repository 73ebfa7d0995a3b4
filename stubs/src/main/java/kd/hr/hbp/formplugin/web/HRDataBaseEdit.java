// Stand-in for the HR base layer's plugin base of base data edit forms.
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseEdit extends HRDynamicFormBasePlugin {
    protected Object getModelVal(String field) {
        return getModel().getValue(field);
    }

    /** The model's value of the field as text, or null. */
    protected String getModelValStr(String field) {
        Object value = getModel().getValue(field);
        return value == null ? null : value.toString();
    }
}
