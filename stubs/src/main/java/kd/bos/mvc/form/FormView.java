// Stand-in for the platform's form view: it runs the plugins of its form through the open cycle,
// clicks, operations, confirms and child forms, and keeps what a user would see for the runner.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Session;

public class FormView implements IFormView {
    /** The status each of the platform's status operations saves the row in. */
    private static final Map<String, String> SAVED_STATUSES = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A");

    private final FormDefinition definition;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final FormModel model;
    private final PageCache pageCache = new PageCache();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    /** The controls built at run time, by key: what getControl hands the plugins' onGetControl. */
    private final Map<String, Control> runtimeControls = new HashMap<>();
    private final Map<String, int[]> selections = new HashMap<>();
    private final Map<String, Integer> focusRows = new HashMap<>();
    /** What the runner prints of this view. */
    private final Map<String, Map<String, Object>> controlState = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<Map<String, Object>> shownForms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    /** The entry imports and exports run on this view: what each wrote or read, for the runner. */
    private final List<Map<String, Object>> sheets = new ArrayList<>();
    private Object returnData;
    private boolean returned;
    private boolean closed;
    private OperationStatus status;
    /** While the view opens or binds its data again, a refresh of the whole view binds nothing more. */
    private boolean binding;
    /** Whether the stored row of pkId opens as a copy. */
    private boolean copy;

    public FormView(FormDefinition definition, FormShowParameter parameter, FormView parent) {
        this.definition = definition;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new FormModel(this, definition.type);
        this.status = parameter.getStatus();
        for (String pluginClass : definition.plugins) {
            plugins.add(newPlugin(pluginClass));
        }
    }

    private IFormPlugin newPlugin(String pluginClass) {
        try {
            IFormPlugin plugin = (IFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + pluginClass, e);
        }
    }

    /**
     * A new request of the client: as on the platform, the plugins are new instances (what they kept in
     * their fields is gone); the listeners the old ones registered on the controls are the new ones.
     */
    public void renewPlugins() {
        for (int i = 0; i < plugins.size(); i++) {
            IFormPlugin old = plugins.get(i);
            IFormPlugin fresh = newPlugin(old.getClass().getName());
            plugins.set(i, fresh);
            controls.values().forEach(control -> control.replaceListener(old, fresh));
        }
    }

    /** The plugin of this view of the same class as the given one (an instance of an earlier request). */
    public IFormPlugin currentPlugin(Object plugin) {
        return plugins.stream().filter(one -> one.getClass() == plugin.getClass()).findFirst().orElse(null);
    }

    /** The open cycle: listeners, new, loaded or copied data, then binding. */
    public void start() {
        binding = true;
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            message("cancel", preOpen.getCancelMessage(), null);
            closed = true;
            return;
        }
        status = parameter.getStatus();
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        for (Map<String, Object> meta : metas.getItems()) {
            controlState(String.valueOf(meta.getOrDefault("key", meta.get("id")))).put("metadata", meta);
        }
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(this, definition.type);
        plugins.forEach(p -> p.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            model.setEntityType(entityType.getNewEntityType());
        }
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        Object pkId = parameter.getPkId();
        if (pkId != null && definition.entity != null) {
            DynamicObject stored = MemoryStore.current().find(definition.entity, kd.bos.dataentity.entity.Values.toLong(pkId));
            if (stored == null) {
                throw new IllegalArgumentException("no " + definition.entity + " row with id " + pkId);
            }
            model.load(stored);
            if (copy) {
                model.getDataEntity().set("id", null);
                EventObject copied = new EventObject(model);
                plugins.forEach(p -> p.afterCopyData(copied));
            } else {
                plugins.forEach(p -> p.afterLoadData(e));
            }
        } else {
            BizDataEventArgs newData = new BizDataEventArgs(this);
            plugins.forEach(p -> p.createNewData(newData));
            if (newData.getDataEntity() != null) {
                model.load(newData.getDataEntity());
            }
            definition.defaults.forEach(model.getDataEntity()::set);
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        // Values the plugins copy into the model before binding fire no property-change events.
        model.beginInit();
        plugins.forEach(p -> p.beforeBindData(e));
        model.endInit();
        plugins.forEach(p -> p.afterBindData(e));
        binding = false;
    }

    /** Opens the stored row of pkId as a copy: without its id, afterCopyData instead of afterLoadData. */
    public void copy() {
        copy = true;
    }

    public List<IFormPlugin> plugins() {
        return plugins;
    }

    public FormDefinition definition() {
        return definition;
    }

    public boolean isClosed() {
        return closed;
    }

    public Map<String, Object> controlState(String key) {
        return controlState.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public int[] selection(String key) {
        return selections.getOrDefault(key, new int[0]);
    }

    public void select(String key, int[] rows) {
        selections.put(key, rows);
        if (rows.length > 0) {
            focusRows.put(key, rows[0]);
        }
    }

    int focusRow(String entry) {
        return focusRows.getOrDefault(entry, 0);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            Map<String, Object> def = definition.controls.get(key);
            String fieldType = fieldType(key);
            if (def == null && definition.type.entryType(key) != null) {
                def = Map.of("kind", "EntryGrid");
            } else if (def == null && fieldType != null) {
                def = Map.of("kind", fieldType.contains("basedata:") ? "BasedataEdit"
                        : "decimal".equals(fieldType) ? "DecimalEdit" : "FieldEdit");
            }
            control = def == null ? runtimeControls.get(key) : createControl(key, def);
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            plugins.forEach(p -> p.onGetControl(args));
            control = args.getControl();
            if (control == null) {
                return null;
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The type of a field of the data entity or of one of its entries, or null. */
    private String fieldType(String field) {
        DynamicObjectType type = model.getDataEntityType();
        String entry = type.entryOf(field);
        return entry == null ? type.fieldType(field) : type.entryType(entry).fieldType(field);
    }

    private Control createControl(String key, Map<String, Object> def) {
        switch (String.valueOf(def.get("kind"))) {
            case "Label":
                return new Label(key, this, def);
            case "QRCode":
                return new QRCode(key, this, def);
            case "Image":
                return new kd.bos.form.control.Image(key, this, def);
            case "Button":
                return new Button(key, this, def);
            case "EntryGrid":
                return new EntryGrid(key, this, def);
            case "CardEntry":
                return new CardEntry(key, this, def);
            case "BillList":
                return new BillList(key, this, def);
            case "ListGridView":
                return new kd.bos.list.ListGridView(key, this, def);
            case "Container":
                return new Container(key, this, def);
            case "Tab":
                return new Tab(key, this, def);
            case "Toolbar":
                return new Toolbar(key, this, def);
            case "Vector":
                return new Vector(key, this, def);
            case "TreeView":
                return new TreeView(key, this, def);
            case "FieldEdit":
                return new FieldEdit(key, this, def);
            case "BasedataEdit":
                return new BasedataEdit(key, this, def);
            case "ComboEdit":
                return new ComboEdit(key, this, def);
            case "DecimalEdit":
                return new DecimalEdit(key, this, def);
            case "Listbox":
                return new kd.bos.ext.form.control.Listbox(key, this, def);
            case "IFrame":
                return new kd.bos.form.control.IFrame(key, this, def);
            default:
                return new Control(key, this, def);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) new ClientViewProxy(this);
        }
        throw new UnsupportedOperationException("no service " + type.getName());
    }

    private void message(String kind, String text, String callBackId) {
        message(kind, text, null, callBackId);
    }

    private void message(String kind, String text, String detail, String callBackId) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", kind);
        message.put("text", text);
        if (detail != null) {
            message.put("detail", detail);
        }
        if (callBackId != null) {
            message.put("callBackId", callBackId);
        }
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message, null);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        message("fieldTip", fieldTip.getFieldKey() + ": " + fieldTip.getTip(), null);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message, null);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message, null);
    }

    @Override
    public void showMessage(String message) {
        message("message", message, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        if (result.isSuccess() && result.getMessage() == null) {
            message("success", operateName, null);
        }
        showOperationResult(result);
    }

    /** Shows the result's message, or its errors one by one. */
    @Override
    public void showOperationResult(OperationResult result) {
        if (result.getMessage() != null) {
            message(result.isSuccess() ? "success" : "error", result.getMessage(), null);
        }
        for (kd.bos.entity.operate.result.IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            message("error", info.getMessage(), null);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        message("confirm", message, detail, listener.getCallBackId());
        Session.current().pushConfirm(this, listener);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        message("message", message, detail, null);
    }

    /** Records the form shown and opens it as a child of this view. */
    @Override
    public void showForm(FormShowParameter child) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("form", child.getFormId());
        shown.put("params", child.getCustomParams());
        if (child.getPkId() != null) {
            shown.put("pkId", child.getPkId());
        }
        shown.put("showType", child.getOpenStyle().getShowType());
        shown.put("targetKey", child.getOpenStyle().getTargetKey());
        shown.put("callBackId", child.getCloseCallBack() == null ? null : child.getCloseCallBack().getActionId());
        if (child instanceof ListShowParameter) {
            // The rows the list shows: the ids of its entity's rows that pass its filters.
            List<Object> rows = new ArrayList<>();
            String entity = FormDefinition.load(((ListShowParameter) child).getBillFormId()).entityId();
            for (DynamicObject row : MemoryStore.current().query(entity,
                    ((ListShowParameter) child).getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
                rows.add(row.getPkValue());
            }
            shown.put("rows", rows);
        }
        shownForms.add(shown);
        Session.current().open(child, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        returned = true;
    }

    public Object returnData() {
        return returnData;
    }

    /** Before, then unless cancelled the operation itself (save writes, modify edits, close closes), then after. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * The plugins hear the operation (a FormOperate) as the source of both events. On a list view the
     * selected rows come along and count as handled; save counts the row it wrote.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        operations.add(operateKey);
        FormOperate operate = new FormOperate(operateKey, option, this);
        ListSelectedRowCollection selected = this instanceof IListView ? ((IListView) this).getSelectedRows()
                : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        for (ListSelectedRow row : selected) {
            result.getSuccessPkIds().add(row.getPrimaryKeyValue());
        }
        if ("newentry".equals(operateKey) && !definition.type.entries().isEmpty()) {
            model.createNewEntryRow(entry(option, definition.type.entries().keySet().iterator().next()));
        }
        if ("deleteentry".equals(operateKey) && !definition.type.entries().isEmpty()) {
            String entry = entry(option, definition.type.entries().keySet().iterator().next());
            model.deleteEntryRows(entry, selection(entry));
        }
        String savedStatus = SAVED_STATUSES.get(definition.operationKind(operateKey));
        if (("save".equals(definition.operationKind(operateKey)) || savedStatus != null) && definition.entity != null) {
            if (savedStatus != null) {
                // The platform's submit, audit, unsubmit and unaudit save the row in their status.
                model.getDataEntity().set("status", savedStatus);
            }
            MemoryStore.current().saveOnto(definition.entity, model.getDataEntity());
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        }
        Consumer<DynamicObject> service = definition.service(operateKey);
        if (service != null) {
            service.accept(model.getDataEntity());
        }
        if ("modify".equals(operateKey)) {
            // The view turns editable and is bound again in that status.
            setStatus(OperationStatus.EDIT);
            EventObject e = new EventObject(this);
            plugins.forEach(p -> p.beforeBindData(e));
            plugins.forEach(p -> p.afterBindData(e));
        }
        DynamicObject stored = definition.entity == null ? null
                : MemoryStore.current().find(definition.entity, kd.bos.dataentity.entity.Values.toLong(model.getDataEntity().getPkValue()));
        if ("refresh".equals(operateKey) && !(this instanceof IListView)) {
            // Refresh takes the status set on the show parameter, loads the stored row again, dropping
            // unsaved edits, and binds the view anew; a view without a stored row is bound again from its data.
            status = parameter.getStatus();
            EventObject e = new EventObject(this);
            if (stored != null) {
                model.load(stored);
                plugins.forEach(p -> p.afterLoadData(e));
            }
            plugins.forEach(p -> p.beforeBindData(e));
            plugins.forEach(p -> p.afterBindData(e));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        if ("close".equals(operateKey)) {
            close();
        }
        return result;
    }

    /** The entry of the toolbar the item sits on, else the one given. */
    private static String entry(OperateOption option, String otherwise) {
        return option.containsVariable("entry") ? option.getVariableValue("entry") : otherwise;
    }

    /** Closes the view; the opener's plugin named by the close callback hears it with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            for (IFormPlugin plugin : parent.plugins) {
                Object target = callBack.getPlugin();
                if (target == null || target.getClass() == plugin.getClass() || plugin.getClass().getName().equals(target)) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    /** A click: beforeClick may cancel it; then click, the button's tips, its operation or the list's return. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + definition.formId);
        }
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : new ArrayList<>(control.clickListeners())) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject event = new EventObject(control);
        for (ClickListener listener : new ArrayList<>(control.clickListeners())) {
            listener.click(event);
        }
        Map<String, Object> def = control.definition();
        if (control instanceof Button && def.get("tips") != null) {
            showTips((Button) control, (String) def.get("tips"));
        }
        if (def.get("operation") != null) {
            invokeOperation((String) def.get("operation"));
        }
        if (def.get("returns") != null) {
            BillList list = getControl((String) def.get("returns"));
            returnDataToParent(list.getSelectedRows());
            close();
        }
    }

    /** A click on an entry row: it becomes the focused row, and the grid's row click listeners hear it. */
    public void rowClick(String key, int row) {
        AbstractGrid grid = getControl(key);
        select(key, new int[]{row});
        RowClickEvent event = new RowClickEvent(grid, row);
        for (RowClickEventListener listener : new ArrayList<>(grid.rowClickListeners())) {
            listener.entryRowClick(event);
        }
    }

    /**
     * A click on the hyperlink of an entry field in a row: the grid of the field's entry hears it. On a list
     * view, a field of the listed rows: the row is selected and the list plugins hear billListHyperLinkClick;
     * unless one cancels it, the list opens the row's bill.
     */
    public void hyperlink(String field, int row) {
        String entry = definition.type.entryOf(field);
        if (entry == null && this instanceof IListView) {
            String list = definition.listKey();
            select(list, new int[]{row});
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl(list), field, row));
            for (IFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
                }
            }
            if (!args.isCancel()) {
                ((kd.bos.mvc.list.ListView) this).showBill(row);
            }
            return;
        }
        EntryGrid grid = getControl(entry);
        select(entry, new int[]{row});
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.hyperLinkListeners())) {
            listener.hyperLinkClick(event);
        }
    }

    /** A toolbar item click: beforeItemClick may cancel it; then itemClick, then the item's operation. */
    public void itemClick(String key, String item) {
        Toolbar toolbar = getControl(key);
        Object items = toolbar.definition().get("items");
        String operation = items instanceof Map ? (String) ((Map<?, ?>) items).get(item) : null;
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, item, operation);
        for (ItemClickListener listener : new ArrayList<>(toolbar.itemClickListeners())) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(toolbar, item, operation);
        for (ItemClickListener listener : new ArrayList<>(toolbar.itemClickListeners())) {
            listener.itemClick(event);
        }
        if (operation != null) {
            OperateOption option = OperateOption.create();
            if (toolbar.definition().get("entry") != null) {
                option.setVariableValue("entry", (String) toolbar.definition().get("entry"));
            }
            invokeOperation(operation, option);
        }
    }

    /** The user clicks a node of the tree. */
    public void treeNode(String key, String node) {
        TreeView tree = getControl(key);
        tree.click(node);
    }

    /** The user picks a tab page. */
    public void tab(String key, String page) {
        Tab tab = getControl(key);
        tab.selectTab(page);
    }

    /**
     * The user opens the picker (F7) of a basedata field: its listeners hear beforeF7Select and may cancel it
     * or add filters; then the list of the field's entity is shown. The pick itself is a setValue step.
     */
    public void f7(String field, int row) {
        BasedataEdit edit = getControl(field);
        String fieldType = fieldType(field);
        ListShowParameter list = ShowFormHelper.createShowListForm(fieldType.substring(fieldType.indexOf(':') + 1),
                fieldType.startsWith("mul"));
        if (row >= 0) {
            select(definition.type.entryOf(field), new int[]{row});
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, () -> field, row, list);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.f7Listeners())) {
            listener.beforeF7Select(event);
        }
        if (!event.isCancel()) {
            list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
            showForm(list);
        }
    }

    /** A value the user types: beforeFieldPostBack may cancel it, else it is set through the model. */
    public void postBack(String field, Object value, int row) {
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(this, field, value, row);
        plugins.forEach(p -> p.beforeFieldPostBack(event));
        if (!event.isCancel()) {
            model.setValue(field, value, row);
        }
    }

    private void showTips(Button button, String tipsForm) {
        BeforeShowTipsEvent before = new BeforeShowTipsEvent(button);
        for (TipsListener listener : button.tipsListeners()) {
            listener.beforeShowTips(before);
        }
        if (before.isCancel()) {
            return;
        }
        AfterShowTipsEvent after = new AfterShowTipsEvent(button);
        for (TipsListener listener : button.tipsListeners()) {
            listener.afterShowTips(after);
        }
        FormShowParameter tips = new FormShowParameter();
        tips.setFormId(tipsForm);
        showForm(tips);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            controlState(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            controlState(key).put("enable", enable);
        }
    }

    /** The state of a field in one row shows under "key[row]". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            controlState(key + "[" + row + "]").put("enable", enable);
        }
    }

    @Override
    public void updateView() {
        if (binding) {
            return;
        }
        binding = true;
        EventObject e = new EventObject(this);
        model.beginInit();
        plugins.forEach(p -> p.beforeBindData(e));
        model.endInit();
        plugins.forEach(p -> p.afterBindData(e));
        binding = false;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getView(String pageId) {
        for (FormView view : Session.current().views()) {
            if (!view.closed && pageId != null && pageId.equals(view.getPageId())) {
                return view;
            }
        }
        return null;
    }

    @Override
    public String getEntityId() {
        return definition.entity == null ? definition.formId : definition.entity;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    /** The show parameter follows, so the plugins read the new status from it too. */
    public void setStatus(OperationStatus status) {
        this.status = status;
        parameter.setStatus(status);
    }

    /** The custom params are kept as the platform caches them, as JSON: a list of beans comes back a JSONArray. */
    @Override
    public void cacheFormShowParameter() {
        parameter.getCustomParams().replaceAll((name, value) -> value == null || value instanceof String
                || value instanceof Number || value instanceof Boolean ? value : JSON.toJSON(value));
    }

    /**
     * Binds each control, and the items of a container, to this view under its key; a plugin's onGetControl
     * may still hand in its own control for the key when it is first looked up.
     */
    @Override
    public void createControlIndex(List<Control> built) {
        for (Control control : built) {
            control.setView(this);
            runtimeControls.put(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlState(key).put("metadata", metadata);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    public List<Map<String, Object>> messages() {
        return messages;
    }

    public List<Map<String, Object>> shownForms() {
        return shownForms;
    }

    public List<String> operations() {
        return operations;
    }

    public List<Map<String, Object>> sheets() {
        return sheets;
    }

    public boolean hasReturned() {
        return returned;
    }

    public Map<String, Map<String, Object>> controlState() {
        return controlState;
    }
}
