// Stand-in for the platform's field tip: a message shown at a field until its delete rule removes it.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

public class FieldTip {
    private String fieldKey;
    private String tip;
    private DeleteRule deleteRule;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }
}
