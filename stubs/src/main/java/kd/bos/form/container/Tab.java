// Stand-in for a tab: the active page shows in the view's control state; selecting a page fires tabSelected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    /** Shows the page; when another page was active, the listeners hear tabSelected (the client shows it). */
    public void activeTab(String page) {
        boolean changed = !page.equals(getCurrentTab());
        show(page);
        if (changed) {
            fire(page);
        }
    }

    /** Shows the page, and the listeners hear tabSelected (as when the user picks it). */
    public void selectTab(String page) {
        show(page);
        fire(page);
    }

    private void show(String page) {
        currentTab = page;
        view.controlState(key).put("activeTab", page);
    }

    private void fire(String page) {
        TabSelectEvent event = new TabSelectEvent(this, page);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(event);
        }
    }

    /** The active page: the last one shown, else the definition's "page". */
    public String getCurrentTab() {
        return currentTab != null ? currentTab : (String) definition.get("page");
    }
}
