// Stand-in for the event after the context of an entry export is set up (no export plugin here reads it).
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.EventObject;

public class AfterInitContextArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterInitContextArgs(Object source) {
        super(source);
    }
}
