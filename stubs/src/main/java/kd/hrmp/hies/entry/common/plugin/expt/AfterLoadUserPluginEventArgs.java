// Stand-in for the event after the plugins of an entry export are loaded (no export plugin here reads it).
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.EventObject;

public class AfterLoadUserPluginEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterLoadUserPluginEventArgs(Object source) {
        super(source);
    }
}
