package kd.sihc.soeem.business.formservice.evalonline;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.evalonline.draw.EvalPaperDraw;
import kd.sihc.soeem.business.formservice.evalonline.draw.EvalPaperDrawFactory;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Moves answers between the paper page and the evaluation page. The evaluation page keeps the
 * answers of a content in its page cache under the content id: evaluated object id to indicator
 * id to result.
 */
public final class PaperPageHelper {
    private PaperPageHelper() {
    }

    /** The paper page shown on the evaluation page, or null. */
    public static IFormView getPaperView(IFormView view) {
        String pageId = view.getPageCache().get("paperPageId");
        return pageId == null ? null : view.getView(pageId);
    }

    @SuppressWarnings("unchecked")
    public static Map<Long, Map<Long, ResultObjectDTO>> getResults(IFormView view, long contentId) {
        Map<Long, Map<Long, ResultObjectDTO>> results = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(contentId)));
        return results == null ? new LinkedHashMap<>() : results;
    }

    public static void putResults(IFormView view, long contentId, Map<Long, Map<Long, ResultObjectDTO>> results) {
        view.getPageCache().put(String.valueOf(contentId), BesSerializationUtils.serialize(results));
    }

    public static void recordResultByEvalObjForButton(long objId, DynamicObject content, IFormView view) {
        IFormView paper = getPaperView(view);
        if (paper != null && isPaperOf(paper, true, objId)) {
            record(view, paper, content.getLong("id"));
        }
    }

    public static void recordResultByIndicatorForButton(long indicatorId, DynamicObject content, IFormView view) {
        IFormView paper = getPaperView(view);
        if (paper != null && isPaperOf(paper, false, indicatorId)) {
            record(view, paper, content.getLong("id"));
        }
    }

    /** Whether the paper is the one of the object (or of the indicator). */
    private static boolean isPaperOf(IFormView paper, boolean objectPaper, long paperId) {
        EvalPaperDraw draw = EvalPaperDrawFactory.getEvalPaperDrawInstance(paper.getFormShowParameter());
        return draw.isObjectPaper() == objectPaper && draw.getPaperId() == paperId;
    }

    /** Takes the answers of the paper into the page's results of the content. */
    public static void record(IFormView view, IFormView paper, long contentId) {
        EvalPaperDraw draw = EvalPaperDrawFactory.getEvalPaperDrawInstance(paper.getFormShowParameter());
        Map<Long, Map<Long, ResultObjectDTO>> results = getResults(view, contentId);
        for (ResultObjectDTO result : draw.readResults(paper.getModel())) {
            results.computeIfAbsent(result.getEvalObjId(), id -> new LinkedHashMap<>()).put(result.getIndicatorId(), result);
        }
        putResults(view, contentId, results);
    }

    /** Gives every object of the page's content a result for each indicator, empty where none is kept. */
    public static void initResultIndicatorInfo(DynamicObject contentEntry, IFormView view) {
        long contentId = contentEntry.getLong("id");
        DynamicObject content = new EvalOnlineViewDateModelService().getEvalContentById(view, contentId);
        Map<Long, Map<Long, ResultObjectDTO>> results = getResults(view, contentId);
        for (DynamicObject obj : contentEntry.getDynamicObjectCollection("objsubentryentity")) {
            long objId = obj.getLong("evalobjid");
            Map<Long, ResultObjectDTO> objResults = results.computeIfAbsent(objId, id -> new LinkedHashMap<>());
            for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
                objResults.computeIfAbsent(indicator.getLong("id"), id -> newResult(objId, indicator));
            }
        }
        putResults(view, contentId, results);
    }

    /** An empty result of the indicator for the object. */
    public static ResultObjectDTO newResult(long objId, DynamicObject indicator) {
        ResultObjectDTO result = new ResultObjectDTO();
        result.setEvalObjId(objId);
        result.setIndicatorId(indicator.getLong("id"));
        result.setIndicatorType(indicator.getString("indicatortype"));
        return result;
    }

    public static boolean isAnswered(ResultObjectDTO result) {
        return result.getNumerical() != null || result.getSingleChoice() != null
                || StringUtils.isNotBlank(result.getMultipleChoice()) || StringUtils.isNotBlank(result.getTextResult());
    }

    /** The paper takes no more input. */
    public static void changStatusToNotEnable(IFormView view) {
        IFormView paper = getPaperView(view);
        if (paper != null) {
            paper.setEnable(Boolean.FALSE, EvalPaperDrawFactory.getEvalPaperDrawInstance(paper.getFormShowParameter()).getKeys());
        }
    }
}
