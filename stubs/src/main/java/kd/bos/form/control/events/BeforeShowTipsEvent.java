// Stand-in for the event before a button's tips pop up; a listener may cancel them.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeShowTipsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeShowTipsEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
