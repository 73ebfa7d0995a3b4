// Stand-in for the platform's tree node: its parent, id and text.
package kd.bos.entity.tree;

import java.io.Serializable;

/**
 * Holds a node's parent id, id and text; isOpened starts false.
 */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
