/*
 * The step list of the evaluation task wizard. Each node pairs a tab page of the guide tab with the
 * index and title controls that draw it and with the function that prepares the page when it is
 * activated; a page whose function returns false is not shown. Node styles mark the finished, the
 * current and the waiting steps. In view status a click on a node's index or title jumps to it.
 */
package kd.sihc.soeem.formplugin.web.task.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.tuple.Pair;

public class EvalTaskGuide {

    private final String tabKey;

    private final List<GuideNode> nodes = new ArrayList<>(5);

    public EvalTaskGuide(String tabKey) {
        this.tabKey = tabKey;
    }

    public void clear() {
        nodes.clear();
    }

    public void addGuideNode(String tabPageKey, String indexKey, String titleKey, Function<IFormView, Boolean> activeFun) {
        nodes.add(new GuideNode(tabPageKey, indexKey, titleKey, activeFun));
    }

    private int indexOf(String tabPageKey) {
        for (int index = 0; index < nodes.size(); index++) {
            if (nodes.get(index).tabPageKey.equals(tabPageKey)) {
                return index;
            }
        }
        return -1;
    }

    public boolean haveNextTabByTabKey(String tabPageKey) {
        int index = indexOf(tabPageKey);
        return index >= 0 && index < nodes.size() - 1;
    }

    public boolean havePrevNodeByTabKey(String tabPageKey) {
        return indexOf(tabPageKey) > 0;
    }

    public String getNextTabByTabKey(String tabPageKey) {
        return haveNextTabByTabKey(tabPageKey) ? nodes.get(indexOf(tabPageKey) + 1).tabPageKey : tabPageKey;
    }

    public String getPrevNodeByTabKey(String tabPageKey) {
        return havePrevNodeByTabKey(tabPageKey) ? nodes.get(indexOf(tabPageKey) - 1).tabPageKey : tabPageKey;
    }

    /**
     * Runs the node's function and, when it agrees, shows its tab page.
     */
    public boolean activityTab(IFormView view, String tabPageKey) {
        int index = indexOf(tabPageKey);
        if (index < 0 || !Boolean.TRUE.equals(nodes.get(index).activeFun.apply(view))) {
            return false;
        }
        Tab tab = view.getControl(tabKey);
        tab.activeTab(tabPageKey);
        return true;
    }

    /**
     * Steps before the current one are finished, later ones wait; in view status all are finished.
     */
    public void initGuideNodeStyle(IFormView view, String focusTabKey, OperationStatus status) {
        int focus = indexOf(focusTabKey);
        for (int index = 0; index < nodes.size(); index++) {
            setNodeStyle(view, nodes.get(index), index == focus ? "process" : status == OperationStatus.VIEW || index < focus ? "finish" : "wait");
        }
    }

    public void setGuideNodeStyle(IFormView view, String oldTabKey, String newTabKey, OperationStatus status) {
        int oldIndex = indexOf(oldTabKey);
        int newIndex = indexOf(newTabKey);
        if (oldIndex >= 0 && oldIndex != newIndex) {
            setNodeStyle(view, nodes.get(oldIndex), status == OperationStatus.VIEW || oldIndex < newIndex ? "finish" : "wait");
        }
        if (newIndex >= 0) {
            setNodeStyle(view, nodes.get(newIndex), "process");
        }
    }

    private void setNodeStyle(IFormView view, GuideNode node, String style) {
        view.updateControlMetadata(node.indexKey, Map.of("status", style));
        view.updateControlMetadata(node.titleKey, Map.of("status", style));
    }

    public void registerNodeClickListener(AbstractFormPlugin plugin) {
        for (GuideNode node : nodes) {
            plugin.addClickListeners(node.indexKey, node.titleKey);
        }
    }

    /**
     * A click on a node in view status activates its tab; the result tells whether the tab changed
     * and which tab is shown then.
     */
    public Pair<Boolean, String> invokeNodeClick(IFormView view, String key) {
        Tab tab = view.getControl(tabKey);
        String current = tab.getCurrentTab();
        if (view.getFormShowParameter().getStatus() != OperationStatus.VIEW) {
            return Pair.of(Boolean.FALSE, current);
        }
        for (GuideNode node : nodes) {
            if ((node.indexKey.equals(key) || node.titleKey.equals(key)) && !node.tabPageKey.equals(current)
                    && activityTab(view, node.tabPageKey)) {
                setGuideNodeStyle(view, current, node.tabPageKey, OperationStatus.VIEW);
                return Pair.of(Boolean.TRUE, node.tabPageKey);
            }
        }
        return Pair.of(Boolean.FALSE, current);
    }

    private static class GuideNode {
        private final String tabPageKey;
        private final String indexKey;
        private final String titleKey;
        private final Function<IFormView, Boolean> activeFun;

        GuideNode(String tabPageKey, String indexKey, String titleKey, Function<IFormView, Boolean> activeFun) {
            this.tabPageKey = tabPageKey;
            this.indexKey = indexKey;
            this.titleKey = titleKey;
            this.activeFun = activeFun;
        }
    }
}
