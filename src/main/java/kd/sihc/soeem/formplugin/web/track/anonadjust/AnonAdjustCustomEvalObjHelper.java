/*
 * Runs on a child form whose show parameters carry "evalContentId", and edits the custom
 * evaluation object lists kept per content id in the parent view's page cache. Each add or remove
 * reads the whole map for a cache key, changes only the list for the current content id and writes
 * the map back through AnonAdjustCacheHelper. Objects are matched by a unique key: the depempfid
 * for type "1", otherwise name followed by telephone. Adding from DTOs skips objects whose key is
 * already among the existing ones, while adding from rows keeps only those whose key is among
 * them.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectDto;

/**
 * @Description 自定义评估对象
 */
public class AnonAdjustCustomEvalObjHelper {
    /**
     * Left null by the no-argument constructor, so every method that reads the view needs the
     * other constructor.
     */
    IFormView formView;

    public AnonAdjustCustomEvalObjHelper() {}
    public AnonAdjustCustomEvalObjHelper(IFormView formView) {
        this.formView = formView;
    }

    public AnonAdjustCacheHelper getCacheHelper() {
        // Each call builds a new helper on the parent view, so all of them share the parent's page
        // cache rather than this form's.
        return new AnonAdjustCacheHelper(formView.getParentView());
    }

    /**
     * 获取当前页签内容ID
     * @return 当前页签的评估内容id
     */
    public long getEvalContentIdCurTab() {
        // 从参数中取出当前评估对象所在评估内容id
        String evalContentIdStr = (String)formView.getFormShowParameter().getCustomParam("evalContentId");
        // The parameter must be a numeric string; null or non-numeric text makes parseLong throw.
        return Long.parseLong(evalContentIdStr);
    }

    /**
     * 添加评估对象缓存数据
     * @param cacheKey 缓存key
     * @param evalObjectDtoList 评估对象dto列表
     */
    public void addEvalObjDtoListCache(String cacheKey, List<EvalObjectDto> evalObjectDtoList) {
        // 获取初始化的页面缓存
        Map<Long, List<Map<String, Object>>> evalObjCacheInfo = getCacheHelper().getCustomEvalObjListCache(cacheKey);
        long evalContentId = getEvalContentIdCurTab();
        // This list is an element of evalObjCacheInfo, so adding to it changes the map that is
        // written back at the end.
        List<Map<String, Object>> evalObjList = evalObjCacheInfo.get(evalContentId);
        Map<Long, Set<String>> dbEvalObjUniqueSet = getCacheHelper().getCacheDelEvlObjIdMap();
        long evalContentIdCurTab = getEvalContentIdCurTab();
        Set<String> curContentEvalObjUniqueSet = dbEvalObjUniqueSet.get(evalContentIdCurTab);
        for (EvalObjectDto rowDyObj : evalObjectDtoList) {
           // 已存在的评估对象不重复添加
           String uniqueKeyByDto = getUniqueKeyByDto(rowDyObj);
            // The existing-key set must hold this content id, which initDbEvalObjUniqueSet
            // provides for every content row.
            if (curContentEvalObjUniqueSet.contains(uniqueKeyByDto)) {
                continue;
            }
            // 构建评估对象缓存信息
            Map<String, Object> evalObjMap = Maps.newHashMapWithExpectedSize(4);
            // 评估对象的类型
            String dataSource = rowDyObj.getEvalObjType();
            // Only the fields needed later are stored: "depempId" for type "1", and name,
            // telephone and "outEvalObjId" for type "2"; other types keep just the type.
            evalObjMap.put("evalObjType", dataSource);
            // 内部评估对象
            if ("1".equals(dataSource)) {
                long rowDepEmpId = rowDyObj.getDepEmpFid();
                evalObjMap.put("depempId", rowDepEmpId);
            }
            // 外部评估对象
            if ("2".equals(dataSource)) {
                String name = rowDyObj.getEvalObjectInfo().getName();
                String phone = rowDyObj.getEvalObjectInfo().getPhone();
                evalObjMap.put("name", name);
                evalObjMap.put("telephone", phone);
                // 外部评估对象的时候，额外保存评估对象的id
                evalObjMap.put("outEvalObjId", rowDyObj.getEvalObjId());
            }
            evalObjList.add(evalObjMap);
        }
        // Writes the whole map back so the additions survive, since the list was changed only in
        // memory.
        getCacheHelper().cacheCustomEvalObjList(cacheKey, evalObjCacheInfo);

    }
    /**
     * 添加评估对象缓存数据
     * @param cacheKey 缓存key
     * @param evalObjColl 评估对象集合
     */
    public void addDynamicObjCollCache(String cacheKey, List<DynamicObject> evalObjColl) {
        // 获取初始化的页面缓存
        Map<Long, List<Map<String, Object>>> evalObjCacheInfo = getCacheHelper().getCustomEvalObjListCache(cacheKey);
        long evalContentId = getEvalContentIdCurTab();
        List<Map<String, Object>> evalObjList = evalObjCacheInfo.get(evalContentId);
        Map<Long, Set<String>> dbEvalObjUniqueSet = getCacheHelper().getCacheDelEvlObjIdMap();
        long evalContentIdCurTab = getEvalContentIdCurTab();
        Set<String> curContentEvalObjUniqueSet = dbEvalObjUniqueSet.get(evalContentIdCurTab);
        for (DynamicObject rowDyObj : evalObjColl) {
            // 只处理当前评估内容下已存在的评估对象
            String uniqueKeyByDynObj = getUniqueKeyByDynObj(rowDyObj,"datasources","name");
            // The opposite of the DTO version: rows whose key is not among the existing objects
            // are skipped.
            if (!curContentEvalObjUniqueSet.contains(uniqueKeyByDynObj)) {
                continue;
            }
            // 构建评估对象缓存信息
            Map<String, Object> evalObjMap = Maps.newHashMapWithExpectedSize(4);
            // 评估对象的类型
            String dataSource = rowDyObj.getString("datasources");
            evalObjMap.put("evalObjType", dataSource);
            // 内部评估对象
            if ("1".equals(dataSource)) {
                // The key check uses the "datasources" and "name" fields, while "depempfid",
                // "telephone" and "evalobjid" are read under fixed names.
                long rowDepEmpId = rowDyObj.getLong("depempfid");
                evalObjMap.put("depempId", rowDepEmpId);
            }
            // 外部评估对象
            if ("2".equals(dataSource)) {
                String name = rowDyObj.getString("name");
                String phone = rowDyObj.getString("telephone");
                evalObjMap.put("name", name);
                evalObjMap.put("telephone", phone);
                // 外部评估对象的时候，额外保存评估对象的id
                evalObjMap.put("outEvalObjId", rowDyObj.getLong("evalobjid"));
            }
            evalObjList.add(evalObjMap);
        }
        getCacheHelper().cacheCustomEvalObjList(cacheKey, evalObjCacheInfo);

    }

    /**
     * 移除已移除的自定义评估对象
     * @param cacheKey 移除的key
     * @param evalObjColl 待移除的评估数据集合
     */
    public void removeCacheIfNeed(String cacheKey, List<DynamicObject> evalObjColl) {
        // 获取初始化的页面缓存
        Map<Long, List<Map<String, Object>>> evalObjCacheInfo = getCacheHelper().getCustomEvalObjListCache(cacheKey);
        long evalContentId = getEvalContentIdCurTab();
        // 重新获取评估对象集合
        List<Map<String, Object>> evalObjList = evalObjCacheInfo.get(evalContentId);
        Set<String> waitDelEvalObjKeySet = getEvalObjUniqueKeyByDynColl(evalObjColl,"datasources","name");

        // The key is rebuilt from the cached map the same way getUniqueKeyByDynObj builds it, so
        // cached entries and the given rows can be compared: depempId as text for type "1",
        // otherwise name plus telephone.
        evalObjList.removeIf((evalObjListVar) -> {
            String matchKey;
            if ("1".equals(String.valueOf(evalObjListVar.get("evalObjType")))) {
                matchKey = String.valueOf(evalObjListVar.get("depempId"));
            } else {
                // Any type other than "1", including a missing one, is matched by name plus
                // telephone.
                matchKey = evalObjListVar.get("name") + String.valueOf(evalObjListVar.get("telephone"));
            }
            return waitDelEvalObjKeySet.contains(matchKey);
        });
        getCacheHelper().cacheCustomEvalObjList(cacheKey, evalObjCacheInfo);
    }

    /**
     * 移除已移除的自定义评估对象
     * @param cacheKey 移除的key
     * @param evalObjectDtoList 待移除的评估数据集合
     */
    public void removeEvalObjDtoCacheIfNeed(String cacheKey, List<EvalObjectDto> evalObjectDtoList) {
        // 获取初始化的页面缓存
        Map<Long, List<Map<String, Object>>> evalObjCacheInfo = getCacheHelper().getCustomEvalObjListCache(cacheKey);
        long evalContentId = getEvalContentIdCurTab();
        // 重新获取评估对象集合
        List<Map<String, Object>> evalObjList = evalObjCacheInfo.get(evalContentId);
        // DTO keys use the name from getEvalObjectInfo, the name that addEvalObjDtoListCache stores.
        Set<String> waitDelEvalObjKeySet = getEvalObjUniqueKeyByDtoList(evalObjectDtoList);

        evalObjList.removeIf((evalObjListVar) -> {
            String matchKey;
            if ("1".equals(String.valueOf(evalObjListVar.get("evalObjType")))) {
                matchKey = String.valueOf(evalObjListVar.get("depempId"));
            } else {
                matchKey = evalObjListVar.get("name") + String.valueOf(evalObjListVar.get("telephone"));
            }
            return waitDelEvalObjKeySet.contains(matchKey);
        });
        // The filtered list is still inside evalObjCacheInfo, so writing the map back saves the
        // removals.
        getCacheHelper().cacheCustomEvalObjList(cacheKey, evalObjCacheInfo);
    }

    public Set<String> getEvalObjUniqueKeyByDtoList(List<EvalObjectDto> evalObjectDtoList) {
       return evalObjectDtoList.stream()
               .map(this::getUniqueKeyByDto)
               .collect(Collectors.toSet());
    }

    public Set<String> getEvalObjUniqueKeyByDynColl(List<DynamicObject> evalObjColl, String dataSourceKey, String nameKey) {
        return evalObjColl.stream()
                .map(obj -> getUniqueKeyByDynObj(obj,dataSourceKey,nameKey))
                .collect(Collectors.toSet());
    }

    public String getUniqueKeyByDto(EvalObjectDto evalObjectDto) {
        String dataSource = evalObjectDto.getEvalObjType();
        // 内部评估对象
        if ("1".equals(dataSource)) {
            // The long depempfid becomes its decimal text, for example 1001 gives "1001".
            return String.valueOf(evalObjectDto.getDepEmpFid());
        }
        // 外部评估对象
        return evalObjectDto.getEvalObjectInfo().getName() + evalObjectDto.getEvalObjectInfo().getPhone();
    }

    /**
     * The data-source and name field names are passed in because entity rows and cache rows use
     * different field names.
     */
    public String getUniqueKeyByDynObj(DynamicObject evalObjectDynObj,String dataSourceKey,String nameKey) {
        String dataSource = evalObjectDynObj.getString(dataSourceKey);
        // 内部评估对象
        if ("1".equals(dataSource)) {
            return evalObjectDynObj.getString("depempfid");
        }
        // 外部评估对象
        return evalObjectDynObj.getString(nameKey) + evalObjectDynObj.getString("telephone");
    }

}
