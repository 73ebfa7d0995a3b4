// Stand-in for the event after a button's tips popped up.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AfterShowTipsEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterShowTipsEvent(Object source) {
        super(source);
    }
}
