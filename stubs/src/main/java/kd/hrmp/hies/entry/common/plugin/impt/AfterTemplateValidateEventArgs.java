// Stand-in for the event after the sheet of an entry import is checked against its template: the column keys
// the sheet holds, and the error that refuses it.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.Collection;
import java.util.EventObject;

import kd.bos.form.IFormView;

public class AfterTemplateValidateEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Collection<String> entryFields;
    private String errorMsg;

    public AfterTemplateValidateEventArgs(IFormView view, Collection<String> entryFields) {
        super(view);
        this.entryFields = entryFields;
    }

    public IFormView getFormView() {
        return (IFormView) getSource();
    }

    public Collection<String> getEntryFields() {
        return entryFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
