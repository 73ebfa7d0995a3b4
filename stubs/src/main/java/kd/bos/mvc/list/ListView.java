// Stand-in for the platform's list view: a view whose form shows a list (a BillList control). When it opens, the
// list plugins set up its filter panel (default values filter the rows). Each time it loads, they set up its
// columns and the provider of its rows; its rows are the store rows of the list's entity that pass the opener's
// filters, the default filter values and those the list plugins set in setFilter, in their order; the plugins then
// package each cell of the columns for display. Refresh loads them again; an export hands the rows to the
// plugins' export events.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DecimalPrecision;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDefinition;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class ListView extends FormView implements IListView {
    private List<DynamicObject> rows;
    /** The cells of each row as the user sees them, by column. */
    private final List<Map<String, Object>> shownRows = new ArrayList<>();
    /** The filters of the filter panel's default values. */
    private final List<QFilter> defaultFilters = new ArrayList<>();
    /** The columns as the plugins left them at the last load; before, those of the definition. */
    private List<IListColumn> columns;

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

    /** The open cycle, then the plugins set up the filter panel, then the list loads its rows. */
    @Override
    public void start() {
        super.start();
        if (!isClosed()) {
            initFilters();
            load();
        }
    }

    @SuppressWarnings("unchecked")
    private void initFilters() {
        BillList list = list();
        Object filterFields = list.definition().get("filters");
        FilterContainerInitArgs filterInit = new FilterContainerInitArgs(list,
                filterFields instanceof List ? (List<String>) filterFields : List.of());
        listPlugins().forEach(p -> p.filterContainerInit(filterInit));
        for (FilterContainerInitArgs.CommonFilterColumn column : filterInit.getCommonFilterColumns()) {
            if (column.getDefaultValues().length > 0) {
                defaultFilters.add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
            }
        }
    }

    /** The columns of the definition, as the plugins change them. */
    private void createColumns(BillList list) {
        columns = null;
        List<IListColumn> designed = columns();
        ListColumnGroup group = new ListColumnGroup(list.getKey());
        group.getItems().addAll(designed);
        columns = new ArrayList<>(designed);
        BeforeCreateListColumnsArgs createColumns = new BeforeCreateListColumnsArgs(list, columns, new ArrayList<>(List.of(group)));
        listPlugins().forEach(p -> p.beforeCreateListColumns(createColumns));
        if (!columns.equals(designed)) {
            Map<String, Object> captions = new LinkedHashMap<>();
            columns.forEach(c -> captions.put(c.getListFieldKey(), c instanceof ListColumn && ((ListColumn) c).getCaption() != null
                    ? ((ListColumn) c).getCaption().getLocaleValue() : null));
            controlState(list.getKey()).put("columns", captions);
        }
    }

    /** The columns: as set up, else those of the definition (default id). */
    private List<IListColumn> columns() {
        if (columns != null) {
            return columns;
        }
        Object fields = list().definition().get("columns");
        List<IListColumn> designed = new ArrayList<>();
        for (Object field : fields instanceof List ? (List<?>) fields : List.of("id")) {
            ListColumn column = new ListColumn();
            column.setListFieldKey((String) field);
            designed.add(column);
        }
        return designed;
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
        filters.addAll(defaultFilters);
        SetFilterEvent setFilter = new SetFilterEvent(list, filters, orderBy);
        listPlugins().forEach(p -> p.setFilter(setFilter));
        createColumns(list);
        BeforeCreateListDataProviderArgs createProvider = new BeforeCreateListDataProviderArgs(list, new ListDataProvider());
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(createProvider));
        ListDataProvider provider = createProvider.getListDataProvider();
        provider.setQuery((String) list.definition().get("entity"), filters.toArray(new QFilter[0]), setFilter.getOrderBy());
        rows = new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows);
        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(list, page);
        listPlugins().forEach(p -> p.beforePackageData(beforePackage));
        shownRows.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (IListColumn column : columns()) {
                String field = column.getListFieldKey();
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
        if ("export_from_list_hr".equals(operateKey) && result.isSuccess()) {
            export();
        }
        return result;
    }

    /**
     * The export of the rows: the export plugins hear the confirmation (with the page id) and then the rows to
     * write (a decimal cell as a DecimalPrecision of its scale); the rows written show under "export".
     */
    private void export() {
        List<HRExportPlugin> exporters = new ArrayList<>();
        plugins().stream().filter(HRExportPlugin.class::isInstance).forEach(p -> exporters.add((HRExportPlugin) p));
        BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs(getPageId());
        exporters.forEach(p -> p.beforeShowConfirmMessage(confirm));
        List<KeyValue> captions = new ArrayList<>();
        for (IListColumn column : columns()) {
            captions.add(new KeyValue(column.getListFieldKey(), column.getListFieldKey(), null, captions.size()));
        }
        List<List<Object>> data = new ArrayList<>();
        for (DynamicObject row : rows()) {
            List<Object> cells = new ArrayList<>();
            for (KeyValue caption : captions) {
                Object value = row.get(caption.key);
                cells.add(value instanceof BigDecimal ? new DecimalPrecision((BigDecimal) value, ((BigDecimal) value).scale()) : value);
            }
            data.add(cells);
        }
        BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(captions, data, confirm.getExtParams());
        exporters.forEach(p -> p.beforeWriteData(write));
        data.forEach(cells -> cells.replaceAll(cell -> cell instanceof DecimalPrecision ? cell.toString() : cell));
        controlState(list().getKey()).put("export", data);
    }

    /** The id of the row the user clicked or selected first, or null. */
    public Object getFocusRowPkId() {
        int[] selected = selection(list().getKey());
        return selected.length == 0 ? null : rows().get(selected[0]).getPkValue();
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
