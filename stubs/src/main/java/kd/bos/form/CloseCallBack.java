// Stand-in for the platform's close callback: which plugin of the opener hears the child's close, and its action id.
package kd.bos.form;

public class CloseCallBack {
    /** The plugin instance, a plugin class name, or null for every plugin of the opener. */
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
