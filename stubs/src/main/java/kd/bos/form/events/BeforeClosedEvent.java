// Stand-in for the event before a view closes; a plugin may cancel the close.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Whether the close asks about unsaved changes; the stand-in never asks. */
    public void setCheckDataChange(boolean checkDataChange) {
    }
}
