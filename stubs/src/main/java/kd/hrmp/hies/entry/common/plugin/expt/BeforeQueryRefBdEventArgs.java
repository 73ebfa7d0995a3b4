// Stand-in for the event before the base data shown in an entry export is looked up (no export plugin here reads it).
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.EventObject;

public class BeforeQueryRefBdEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeQueryRefBdEventArgs(Object source) {
        super(source);
    }
}
