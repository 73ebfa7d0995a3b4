// Stand-in for a tree control: its nodes, the focused node and the root's visibility show in the view's
// control state; the user clicks a node (runner step treeNode) and its listeners hear it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> nodes = new ArrayList<>();

    public TreeView(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        view.controlState(key).put("nodes", nodes);
    }

    public void addNodes(List<TreeNode> treeNodes) {
        for (TreeNode node : treeNodes) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("parentId", node.getParentid());
            one.put("id", node.getId());
            one.put("text", node.getText());
            if (node.isOpened()) {
                one.put("opened", true);
            }
            nodes.add(one);
        }
        view.controlState(key).put("nodes", nodes);
    }

    public void setRootVisible(boolean visible) {
        view.controlState(key).put("rootVisible", visible);
    }

    public void focusNode(TreeNode node) {
        view.controlState(key).put("focus", node.getId());
    }

    /** The user clicks the node: the listeners hear it. */
    public void click(String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(event);
        }
    }
}
