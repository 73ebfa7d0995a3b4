// Stand-in for the evaluation-service library's entry import, as its host runs it on a form: the template its
// plugins shape, the sheet's header checked against it, the base data of the sheet looked up, the rows
// validated, and the accepted rows filled back into the entry.
package kd.hrmp.hies.entry.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public final class EntryImporter {
    private EntryImporter() {
    }

    /**
     * Imports the sheet ("entry", "rows" by column key, optional "header" keys and "sheet" name) into the view's
     * entry and tells what happened: the template, the template error, the log of refused rows, the rows taken.
     */
    public static Map<String, Object> run(FormView view, JSONObject sheet) {
        String entry = sheet.getString("entry");
        List<HREntryImportPlugin> plugins = view.definition().newEntryPlugins("entryImport");
        DynamicObjectType rowType = view.getModel().getDataEntityType().entryType(entry);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("import", entry);
        List<KeyValue> columns = new ArrayList<>();
        for (Map.Entry<String, String> field : rowType.fields().entrySet()) {
            FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
            if (field.getValue().startsWith("basedata:")) {
                format.setBdEntityName(field.getValue().substring("basedata:".length()));
            }
            columns.add(new KeyValue(field.getKey(), field.getKey(), new Object[]{format}, columns.size()));
        }
        BeforeCreateHeaderColumnEventArgs header = new BeforeCreateHeaderColumnEventArgs(view, columns);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(header));
        List<Map<String, Object>> template = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (KeyValue column : columns) {
            FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) column.extend[0];
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("key", column.key);
            one.put("caption", column.value);
            one.put("mustInput", format.isMustInput());
            one.put("bdEntity", format.getBdEntityName());
            one.put("dropdown", format.getDropdownValues());
            one.put("comment", format.getComment());
            template.add(one);
            keys.add(column.key);
        }
        out.put("template", template);
        if (sheet.get("header") != null) {
            keys = sheet.getJSONArray("header").toJavaList(String.class);
        }
        AfterTemplateValidateEventArgs check = new AfterTemplateValidateEventArgs(view, keys);
        plugins.forEach(p -> p.afterTemplateValidate(check));
        if (check.getErrorMsg() != null && !check.getErrorMsg().isEmpty()) {
            out.put("error", check.getErrorMsg());
            return out;
        }
        List<ImportBillData> rows = read(sheet, entry, keys);
        ImportLog log = new ImportLog();
        out.put("log", log.rows());
        for (KeyValue column : columns) {
            String entity = ((FieldHeaderWriterFormat) column.extend[0]).getBdEntityName();
            if (entity != null && keys.contains(column.key)) {
                BeforeQueryRefBdEventArgs query = new BeforeQueryRefBdEventArgs(view, column.key, null);
                plugins.forEach(p -> p.beforeQueryRefBd(query));
                lookUp(rows, entry, column.key, entity, query.getFilters(), log);
            }
        }
        rows = without(rows, log);
        BeforeInitValidatorEventArgs validators = new BeforeInitValidatorEventArgs(view);
        plugins.forEach(p -> p.beforeInitValidator(validators));
        for (AbstractEntryValidateHandler validator : validators.getValidators().values()) {
            validator.validate(rows, log);
        }
        rows = without(rows, log);
        out.put("accepted", rows.size());
        if (rows.isEmpty()) {
            return out;
        }
        BeforeBackFillDataEventArgs before = new BeforeBackFillDataEventArgs(view, rows);
        plugins.forEach(p -> p.beforeBackFillData(before));
        for (ImportBillData row : rows) {
            DynamicObject target = view.getModel().getEntryRowEntity(entry, view.getModel().createNewEntryRow(entry));
            JSONObject values = row.getData().getJSONObject(entry);
            for (String key : values.keySet()) {
                if (rowType.fields().containsKey(key)) {
                    Object value = values.get(key);
                    target.set(key, value instanceof JSONObject ? ((JSONObject) value).get("id") : value);
                }
            }
        }
        AfterBackFillDataEventArgs after = new AfterBackFillDataEventArgs(view);
        plugins.forEach(p -> p.afterBackFillData(after));
        return out;
    }

    /** The sheet's rows as the host reads them: the header's columns, under the entry; row 1 is the header. */
    private static List<ImportBillData> read(JSONObject sheet, String entry, List<String> keys) {
        String name = sheet.getString("sheet") == null ? "Sheet1" : sheet.getString("sheet");
        List<ImportBillData> rows = new ArrayList<>();
        for (Object one : sheet.getJSONArray("rows")) {
            JSONObject values = new JSONObject(new LinkedHashMap<>());
            for (String key : keys) {
                if (((JSONObject) one).get(key) != null) {
                    values.put(key, ((JSONObject) one).get(key));
                }
            }
            JSONObject data = new JSONObject();
            data.put(entry, values);
            rows.add(new ImportBillData(data, name, rows.size() + 2, rows.size() + 2));
        }
        return rows;
    }

    /** A column's base data by number or name, within the filters: its id, number and name, or a row error. */
    private static void lookUp(List<ImportBillData> rows, String entry, String key, String entity, QFilter[] filters,
            ImportLog log) {
        for (ImportBillData row : rows) {
            JSONObject values = row.getData().getJSONObject(entry);
            String text = values.getString(key);
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            List<QFilter> all = new ArrayList<>(filters == null ? new ArrayList<>() : Arrays.asList(filters));
            all.add(new QFilter("number", "=", text.trim()).or(new QFilter("name", "=", text.trim())));
            List<DynamicObject> found = MemoryStore.current().query(entity, all.toArray(new QFilter[0]));
            if (found.isEmpty()) {
                log.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(), key + ": no " + entity + " \"" + text + "\"");
            } else {
                JSONObject ref = new JSONObject(new LinkedHashMap<>());
                ref.put("id", found.get(0).getPkValue());
                ref.put("number", found.get(0).values().get("number"));
                ref.put("name", found.get(0).values().get("name"));
                values.put(key, ref);
            }
        }
    }

    /** The rows the log holds no error for. */
    private static List<ImportBillData> without(List<ImportBillData> rows, ImportLog log) {
        Set<Object> refused = new HashSet<>();
        log.rows().forEach(one -> refused.add(one.get("start")));
        List<ImportBillData> kept = new ArrayList<>();
        for (ImportBillData row : rows) {
            if (!refused.contains(row.getStartIndex())) {
                kept.add(row);
            }
        }
        return kept;
    }
}
