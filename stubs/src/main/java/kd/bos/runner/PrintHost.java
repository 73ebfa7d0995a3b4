// Stand-in for the platform's print engine, as far as the project needs it: it loads the data rows of a
// print template, runs the template's print plugin on them and on its grids, and writes the outcome to a file.
package kd.bos.runner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public final class PrintHost {
    private PrintHost() {
    }

    /**
     * Prints the template: its "data" rows, or else the rows of its "entity" with the given ids, go through
     * the plugin's afterLoadData, then each of its "grids" through beforeOutputWidget. A template the
     * scenario does not give prints only its id and the ids. The outcome is written to a file, whose path
     * it holds under "file".
     */
    static JSONObject print(String tplId, JSONObject template, List<Object> pkIds, String expType) {
        JSONObject given = template == null ? new JSONObject() : template;
        List<DataRowSet> rows = new ArrayList<>();
        if (given.get("data") != null) {
            for (Object row : given.getJSONArray("data")) {
                rows.add(rowSet((DynamicObject) Runner.value(row)));
            }
        } else if (given.get("entity") != null) {
            for (Object pkId : pkIds) {
                DynamicObject row = MemoryStore.current().find(given.getString("entity"), Values.toLong(pkId));
                if (row != null) {
                    rows.add(rowSet(row));
                }
            }
        }
        AbstractPrintPlugin plugin = null;
        if (given.get("plugin") != null) {
            try {
                plugin = (AbstractPrintPlugin) Class.forName(given.getString("plugin")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create print plugin " + given.getString("plugin"), e);
            }
            plugin.afterLoadData(new AfterLoadDataEvent(rows));
        }
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        out.put("template", tplId);
        out.put("pkIds", pkIds);
        JSONArray data = new JSONArray();
        rows.forEach(row -> data.add(plain(row)));
        out.put("data", data);
        JSONObject grids = new JSONObject(new LinkedHashMap<>());
        JSONObject gridJson = given.getJSONObject("grids");
        for (String key : gridJson == null ? new ArrayList<String>() : gridJson.keySet()) {
            BeforeOutputGridEvent grid = grid(key, gridJson.getJSONObject(key));
            if (plugin != null) {
                plugin.beforeOutputWidget(grid);
            }
            grids.put(key, plain(grid));
        }
        out.put("grids", grids);
        out.put("file", write(out, expType).toString());
        return out;
    }

    /** Writes the printed rows and grids as JSON text to a file in the temporary directory. */
    static Path write(JSONObject printed, String expType) {
        try {
            Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "sihc-soeem-print"));
            // The file holds the printed rows and grids as JSON text, with the export type only in
            // its name; the platform's print service instead renders the template into a document
            // of that export type.
            Path file = Files.createTempFile(dir, "print-", "." + expType + ".json");
            Files.write(file, JSON.toJSONString(printed, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static DataRowSet rowSet(DynamicObject row) {
        DataRowSet set = new DataRowSet();
        for (Map.Entry<String, Object> value : row.values().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                List<DataRowSet> entry = new ArrayList<>();
                for (DynamicObject one : (DynamicObjectCollection) value.getValue()) {
                    entry.add(rowSet(one));
                }
                set.put(value.getKey(), new CollectionField(entry));
            } else {
                set.put(value.getKey(), new Field(value.getValue()));
            }
        }
        return set;
    }

    private static JSONObject plain(DataRowSet row) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, Field> field : row.fields().entrySet()) {
            if (field.getValue() instanceof CollectionField) {
                JSONArray entry = new JSONArray();
                ((CollectionField) field.getValue()).getValue().forEach(one -> entry.add(plain(one)));
                json.put(field.getKey(), entry);
            } else {
                json.put(field.getKey(), Runner.plain(field.getValue().getValue(), false));
            }
        }
        return json;
    }

    /** A grid from {"widths": [..], "cells": [[..], ..], "heights": [..], "rightSpace": n, "bottomSpace": n}. */
    private static BeforeOutputGridEvent grid(String key, JSONObject json) {
        List<Integer> widths = json.getJSONArray("widths").toJavaList(Integer.class);
        List<List<PWGridCellBo>> cells = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        JSONArray rows = json.getJSONArray("cells");
        for (int i = 0; i < rows.size(); i++) {
            List<PWGridCellBo> row = new ArrayList<>();
            rows.getJSONArray(i).forEach(cell -> row.add(new PWGridCellBo(cell)));
            cells.add(row);
            heights.add(json.get("heights") == null ? 30 : json.getJSONArray("heights").getIntValue(i));
        }
        return new BeforeOutputGridEvent(key, widths, heights, cells, json.getIntValue("rightSpace"),
                json.getIntValue("bottomSpace"));
    }

    private static JSONObject plain(BeforeOutputGridEvent grid) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        json.put("widths", grid.widths());
        json.put("heights", grid.heights());
        JSONArray cells = new JSONArray();
        for (List<PWGridCellBo> row : grid.rows()) {
            JSONArray one = new JSONArray();
            row.forEach(cell -> one.add(cell.getCellValue()));
            cells.add(one);
        }
        json.put("cells", cells);
        JSONArray merges = new JSONArray();
        grid.merges().forEach(merge -> merges.add(merge.corners()));
        json.put("merges", merges);
        return json;
    }
}
