// Stand-in for the evaluation-service library's entry export, as its host runs it on a form: one column a field
// of the entry (after its id column), the captions its plugins shape, and one row of cells an entry row, which
// its plugins fill before they are written.
package kd.hrmp.hies.entry.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

public final class EntryExporter {
    private EntryExporter() {
    }

    /** Exports the entry's rows and tells what the sheet holds: its header (key, caption) and its rows. */
    public static Map<String, Object> run(FormView view, String entry) {
        List<HREntryExportPlugin> plugins = view.definition().newEntryPlugins("entryExport");
        List<KeyValue> columns = new ArrayList<>();
        columns.add(new KeyValue(entry + "_id", "id", new Object[]{new FieldHeaderWriterFormat()}, 0));
        for (String field : view.getModel().getDataEntityType().entryType(entry).fields().keySet()) {
            columns.add(new KeyValue(field, field, new Object[]{new FieldHeaderWriterFormat()}, columns.size()));
        }
        BeforeCreateHeaderColumnEventArgs header = new BeforeCreateHeaderColumnEventArgs(view, columns);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(header));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (KeyValue column : columns) {
                Map<String, Object> cell = new HashMap<>();
                cell.put("val", column.key.equals(entry + "_id") ? row.getPkValue()
                        : row.containsProperty(column.key) ? text(row.get(column.key)) : null);
                cells.put(column.key, cell);
            }
            Map<String, Object> one = new HashMap<>();
            one.put("cells", cells);
            rows.add(one);
        }
        BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(view, view.getModel(), rows);
        plugins.forEach(p -> p.beforeWriteData(write));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("export", entry);
        Map<String, Object> captions = new LinkedHashMap<>();
        columns.forEach(column -> captions.put(column.key, column.value));
        out.put("header", captions);
        List<Map<String, Object>> written = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (KeyValue column : columns) {
                values.put(column.key, ((Map<?, ?>) ((Map<?, ?>) row.get("cells")).get(column.key)).get("val"));
            }
            written.add(values);
        }
        out.put("rows", written);
        return out;
    }

    /** A cell's value: base data by its name, several by the names they have, a date as text. */
    private static Object text(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof DynamicObjectCollection) {
            StringJoiner names = new StringJoiner(",");
            for (DynamicObject one : (DynamicObjectCollection) value) {
                Object name = text(one.get("fbasedataid"));
                if (name != null) {
                    names.add(name.toString());
                }
            }
            return names.toString();
        }
        return value instanceof Date ? Values.formatDate((Date) value) : value;
    }
}
