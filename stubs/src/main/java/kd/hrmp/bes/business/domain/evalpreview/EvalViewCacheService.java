// Stand-in for the evaluation-service library's page cache of the evaluation page: statuses of the contents and
// objects, the objects' names, totals and the must-fill outcome of each content, kept as Base64 values.
package kd.hrmp.bes.business.domain.evalpreview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.hrmp.bes.common.dto.EvalOnlineObjDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

public class EvalViewCacheService {
    private static final String CONTENT_STATUS = "cache_contentstatus";
    private static final String OBJ_STATUS = "cache_objstatus";
    private static final String OBJ_INFO = "cache_objinfo";
    private static final String MUST_FILL = "cache_mustfill";

    private static <T> T get(IFormView view, String key, T empty) {
        T value = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(key));
        return value == null ? empty : value;
    }

    private static void put(IFormView view, String key, Object value) {
        view.getPageCache().put(key, SerializationUtils.serializeToBase64(value));
    }

    /** Content id to its name and status. */
    public void updateCacheByEvalStatusMap(IFormView view, Map<Long, Pair<String, String>> evalStatus) {
        put(view, CONTENT_STATUS, new LinkedHashMap<>(evalStatus));
    }

    public String getEvalOnlineDTOStatus(IFormView view, Long contentId) {
        Pair<String, String> status = get(view, CONTENT_STATUS, new LinkedHashMap<Long, Pair<String, String>>()).get(contentId);
        return status == null ? null : status.getValue();
    }

    public void updateCacheByContentStatus(IFormView view, Long contentId, String status) {
        Map<Long, Pair<String, String>> statuses = get(view, CONTENT_STATUS, new LinkedHashMap<>());
        Pair<String, String> old = statuses.get(contentId);
        statuses.put(contentId, Pair.of(old == null ? null : old.getKey(), status));
        put(view, CONTENT_STATUS, statuses);
    }

    public void updateCacheByContentStatus(IFormView view, String contentName, String status) {
        Map<Long, Pair<String, String>> statuses = get(view, CONTENT_STATUS, new LinkedHashMap<>());
        statuses.replaceAll((id, old) -> contentName.equals(old.getKey()) ? Pair.of(contentName, status) : old);
        put(view, CONTENT_STATUS, statuses);
    }

    /** Keeps the statuses of the contents given, the new ones to evaluate. */
    public void updateCacheByContentTask(IFormView view, List<DynamicObject> contents) {
        Map<Long, Pair<String, String>> old = get(view, CONTENT_STATUS, new LinkedHashMap<>());
        Map<Long, Pair<String, String>> statuses = new LinkedHashMap<>();
        for (DynamicObject content : contents) {
            statuses.put(content.getLong("id"), old.getOrDefault(content.getLong("id"),
                    Pair.of(content.getString("contentname"), EvalOnlineStatusEnum.TOEVAL.getCode())));
        }
        put(view, CONTENT_STATUS, statuses);
    }

    /** The objects of the content, in order, with their statuses. */
    public void updateCacheByEvalSubStatusMap(IFormView view, Map<Long, String> statusMap, Long contentId, String contentName) {
        ArrayList<EvalOnlineObjDTO> objects = new ArrayList<>();
        statusMap.forEach((objId, status) -> objects.add(new EvalOnlineObjDTO(objId, status)));
        put(view, OBJ_STATUS + contentId, objects);
    }

    public List<EvalOnlineObjDTO> getEvalOnlineObjListDTOPageCache(IFormView view, Long contentId) {
        return get(view, OBJ_STATUS + contentId, null);
    }

    private static EvalOnlineObjDTO find(List<EvalOnlineObjDTO> objects, Long objId) {
        return objects.stream().filter(obj -> obj.getEvalObjId() == objId).findFirst().orElse(null);
    }

    public String getEvalOnlineObjDTOStatus(IFormView view, Long contentId, Long objId) {
        EvalOnlineObjDTO obj = find(get(view, OBJ_STATUS + contentId, new ArrayList<>()), objId);
        return obj == null ? null : obj.getStatus();
    }

    public BigDecimal getEvalOnlineObjDTOScore(IFormView view, Long contentId, Long objId) {
        EvalOnlineObjDTO obj = find(get(view, OBJ_STATUS + contentId, new ArrayList<>()), objId);
        return obj == null ? null : obj.getScore();
    }

    public void updateCacheByObjStatus(IFormView view, Long contentId, String status, Long objId) {
        List<EvalOnlineObjDTO> objects = get(view, OBJ_STATUS + contentId, new ArrayList<>());
        EvalOnlineObjDTO obj = find(objects, objId);
        if (obj == null) {
            objects.add(new EvalOnlineObjDTO(objId, status));
        } else {
            obj.setStatus(status);
        }
        put(view, OBJ_STATUS + contentId, objects);
    }

    public void updateCacheByObjScore(IFormView view, Long contentId, Long objId, BigDecimal score) {
        List<EvalOnlineObjDTO> objects = get(view, OBJ_STATUS + contentId, new ArrayList<>());
        EvalOnlineObjDTO obj = find(objects, objId);
        if (obj != null) {
            obj.setScore(score);
            put(view, OBJ_STATUS + contentId, objects);
        }
    }

    /** Submit all is offered when no object of any content is left to evaluate and some is not submitted yet. */
    public boolean funcJudgeSubmitAll(IFormView view, Long contentId) {
        List<EvalOnlineObjDTO> objects = new ArrayList<>();
        for (Long id : get(view, CONTENT_STATUS, new LinkedHashMap<Long, Pair<String, String>>()).keySet()) {
            objects.addAll(get(view, OBJ_STATUS + id, new ArrayList<>()));
        }
        return objects.stream().noneMatch(obj -> EvalOnlineStatusEnum.TOEVAL.getCode().equals(obj.getStatus()))
                && objects.stream().anyMatch(obj -> EvalOnlineStatusEnum.COMPLE.getCode().equals(obj.getStatus()));
    }

    /** The content's objects: id to name and number. */
    public void updateCacheByObjInfo(IFormView view, List<DynamicObject> evalObjList, String evalObjType, Long contentId, String contentName) {
        LinkedHashMap<Long, Pair<String, String>> objects = new LinkedHashMap<>();
        String prefix = "10".equals(evalObjType) ? "per" : "org";
        evalObjList.forEach(obj -> objects.put(obj.getLong("id"), Pair.of(obj.getString(prefix + "name"), obj.getString(prefix + "number"))));
        put(view, OBJ_INFO + contentName, objects);
    }

    public Map<Long, Pair<String, String>> getObjInfoCacheByContent(IFormView view, String contentName) {
        return get(view, OBJ_INFO + contentName, new LinkedHashMap<>());
    }

    /** Of the objects given by content name, those the page does not hold yet. */
    public Map<String, Map<Long, Pair<String, String>>> getObjInfoByCompare(IFormView view, Map<String, Map<Long, Pair<String, String>>> objects) {
        Map<String, Map<Long, Pair<String, String>>> added = new LinkedHashMap<>();
        objects.forEach((contentName, contentObjects) -> {
            Map<Long, Pair<String, String>> cached = getObjInfoCacheByContent(view, contentName);
            Map<Long, Pair<String, String>> news = new LinkedHashMap<>(contentObjects);
            news.keySet().removeAll(cached.keySet());
            if (!news.isEmpty()) {
                added.put(contentName, news);
            }
        });
        return added;
    }

    /** Takes added objects ("1") into the page: their names, and their status to evaluate. */
    public void updateCacheByObjChange(IFormView view, Map<String, Map<Long, Pair<String, String>>> objects, String change) {
        if (!"1".equals(change)) {
            return;
        }
        Map<Long, Pair<String, String>> contents = get(view, CONTENT_STATUS, new LinkedHashMap<>());
        objects.forEach((contentName, contentObjects) -> {
            Map<Long, Pair<String, String>> cached = getObjInfoCacheByContent(view, contentName);
            cached.putAll(contentObjects);
            put(view, OBJ_INFO + contentName, cached);
            contents.forEach((contentId, content) -> {
                if (contentName.equals(content.getKey())) {
                    contentObjects.keySet().forEach(objId -> updateCacheByObjStatus(view, contentId, EvalOnlineStatusEnum.TOEVAL.getCode(), objId));
                }
            });
        });
    }

    /** Content id to "SUCCESS" or the message of the must-fill items missing. */
    public void updateCacheByMustFillInfo(IFormView view, Long contentId, String mustFill) {
        Map<Long, String> mustFills = getMustFillByCache(view);
        mustFills.put(contentId, mustFill);
        put(view, MUST_FILL, mustFills);
    }

    public Map<Long, String> getMustFillByCache(IFormView view) {
        return get(view, MUST_FILL, new HashMap<>());
    }
}
