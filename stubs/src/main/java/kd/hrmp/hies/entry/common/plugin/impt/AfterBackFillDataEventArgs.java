// Stand-in for the event after the accepted rows of an entry import were filled into the form's entry.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class AfterBackFillDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterBackFillDataEventArgs(IFormView view) {
        super(view);
    }

    public IFormView getFormView() {
        return (IFormView) getSource();
    }
}
