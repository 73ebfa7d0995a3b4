// Stand-in for a column of a list that shows a field, with its caption.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
