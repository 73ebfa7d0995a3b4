/*
 * Reshapes an entry export so that the evaluation-body name goes out as a plain text column, one
 * for the person entry and one for the org entry. In the header phase, beforeCreateHeaderColumn
 * drops the evaluator columns and renames the tag columns. It then blanks the captions of the two
 * name-reference columns, inserts each text column before its weight column, and renumbers seq. In
 * the write phase, beforeWriteData resolves one name per entry row, first from the in-memory
 * entry, then from a batch id query, then from a full reload of the bill. It writes each name into
 * the matching cell of the outgoing rows. The two phases share only the NAME_EXPORT_KEY /
 * NAME_EXPORT_KEY_ORG keys: a name is written only where the row already carries a cell under that
 * key.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

/**
 * 评价人实际表单导出插件。
 *
 * <p>在原生导出模板基础上：
 * <ul>
 *   <li>排除"评价者"字段</li>
 *   <li>隐藏"评价主体名称"基础资料的源列，改用 Text 字段导出</li>
 *   <li>添加 "evalbodynameexp"（个人）/"evalbodynameexporg"（组织）Text 列</li>
 *   <li>在 beforeWriteData 中从基础资料名称填充 Text 列的导出值</li>
 * </ul>
 * </p>
 */
public class EvaluatorRealEntryExportEdit implements HREntryExportPlugin {

    private static final Log LOG = LogFactory.getLog(EvaluatorRealEntryExportEdit.class);

    // ================================================================
    // 数据结构
    // ================================================================

    /** 排除导出的字段 key（个人版与组织版） */
    private static final Set<String> EXCLUDE_FIELDS = new HashSet<>(
            Arrays.asList("entryentity_id", "evaluator", "entryentityorg_id", "evaluatororg"));

    /** 隐藏字段的表头文本替换 */
    private static final Map<String, String> HIDE_HEADER_FIELDS = new HashMap<String, String>() {{
        // Only the caption becomes an empty string; the column itself stays in the list and keeps
        // its position.
        put("evalbodynamereal", "");     // 隐藏源列：基础资料评价主体
        put("evalbodynamerealorg", "");  // 隐藏组织版源列
    }};

    /** 保留的导出字段重命名 */
    private static final Map<String, String> RENAME_FIELDS = new HashMap<String, String>() {{
        // Both the person and the org tag columns get the same caption; renaming runs after
        // exclusion, so only columns that survive removal are touched.
        put("evaluator_tag", "评价者");
        put("evaluatororg_tag", "评价者");
    }};

    /** Text 列的唯一标识（个人版） */
    private static final String NAME_EXPORT_KEY = "evalbodynameexp";
    /**
     * Besides naming the inserted columns, both keys are skipped by cloneAnyLeafExtend so that a
     * name column is never used as a formatting template.
     */
    private static final String NAME_EXPORT_KEY_ORG = "evalbodynameexporg";

    // ================================================================
    // beforeCreateHeaderColumn：处理表头列
    // ================================================================

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        // Every step below edits this list and its KeyValue objects in place; nothing is set back
        // on args.
        List<KeyValue> columns = args.getFieldCaptions();

        // 1. 删除排除字段
        columns.removeIf(column -> EXCLUDE_FIELDS.contains(column.key));

        // 2. 替换需要保留的字段表头
        for (KeyValue kv : columns) {
            String newName = RENAME_FIELDS.get(kv.key);
            if (newName != null) {
                kv.value = newName;
            }
        }

        // 3. 将不需要导出的字段表头置空
        for (KeyValue kv : columns) {
            if (HIDE_HEADER_FIELDS.containsKey(kv.key)) {
                kv.value = HIDE_HEADER_FIELDS.get(kv.key);
            }
        }

        // 4. 添加 "评价主体名称" Text 列（个人 / 组织各一份）
        cloneNameColumn(columns, NAME_EXPORT_KEY, "评价主体名称", "evalbodyweightreal", "evalbodydesreal");
        // When an entry's weight column is absent, no name column is added for it, and
        // beforeWriteData later finds no cell to fill for that entry.
        cloneNameColumn(columns, NAME_EXPORT_KEY_ORG, "评价主体名称", "evalbodyweightrealorg", "evalbodydesrealorg");

        // 5. 最后统一重新编号 seq
        for (int i = 0; i < columns.size(); i++) {
            // Renumbering has to come last, because removal leaves gaps and the inserted columns
            // are created with seq 0. For example, captions [a(0), c(2)] with a name column
            // inserted before c end up as a=0, name=1, c=2.
            columns.get(i).seq = i;
        }

        // 6. 调试日志：输出最终的 columns 列表
        StringBuilder sb = new StringBuilder();
        for (KeyValue kv : columns) {
            sb.append(kv.key).append(',');
        }
        LOG.info("[EvalExport] final cols={}", sb.toString());
    }

    /**
     * 在锚点之前插入名称列（用于后续接收基础资料名称的文本值）。
     */
    private void cloneNameColumn(List<KeyValue> columns, String nameKey, String nameLabel,
                                   String anchorKey, String preferredTemplateKey) {
        // Returning early when the key already exists keeps repeated header events from adding a
        // second copy of the column.
        if (indexOfKey(columns, nameKey) >= 0) {
            return;
        }

        // The position is taken before insertion; adding at this index pushes the anchor one place
        // right, so the name column sits directly before the weight column.
        int idx = indexOfKey(columns, anchorKey);
        if (idx < 0) {
            return;
        }

        // 优先克隆 template 列；模板也没有时克隆锚点列（锚点一定存在）；再不行找任意叶子
        Object[] extend = cloneLeafExtend(columns, preferredTemplateKey);
        if (extend == null) {
            extend = cloneLeafExtend(columns, anchorKey);      // 兜底：用锚点列
        }
        if (extend == null) {
            extend = cloneAnyLeafExtend(columns);
        }
        // Without a usable format the column is not added at all, rather than being added with an
        // empty extend.
        if (extend == null || extend.length == 0) {
            return;
        }
        // The seq of 0 is a placeholder that the renumbering step in beforeCreateHeaderColumn
        // replaces.
        KeyValue nameCol = new KeyValue(nameKey, nameLabel, extend, 0);
        columns.add(idx, nameCol);
    }

    /**
     * Returns a copy of the extend array from the first column with this key that is a leaf and
     * whose extend starts with a FieldHeaderWriterFormat. Returns null when the key is null or no
     * column qualifies.
     */
    private Object[] cloneLeafExtend(List<KeyValue> columns, String key) {
        if (key == null) {
            return null;
        }
        for (KeyValue kv : columns) {
            // Columns whose value is itself a nested KeyValue are skipped; only plain caption
            // columns are used as templates.
            if (key.equals(kv.key) && !(kv.value instanceof KeyValue)) {
                Object[] ext = extractData(kv);
                if (isValidExtend(ext)) {
                    return ext;
                }
            }
        }
        return null;
    }

    private Object[] cloneAnyLeafExtend(List<KeyValue> columns) {
        for (KeyValue kv : columns) {
            // Nested headers and the inserted name columns are passed over, so the org name column
            // can never copy from the person name column.
            if (kv.value instanceof KeyValue || NAME_EXPORT_KEY.equals(kv.key) || NAME_EXPORT_KEY_ORG.equals(kv.key)) {
                continue;
            }
            Object[] ext = extractData(kv);
            if (isValidExtend(ext)) {
                return ext;
            }
        }
        return null;
    }

    private boolean isValidExtend(Object[] ext) {
        // Only an array whose first element is a FieldHeaderWriterFormat is accepted; an empty
        // array from extractData fails here.
        return ext != null && ext.length > 0 && ext[0] instanceof FieldHeaderWriterFormat;
    }

    private int indexOfKey(List<KeyValue> columns, String key) {
        for (int i = 0; i < columns.size(); i++) {
            // Callers pass constant keys, so the comparison starts from a non-null key; columns
            // with a null key simply do not match.
            if (key.equals(columns.get(i).key)) {
                return i;
            }
        }
        return -1;
    }

    private Object[] extractData(KeyValue template) {
        try {
            Object[] ext = template.extend;
            if (ext != null && ext.length > 0) {
                // Array clone is shallow: the new column gets its own array, but the
                // FieldHeaderWriterFormat element is the same object as the template's.
                return ext.clone();
            }
        } catch (Exception e) {
            LOG.warn("[EvalExport] extract data from KeyValue failed", e);
        }
        // An empty array, never null, is returned for a missing extend or on failure, which leaves
        // isValidExtend to reject it.
        return new Object[0];
    }

    // ================================================================
    // beforeWriteData：填充名称列的值
    // ================================================================

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        // The same rows list is passed to both fills; each call writes only the cells under its
        // own name key.
        LOG.info("[EvalExport] beforeWriteData called, dataModel={}", args.getDataModel() != null);
        try {
            // The person entry is filled before the org entry, and each gets its own entry key,
            // output key and name fields.
            fillNameValue(args, "entryentity", NAME_EXPORT_KEY, "evalbodynamereal", "evalbody");
            fillNameValue(args, "entryentityorg", NAME_EXPORT_KEY_ORG, "evalbodynamerealorg", "evalbodyorg");
        } catch (Exception e) {
            LOG.warn("[EvalExport] fillNameValue failed, name col will be empty", e);
            // 不抛异常，让 export 继续（只是名称列为空）
        }
    }

    /**
     * 从 DynamicObject 读取评价主体名称值，注入到 Text 列的 row data。
     *
     * @param namePropField 首选的名称字段
     * @param bodyField     F7 字段名
     */
    private void fillNameValue(BeforeWriteDataEventArgs args, String entryKey, String nameExportKey,
                                String namePropField, String bodyField) {
        LOG.info("[EvalExport] fillNameValue start entry={}", entryKey);
        if (args.getDataModel() == null) {
            LOG.warn("[EvalExport] dataModel is null, skip fillNameValue for {}", entryKey);
            return;
        }
        // Row i of this collection supplies the name for the i-th row that carries a cells map.
        DynamicObjectCollection entryEntity = args.getDataModel().getEntryEntity(entryKey);
        if (entryEntity == null || entryEntity.isEmpty()) {
            LOG.info("[EvalExport] entryEntity is null/empty for {}, skip fill", entryKey);
            return;
        }
        List<Map<String, Object>> rows = args.getRows();
        if (rows == null || rows.isEmpty()) {
            LOG.info("[EvalExport] rows is null/empty for {}, skip fill", entryKey);
            return;
        }
        LOG.info("[EvalExport] fillNameValue entry={}, entrySize={}, rowsSize={}",
                entryKey, entryEntity.size(), rows.size());

        // 构建本地名称映射（避免 N+1 DB 查询）
        String[] values = new String[entryEntity.size()];
        Set<Long> missingIds = new HashSet<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            String val = readEvalBodyName(entryEntity.get(i), namePropField, bodyField);
            if (val != null && !val.isEmpty()) {
                values[i] = val;
            } else {
                // 收集 id 用于批量查询兜底
                long id = getF7Id(entryEntity.get(i), bodyField);
                // Only positive ids are collected, because getF7Id returns 0 when it finds no id.
                if (id > 0) {
                    missingIds.add(id);
                }
                values[i] = "";
            }
        }
        LOG.info("[EvalExport] entry={}, missingIds={}", entryKey, missingIds.size());

        // 一次批量查询兜底（若需要）
        Map<Long, String> nameMap = Collections.emptyMap();
        // A single IN query covers every unresolved row, instead of one query per row.
        if (!missingIds.isEmpty()) {
            nameMap = batchQueryEvalBodyNames(missingIds);
            LOG.info("[EvalExport] queried {} evalbody names for {} missing IDs in {}",
                    nameMap.size(), missingIds.size(), entryKey);
        }

        // 【关键兜底】如果内存里所有名称都为空且未取到任何 F7 id，尝试从 DB 全量加载
        boolean allEmpty = true;
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                allEmpty = false;
                break;
            }
        }
        // The full reload runs only when no row resolved in memory and no id was found at all. If
        // even one id was collected, the batch result is the only fallback.
        if (allEmpty && missingIds.isEmpty()) {
            // getF7Id 完全没取到 id，走全量 DB 加载
            LOG.info("[EvalExport] all values empty and no F7 IDs, try DB full load for {}", entryKey);
            List<String> dbNames = loadEvalBodyNamesByIndex(args, entryKey, bodyField);
            int dbLoadCount = 0;
            // The loop is bounded by both lengths, and names are matched to rows by position in
            // the reloaded entry, not by id.
            for (int i = 0; i < values.length && i < dbNames.size(); i++) {
                String dbName = dbNames.get(i);
                if (dbName != null && !dbName.isEmpty()) {
                    values[i] = dbName;
                    dbLoadCount++;
                }
            }
            LOG.info("[EvalExport] DB full load filled {} names for {}", dbLoadCount, entryKey);
        }

        // 用兜底查询结果填充未命中的值
        int dbFillCount = 0;
        // The id is read again per row and looked up in nameMap, which is empty when no ids were
        // collected. For example, values ["A", ""] with row 1 having id 7 and nameMap {7: "B"}
        // become ["A", "B"] with dbFillCount 1.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null || values[i].isEmpty()) {
                long id = getF7Id(entryEntity.get(i), bodyField);
                String queriedName = nameMap.get(id);
                if (queriedName != null && !queriedName.isEmpty()) {
                    values[i] = queriedName;
                    dbFillCount++;
                }
            }
        }
        // memCount is every row not filled here, including rows that are still blank.
        LOG.info("[EvalExport] fillNameValue entry={}, memCount={}, dbFillCount={}",
                entryKey, values.length - dbFillCount, dbFillCount);

        // 注入到 rows
        int idx = 0;
        int injectCount = 0;
        int missCount = 0;
        // idx advances only for rows that have a cells map, so the n-th such row receives
        // values[n]. Null rows and rows without cells consume no value.
        for (Map<String, Object> row : rows) {
            if (row == null) continue;
            Object cellsObj = row.get("cells");
            if (!(cellsObj instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> cells = (Map<String, Object>) cellsObj;
            // Once the values run out, the remaining rows are left unchanged.
            if (idx >= values.length) break;
            String val = values[idx];
            if (val == null) val = "";

            // A row whose cells lack a map under the name key still uses up its value and is
            // counted as a miss; no cell is created here.
            Object existingCell = cells.get(nameExportKey);
            if (existingCell instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> cellMap = (Map<String, Object>) existingCell;
                // The name is written into the existing cell map's "val" entry, so the cell built
                // for the inserted column must already exist.
                cellMap.put("val", val);
                injectCount++;
            } else {
                missCount++;
            }
            idx++;
        }
        LOG.info("[EvalExport] injectResult entry={}, idx={}, injectCount={}, missCount={}",
                entryKey, idx, injectCount, missCount);
    }

    /**
     * 批量查询评价主体名称（id → name），一次 DB 查询返回所有需要的数据。
     */
    private Map<Long, String> batchQueryEvalBodyNames(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            // One query against "bes_evalbody" reads only id and name, filtered by an IN over all
            // the collected ids.
            HRBaseServiceHelper bodyHlp = new HRBaseServiceHelper("bes_evalbody");
            DynamicObject[] bodies = bodyHlp.query(
                    "id,name",
                    new QFilter[]{new QFilter("id", "in", ids.toArray())}
            );
            Map<Long, String> result = new HashMap<>(ids.size());
            if (bodies != null) {
                for (DynamicObject body : bodies) {
                    String name = body.getString("name");
                    // Blank names are left out of the map, so those rows stay blank after the
                    // lookup.
                    if (name != null && !name.isEmpty()) {
                        result.put(body.getLong("id"), name);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            LOG.warn("[EvalExport] batchQueryEvalBodyNames failed", e);
            return Collections.emptyMap();
        }
    }

    /**
     * 从 row 读取评价主体名称（内存读取优先，fallback 返回空串）。
     *
     * <p>先取名称字段，再取 F7 对象的 "name" 属性；都取不到时返回空串，
     * 由批量查询 + DB 加载兜底。</p>
     *
     * @param namePropField 首选的名称字段（如 "evalbodynamereal"）
     * @param bodyField     F7 字段名（如 "evalbody"），用于取对象
     */
    private String readEvalBodyName(DynamicObject entryRow, String namePropField, String bodyField) {
        // 1. 尝试 name 字段
        try {
            // Any exception while reading the name property falls through to the reference object.
            String val = entryRow.getString(namePropField);
            if (val != null && !val.isEmpty()) {
                return val;
            }
        } catch (Exception e) {
            LOG.debug("[EvalExport] getString({}) failed, fallback to F7 object", namePropField);
        }
        // 2. 尝试 F7 对象的 name
        try {
            DynamicObject body = entryRow.getDynamicObject(bodyField);
            if (body != null) {
                // The reference's name is returned even when it is null or empty; the caller
                // treats both as unresolved.
                return body.getString("name");
            }
        } catch (Exception e) {
            LOG.debug("[EvalExport] getDynamicObject({}) failed, will use DB fallback", bodyField);
        }
        return "";
    }

    /**
     * 从 row 安全获取评价主体 F7 字段的 ID
     * getLong 失败时尝试 get(field) 取对象
     */
    private long getF7Id(DynamicObject entryRow, String bodyField) {
        // 优先用 getLong
        long id = safeGetLong(entryRow, bodyField);
        // Only a positive value from getLong is trusted; zero or a failed read moves on to the raw
        // value.
        if (id > 0) return id;
        // 备选：取对象再取 id
        try {
            Object raw = entryRow.get(bodyField);
            // The raw value may be a bare number or the referenced object itself; both are reduced
            // to a long id.
            if (raw instanceof Number) {
                return ((Number) raw).longValue();
            }
            if (raw instanceof DynamicObject) {
                return ((DynamicObject) raw).getLong("id");
            }
        } catch (Exception e) {
            LOG.debug("[EvalExport] get({}) failed: {}", bodyField, e.getMessage());
        }
        // 再尝试 bodyField + ".id"
        id = safeGetLong(entryRow, bodyField + ".id");
        // The last attempt reads the nested ".id" path; 0 comes back when every attempt fails.
        return id;
    }

    /**
     * 兜底：从 DB 加载单据，按分录顺序取评价主体名称。
     * 当内存中名称全部为空且未取到任何 F7 id 时使用（一次额外 DB 查询）。
     */
    private List<String> loadEvalBodyNamesByIndex(BeforeWriteDataEventArgs args, String entryKey, String bodyField) {
        try {
            // The bill id comes from the model's data entity; a missing or failed id reads as 0
            // and stops the reload.
            long mainId = safeGetLong(
                    args.getDataModel().getDataEntity(),
                    "id"
            );
            if (mainId <= 0) {
                LOG.warn("[EvalExport] main entity id is 0, cannot do DB full load");
                return Collections.emptyList();
            }
            LOG.info("[EvalExport] DB full load: mainId={}, entry={}, bodyField={}", mainId, entryKey, bodyField);
            // The bill is reloaded as "soeem_evaluatorreal", and the names are taken from the
            // stored entry rather than the page model.
            DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(mainId, "soeem_evaluatorreal");
            if (mainObj == null) {
                LOG.warn("[EvalExport] DB full load: mainObj is null for id={}", mainId);
                return Collections.emptyList();
            }
            DynamicObjectCollection dbEntries = mainObj.getDynamicObjectCollection(entryKey);
            if (dbEntries == null || dbEntries.isEmpty()) {
                LOG.warn("[EvalExport] DB full load: no entry rows for {}", entryKey);
                return Collections.emptyList();
            }
            List<String> result = new ArrayList<>();
            // One string is added per stored entry row, blank when the reference or its name is
            // missing, so list positions line up with entry row positions.
            for (DynamicObject dbRow : dbEntries) {
                String name = "";
                DynamicObject f7Obj = dbRow.getDynamicObject(bodyField);
                if (f7Obj != null) {
                    String f7Name = f7Obj.getString("name");
                    if (f7Name != null && !f7Name.isEmpty()) {
                        name = f7Name;
                    }
                }
                result.add(name);
            }
            LOG.info("[EvalExport] DB full load: got {} names from {} entry rows",
                    result.stream().filter(s -> s != null && !s.isEmpty()).count(), dbEntries.size());
            return result;
        } catch (Exception e) {
            LOG.warn("[EvalExport] loadEvalBodyNamesByIndex failed", e);
            return Collections.emptyList();
        }
    }

    private String safeGetString(DynamicObject obj, String property) {
        try {
            return obj.getString(property);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A failed read returns 0, which callers treat the same as "no id".
     */
    private long safeGetLong(DynamicObject obj, String property) {
        try {
            return obj.getLong(property);
        } catch (Exception e) {
            return 0L;
        }
    }

    private DynamicObject safeGetDynamicObject(DynamicObject obj, String property) {
        try {
            return obj.getDynamicObject(property);
        } catch (Exception e) {
            return null;
        }
    }

    // ================================================================
    // 其他默认实现（空方法，满足接口要求）
    // ================================================================

    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    /**
     * The remaining hooks leave the export unchanged; only the header and write hooks reshape it.
     */
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }
}
