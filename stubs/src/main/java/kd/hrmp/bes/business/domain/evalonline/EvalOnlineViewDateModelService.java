// Stand-in for the evaluation-service library's reading of the evaluation page: its task and contents as stored,
// the page's own content rows, and the answers the page keeps in its cache under each content id.
package kd.hrmp.bes.business.domain.evalonline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

public class EvalOnlineViewDateModelService {
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

    /** The page's task as stored, with every content. */
    public DynamicObject getEvalTaskWithAllContent(IFormView view) {
        DynamicObject evalTask = view.getModel().getDataEntity().getDynamicObject("evaltask");
        return EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTask.getLong("id"));
    }

    /** The page's task as stored, holding only the content. */
    public DynamicObject getEvalTaskWithContent(IFormView view, Long contentId) {
        DynamicObject evalTask = getEvalTaskWithAllContent(view);
        evalTask.getDynamicObjectCollection("contententryentity").removeIf(content -> content.getLong("id") != contentId);
        return evalTask;
    }

    public DynamicObject getEvalContentById(IFormView view, Long contentId) {
        return EVAL_VIEW_DOMAIN_SERVICE.getContentById(getEvalTaskWithAllContent(view).getDynamicObjectCollection("contententryentity"), contentId);
    }

    /** The stored contents that the page holds for the evaluator. */
    public List<DynamicObject> getEvalAllContentByTask(IFormView view) {
        List<Long> contentIds = JSON.parseArray(view.getPageCache().get("contentIds"), Long.class);
        return getEvalTaskWithAllContent(view).getDynamicObjectCollection("contententryentity").stream()
                .filter(content -> contentIds.contains(content.getLong("id"))).collect(Collectors.toList());
    }

    /** The page's own row of the content: its objects in objsubentryentity. */
    public DynamicObject getEvalContentDoById(IFormView view, Long contentId) {
        DynamicObjectCollection contents = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        return contents.stream().filter(content -> content.getLong("id") == contentId).findFirst().orElse(null);
    }

    /** The page's answers of the content by object. */
    @SuppressWarnings("unchecked")
    public Map<Long, List<ResultObjectDTO>> getCacheResultObjectDTOMap(IFormView view, Long contentId) {
        Map<Long, Map<Long, ResultObjectDTO>> results = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(contentId)));
        Map<Long, List<ResultObjectDTO>> byObj = new LinkedHashMap<>();
        if (results != null) {
            results.forEach((objId, objResults) -> byObj.put(objId, new ArrayList<>(objResults.values())));
        }
        return byObj;
    }

    /** The page's answers of the content for the object. */
    public Map<Long, List<ResultObjectDTO>> getCacheResultObjectDTOMap(IFormView view, Long contentId, Long objId) {
        Map<Long, List<ResultObjectDTO>> byObj = new LinkedHashMap<>();
        byObj.put(objId, getCacheResultObjectDTOMap(view, contentId).getOrDefault(objId, new ArrayList<>()));
        return byObj;
    }

    /** Keeps each object's total on the page. */
    public void setTotalScore(IFormView view, Long contentId, Map<Long, ResultObjectDTO> totals) {
        EvalViewCacheService cacheService = new EvalViewCacheService();
        totals.forEach((objId, total) -> cacheService.updateCacheByObjScore(view, contentId, objId, total.getNumerical()));
    }
}
