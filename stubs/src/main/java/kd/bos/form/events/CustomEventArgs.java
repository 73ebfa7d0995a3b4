// Stand-in for a custom event the client sends to a form.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public CustomEventArgs(Object source) {
        super(source);
    }
}
