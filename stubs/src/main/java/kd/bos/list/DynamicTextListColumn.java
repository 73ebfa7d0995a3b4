// Stand-in for a text column a plugin adds to a list at run time: its key is the field the cells are packaged
// under; its group and alignment are layout only.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
    public void setKey(String key) {
        setListFieldKey(key);
    }

    public void setParent(ListColumnGroup parent) {
    }

    public void setParentViewKey(String parentViewKey) {
    }

    public void setTextAlign(String textAlign) {
    }
}
