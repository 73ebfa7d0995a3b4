// Stand-in for the provider of a list's rows: a page of the store rows of the list's entity that pass its
// filters, in its order.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ListDataProvider {
    private String entity;
    private QFilter[] filters;
    private String orderBy;

    /** What the list view asks for before it takes the rows. */
    void setQuery(String entity, QFilter[] filters, String orderBy) {
        this.entity = entity;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** The rows from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] rows = new HRBaseServiceHelper(entity).query(filters, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < rows.length && i - start < limit; i++) {
            page.add(rows[i]);
        }
        return page;
    }
}
