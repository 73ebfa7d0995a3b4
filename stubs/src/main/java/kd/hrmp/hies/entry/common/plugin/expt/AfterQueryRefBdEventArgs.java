// Stand-in for the event after the base data shown in an entry export was looked up (no export plugin here reads it).
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.EventObject;

public class AfterQueryRefBdEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterQueryRefBdEventArgs(Object source) {
        super(source);
    }
}
