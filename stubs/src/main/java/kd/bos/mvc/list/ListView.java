// Stand-in for the platform's list view: a view whose form shows a list (a BillList control). Its rows are the
// store rows of the list's entity that pass the opener's filters and those the list plugins set in setFilter, in
// their order; the plugins then package each cell of the list's columns for display. Refresh loads them again.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDefinition;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ListView extends FormView implements IListView {
    private List<DynamicObject> rows;
    /** The cells of each row as the user sees them, by column. */
    private final List<Map<String, Object>> shownRows = new ArrayList<>();

    public ListView(FormDefinition definition, FormShowParameter parameter, FormView parent) {
        super(definition, parameter, parent);
    }

    private BillList list() {
        return getControl(definition().listKey());
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (IFormPlugin plugin : plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) plugin);
            }
        }
        return listPlugins;
    }

    /** The open cycle, then the list loads its rows. */
    @Override
    public void start() {
        super.start();
        if (!isClosed()) {
            load();
        }
    }

    private void load() {
        BillList list = list();
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        if (getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter opener = ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
            filters.addAll(opener.getQFilters());
            orderBy = opener.getOrderBy();
        }
        SetFilterEvent setFilter = new SetFilterEvent(list, filters, orderBy);
        listPlugins().forEach(p -> p.setFilter(setFilter));
        rows = Arrays.asList(new HRBaseServiceHelper((String) list.definition().get("entity"))
                .query(filters.toArray(new QFilter[0]), setFilter.getOrderBy()));
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows);
        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(list, page);
        listPlugins().forEach(p -> p.beforePackageData(beforePackage));
        Object columns = list.definition().get("columns");
        shownRows.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (Object column : columns instanceof List ? (List<?>) columns : List.of("id")) {
                String field = (String) column;
                PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(field) {
                }, row, row.get(field));
                listPlugins().forEach(p -> p.packageData(cell));
                shown.put(field, cell.getFormatValue());
            }
            shownRows.add(shown);
        }
    }

    /** The rows the list shows. */
    public List<DynamicObject> rows() {
        if (rows == null) {
            load();
        }
        return rows;
    }

    public List<Map<String, Object>> shownRows() {
        return shownRows;
    }

    /** The operation cycle; a refresh that goes through loads the rows again. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = super.invokeOperation(operateKey, option);
        if ("refresh".equals(operateKey) && result.isSuccess()) {
            load();
        }
        return result;
    }

    /**
     * The list's own handling of a link: the row's bill (the list's billForm, with the show parameter its
     * definition names) opens for viewing in a new tab.
     */
    public void showBill(int row) {
        Object billForm = list().definition().get("billForm");
        if (billForm == null) {
            return;
        }
        FormShowParameter bill = FormDefinition.load((String) billForm).newShowParameter();
        bill.setFormId((String) billForm);
        bill.setPkId(rows().get(row).getPkValue());
        bill.setStatus(OperationStatus.VIEW);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(bill);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
