// Stand-in for a group of list columns: its key and the columns under it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class ListColumnGroup implements IListColumn {
    private final String key;
    private final List<IListColumn> items = new ArrayList<>();

    public ListColumnGroup(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<IListColumn> getItems() {
        return items;
    }

    @Override
    public String getListFieldKey() {
        return null;
    }
}
