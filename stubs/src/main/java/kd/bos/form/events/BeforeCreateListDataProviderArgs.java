// Stand-in for the event before a list gets the provider of its rows; a plugin may hand in its own.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private transient ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source, ListDataProvider listDataProvider) {
        super(source);
        this.listDataProvider = listDataProvider;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
