// Stand-in for the platform's list plugin base.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** Hears the filter panel being set up; may give its columns default values. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** Hears the columns before the list builds them; may remove or add columns. */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** Hears the provider of the rows before the list takes it; may hand in its own. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** Adds filters to the list's rows or sets their order, each time the list loads them. */
    public void setFilter(SetFilterEvent e) {
    }

    /** Hears the rows of the page before their cells are packaged. */
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    /** Hears each cell as it is packaged; may set the value shown. */
    public void packageData(PackageDataEvent e) {
    }

    /** Hears a click on a hyperlink cell of the list. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
