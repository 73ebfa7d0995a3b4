/*
 * Keeps the anonymous-adjust form's working state in the view's page cache as JSON strings. Most
 * entries are maps keyed by the id of each "contententryentity" row: evaluation object ids waiting
 * for deletion, custom evaluation objects to add or delete, and the unique keys of evaluation
 * objects already on the form. Evaluator numbers to delete, main body data and evaluator rows are
 * kept as one list or map each. Every getter parses the stored string again, and every mutator
 * reads, changes and writes back the whole value. Callers must run the init methods before any add
 * or remove, and edits to a returned object reach the cache only when written back.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.anonadjust.AnonMainBody;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 匿名调整-页面缓存工具类
 * 待删除评估对象缓存 key：评估内容主键，value：该评估内容下要删除的评估对象行主键
 */
public class AnonAdjustCacheHelper {
    /**
     * Every cache read and write goes through this view's page cache, so helpers built on the same
     * view share one state.
     */
    private final IFormView view;
    /**
     * 待删除的评估对象DynamicObject主键集合
     */
    public static final String DEL_EVAL_OBJ_ID_MAP = "del_eval_obj_id_map";
    /**
     * 待删除的评估人编号
     */
    public static final String DEL_EVALUATOR_NUM_LIST = "del_evaluator_num_list";
    /**
     * 主体信息缓存KEY
     */
    public static final String ANON_MAIN_BODY = "anon_main_body";
    /**
     * 评估人信息缓存KEY
     */
    public static final String ANON_EVALUATOR_DATA = "anon_evaluator_data";
    /**
     * 自定义评估对象新增界面缓存key
     */
    public static final String CACHE_KEY_ADD_EVAL_OBJ_INFO = "add_eval_obj_info";
    /**
     * 自定义评估对象删除界面缓存key
     */
    public static final String CACHE_KEY_DEL_EVAL_OBJ_INFO = "del_eval_obj_info";
    /**
     * 当前评估内容下已存在的评估对象缓存key
     */
    public static final String CACHE_KEY_DB_EVAL_OBJ_UNIQUE_KEY = "db_eval_obj_unique_key";

    public AnonAdjustCacheHelper(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }
    /**
     * 初始化待删除评估对象id缓存
     */
    public  void initDeleteEvalObjId() {
        // Replaces any ids collected so far with an empty list for each content row, which is why
        // resetCache can simply call this.
        String evalContentCacheMap = this.getEvalContentCacheMapStr();
        view.getPageCache().put(DEL_EVAL_OBJ_ID_MAP, evalContentCacheMap);
    }

    /**
     * 获取Json字符串对象
     * @return Json字符串对象
     */
    private String getEvalContentCacheMapStr() {
        // Passing true to getDataEntity gets the full entity, so every content row and its
        // sub-entries are present.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection contentDyObjColl = dataEntity.getDynamicObjectCollection("contententryentity");
        Map<Long, List<Long>> cacheDelEvlObjIdMap = Maps.newHashMapWithExpectedSize(contentDyObjColl.size());
        for (DynamicObject contentObj : contentDyObjColl) {
            // Each content row id gets an empty list up front, so later lookups by content id find
            // a list to append to instead of null.
            cacheDelEvlObjIdMap.put(contentObj.getLong("id"), Lists.newArrayList());
        }
        return SerializationUtils.toJsonString(cacheDelEvlObjIdMap);
    }

    /**
     * 获取Json字符串对象
     * @return Json字符串对象
     */
    private String getCustomEvalContentCacheMapStr() {
        // Builds the same id-to-empty-list shape as the delete-id map, but the list elements are
        // object maps rather than ids.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection contentDyObjColl = dataEntity.getDynamicObjectCollection("contententryentity");
        Map<Long, List<Map<String, Object>>> cacheDelEvlObjIdMap = Maps.newHashMapWithExpectedSize(contentDyObjColl.size());
        for (DynamicObject contentObj : contentDyObjColl) {
            cacheDelEvlObjIdMap.put(contentObj.getLong("id"), Lists.newArrayList());
        }
        return SerializationUtils.toJsonString(cacheDelEvlObjIdMap);
    }

    /**
     * 初始化自定义评估对象缓存List
     */
    public void initCustomEvalObjList() {
        // The add and delete caches start with the same empty per-content lists, and the set of
        // existing keys is taken from the current form data.
        initCustomEvalObjList(CACHE_KEY_ADD_EVAL_OBJ_INFO);
        initCustomEvalObjList(CACHE_KEY_DEL_EVAL_OBJ_INFO);
        initDbEvalObjUniqueSet();
    }

    /**
     * Records the unique key of every evaluation object already under each content row, so later
     * adds can tell new objects from existing ones.
     */
    private void initDbEvalObjUniqueSet() {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection contentDyObjColl = dataEntity.getDynamicObjectCollection("contententryentity");
        Map<Long, Set<String>> cacheDelEvlObjIdMap = Maps.newHashMapWithExpectedSize(contentDyObjColl.size());
        for (DynamicObject contentObj : contentDyObjColl) {
            // 获取当前评估内容下的评估对象列表
            DynamicObjectCollection evalObjColl = contentObj.getDynamicObjectCollection("objinfopersubentry");
            // The key is the "depempfid" value when "perdatasource" is "1"; otherwise it is
            // "pername" followed by "telephone", for example "A" and "123" give "A123".
            Set<String> evalObjUniqueKey = getEvalObjUniqueKeyByDynColl(evalObjColl, "perdatasource", "pername");
            cacheDelEvlObjIdMap.put(contentObj.getLong("id"), evalObjUniqueKey);
        }
        view.getPageCache().put(CACHE_KEY_DB_EVAL_OBJ_UNIQUE_KEY, SerializationUtils.toJsonString(cacheDelEvlObjIdMap));
    }

    /**
     * The name points at deletion, but this returns the per-content sets of existing object keys
     * written by initDbEvalObjUniqueSet.
     */
    public Map<Long, Set<String>> getCacheDelEvlObjIdMap() {
        String cacheDelEvlObjIdMap = view.getPageCache().get(CACHE_KEY_DB_EVAL_OBJ_UNIQUE_KEY);
        try {
            // The JSON is parsed with Long keys and Set values; a parse IOException is rethrown as
            // an unchecked exception.
            return (Map<Long, Set<String>>) HRJSONUtils.cast(cacheDelEvlObjIdMap, Map.class, new Class[]{Long.class, Set.class});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Duplicate keys collapse, because the keys are collected into a Set.
     */
    private Set<String> getEvalObjUniqueKeyByDynColl(List<DynamicObject> evalObjColl, String dataSourceKey, String nameKey) {
        return evalObjColl.stream()
                .map(obj -> getUniqueKeyByDynObj(obj,dataSourceKey,nameKey))
                .collect(Collectors.toSet());
    }

    private String getUniqueKeyByDynObj(DynamicObject evalObjectDynObj,String dataSourceKey,String nameKey) {
        String dataSource = evalObjectDynObj.getString(dataSourceKey);
        // Type "1" marks an object identified by its "depempfid"; any other value, including null,
        // falls through to the name-plus-phone key.
        if ("1".equals(dataSource)) {
           return evalObjectDynObj.getString("depempfid");
        }
        // getString results are joined directly, so a null name or phone appears as the text
        // "null" inside the key.
        return evalObjectDynObj.getString(nameKey) + evalObjectDynObj.getString("telephone");
    }

    /**
     * 初始化缓存信息
     * @param cacheKey 缓存key
     */
    public void initCustomEvalObjList(String cacheKey) {
        // Overwrites the given key with empty per-content lists, discarding anything cached there
        // before.
        String evalContentCacheMap = this.getCustomEvalContentCacheMapStr();
        view.getPageCache().put(cacheKey, evalContentCacheMap);
    }
    /**
     * 缓存集合
     * @param cacheKey 缓存key
     * @param evalObjList 缓存value
     */
    public void cacheCustomEvalObjList(String cacheKey, Map<Long, List<Map<String, Object>>> evalObjList) {
        // The whole map is serialized and replaces the old value; lists for other content ids are
        // kept only if they are in this map.
        view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(evalObjList));
    }

    /**
     *获取对应缓存
     * @param cacheKey 缓存key
     * @return 对应缓存value信息
     */
    public Map<Long, List<Map<String, Object>>> getCustomEvalObjListCache(String cacheKey) {
        // Values come back as plain lists whose elements are whatever the JSON parser makes of
        // each object map.
        String customEvalObjCache = view.getPageCache().get(cacheKey);
        try {
            return (Map<Long, List<Map<String, Object>>>) HRJSONUtils.cast(customEvalObjCache, Map.class, new Class[]{Long.class, List.class});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * 缓存待删除的自定义评估对象
     * @param delEvalObjList 待删除的自定义评估对象列表
     */
    public void cacheCustomEvalObjDelCache(List<Map<String, Object>> delEvalObjList) {
        // Writes the given list as it is under the delete key, replacing the cached value.
        view.getPageCache().put(CACHE_KEY_DEL_EVAL_OBJ_INFO, SerializationUtils.toJsonString(delEvalObjList));
    }

    /**
     * 重置缓存信息
     */
    public void resetCache() {
        this.initDeleteEvalObjId();
    }


    /**
     * 获取指定评估内容下要删除的评估对象id
     * @param evalContentId 评估内容id
     * @return 评估对象id
     */
    public  List<Long> getDeleteEvalObjId(long evalContentId) {
        // Returns null if the content id was not present when initDeleteEvalObjId ran.
        Map<Long, List<Long>> cacheEvalObjDelIdMap = this.getDeleteEvalObjIdByTask();
        return cacheEvalObjDelIdMap.get(evalContentId);
    }

    public Map<Long, List<Long>> getDeleteEvalObjIdByTask() {
        String idListStr = view.getPageCache().get(DEL_EVAL_OBJ_ID_MAP);
        try {
            return (Map<Long, List<Long>>) HRJSONUtils.cast(idListStr, Map.class, new Class[]{Long.class, List.class});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 添加删除的id
     * @param idList 待删除id集合
     */
    public  void addDeleteEvalObjId(List<Long> idList, IFormView view) {
        // 从参数中取出当前评估对象所在评估内容id
        String evalContentIdStr = (String)view.getFormShowParameter().getCustomParam("evalContentId");
        // The content id is read from the passed view's show parameters, while the ids are stored
        // in this helper's own view cache; the parameter must be a numeric string or parseLong
        // throws.
        this.addDeleteEvalObjId(idList, Long.parseLong(evalContentIdStr));
    }

    /**
     * 添加删除的id
     * @param idList 待删除id集合
     * @param evalContentId 评估内容
     */
    public void addDeleteEvalObjId(List<Long> idList, long evalContentId) {
        Map<Long, List<Long>> delEvalObjIdMap = this.getDeleteEvalObjIdByTask();
        // The content id must have been seeded by initDeleteEvalObjId; otherwise the list is null.
        List<Long> delEvalObjIdList = delEvalObjIdMap.get(evalContentId);
        // Ids are appended without checking for duplicates, so adding the same id twice stores it
        // twice.
        delEvalObjIdList.addAll(idList);
        String cacheDelEvlObjIdStr = SerializationUtils.toJsonString(delEvalObjIdMap);
        view.getPageCache().put(DEL_EVAL_OBJ_ID_MAP, cacheDelEvlObjIdStr);
    }
    public  void removeDeleteEvalObjIdIfExist(List<Long> removeIdList, long evalContentId) {
        // An empty or null list returns early, without reading or rewriting the cache.
        if (CollectionUtils.isEmpty(removeIdList)) {
            return;
        }
        Map<Long, List<Long>> allDeleteEvalObjId = this.getDeleteEvalObjIdByTask();
        List<Long> delEvalObjIdList = allDeleteEvalObjId.get(evalContentId);
        // List.remove(Object) drops only the first match of each id, so an id added twice still
        // leaves one copy.
        removeIdList.forEach(delEvalObjIdList::remove);
        String cacheDelEvlObjIdStr = SerializationUtils.toJsonString(allDeleteEvalObjId);
        view.getPageCache().put(DEL_EVAL_OBJ_ID_MAP, cacheDelEvlObjIdStr);
    }
    /**
     * 初始化待删除评估人员缓存
     */
    public void initDeleteEvaluatorNumber() {
        // Stores an empty JSON list, so getDeleteEvaluatorNumber returns an empty list rather than
        // null after init.
        List<String> evaluatorDelList = Lists.newArrayList();
        String cacheDelEvlObjIdStr = SerializationUtils.toJsonString(evaluatorDelList);
        view.getPageCache().put(DEL_EVALUATOR_NUM_LIST, cacheDelEvlObjIdStr);
    }
    /**
     * 获取待删除评估人员编号
     * @return 待删除评估人员编号列表
     */
    public List<String> getDeleteEvaluatorNumber() {
        String idListStr = view.getPageCache().get(DEL_EVALUATOR_NUM_LIST);
        try {
            return (List<String>) HRJSONUtils.cast(idListStr, List.class, new Class[]{String.class});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 添加删除的评估人
     * @param numberList 评估人编号
     */
    public void addDeleteEvaluatorNumber(List<String> numberList) {
        // Numbers are appended to what is already cached, and duplicates are kept.
        List<String> evaluatorCache = this.getDeleteEvaluatorNumber();
        evaluatorCache.addAll(numberList);
        String cacheEvaluatorIdStr = SerializationUtils.toJsonString(evaluatorCache);
        view.getPageCache().put(DEL_EVALUATOR_NUM_LIST, cacheEvaluatorIdStr);
    }

    /**
     * Unlike addDeleteEvaluatorNumber, this replaces the whole cached list with the given numbers.
     */
    public void cacheDeleteEvaluatorNumber(List<String> numberList) {
        String cacheEvaluatorIdStr = SerializationUtils.toJsonString(numberList);
        view.getPageCache().put(DEL_EVALUATOR_NUM_LIST, cacheEvaluatorIdStr);
    }

    /**
     * 重置缓存评估人
     */
    public void resetEvaluatorCache() {
        // Clears only the evaluator numbers; the delete-id map and other keys stay as they are.
        this.initDeleteEvaluatorNumber();
    }

    /**
     * 缓存主体信息存储
     * @param mainBodyMap 主体信息存储Map
     */
    public void cacheAnonMainBodyMap(Map<String, AnonMainBody> mainBodyMap) {
        // Keys are kept as strings, and each AnonMainBody is serialized with the map.
        view.getPageCache().put(ANON_MAIN_BODY, SerializationUtils.toJsonString(mainBodyMap));
    }

    /**
     * 获取主体信息缓存Map
     * @return 主体信息缓存Map
     */
    public Map<String,AnonMainBody> getAnonMainBodyMap() {
        String mainBodyStr = view.getPageCache().get(ANON_MAIN_BODY);
        try {
            // Values are rebuilt as AnonMainBody objects from the JSON.
            return (Map<String, AnonMainBody>) HRJSONUtils.cast(mainBodyStr, Map.class, new Class[]{String.class, AnonMainBody.class});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 缓存评估人数据
     * @param evaluatorMap 评估人Map缓存
     */
    public void cacheAnonEvaluatorRowMap(Map<String, AnonEntryRow> evaluatorMap) {
        view.getPageCache().put(ANON_EVALUATOR_DATA, SerializationUtils.toJsonString(evaluatorMap));
    }

    /**
     * 获取当前评估人数据
     * @return 当前评估人数据
     */
    public Map<String,AnonEntryRow> getAnonEvaluatorRowMap() {
        String evaluatorStr = view.getPageCache().get(ANON_EVALUATOR_DATA);
        try {
            // Values are rebuilt as AnonEntryRow objects; keys are matched against evaluator
            // numbers in getAnonEvaluatorRowMapExcludedDelete.
            return (Map<String, AnonEntryRow>) HRJSONUtils.cast(evaluatorStr, Map.class, new Class[]{String.class, AnonEntryRow.class});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取当前可展示的评估人数据（排除已删除人员）
     * @return 当前评估人数据
     */
    public Map<String,AnonEntryRow> getAnonEvaluatorRowMapExcludedDelete() {
        Map<String, AnonEntryRow> anonEvaluatorRowMap = getAnonEvaluatorRowMap();
        List<String> deleteEvaluatorNumber = getDeleteEvaluatorNumber();
        if (CollectionUtils.isNotEmpty(deleteEvaluatorNumber)) {
            // Entries whose key is in the delete list are dropped from the freshly parsed map, for
            // example keys "E1", "E2" with "E2" deleted leave only "E1"; the cached rows are not
            // changed.
            anonEvaluatorRowMap.entrySet().removeIf(map -> deleteEvaluatorNumber.contains(map.getKey()));
        }
        return anonEvaluatorRowMap;
    }


}
