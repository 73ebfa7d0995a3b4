// Stand-in for the event before a form opens: a plugin may cancel the open, with a message.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient FormShowParameter parameter;
    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
