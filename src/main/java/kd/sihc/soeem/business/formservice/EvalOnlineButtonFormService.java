package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.business.formservice.evalonline.draw.EvalPaperDrawFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The buttons of the online evaluation page: the checks before save, submit, submit all and
 * waiver, the work after them, total scores and the turn to the next content.
 */
public class EvalOnlineButtonFormService {
    private static final HRBaseServiceHelper SUB_TASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");
    private static final EvalOnlineMobFormService EVAL_ONLINE_MOB_FORM_SERVICE = new EvalOnlineMobFormService();
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE = new EvalOnlineViewDateModelService();
    private static final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

    /** The content's computed total score indicator. */
    public static boolean isTotal(DynamicObject indicator) {
        return HRStringUtils.equals("2", indicator.getString("indicatorclassify")) && HRStringUtils.equals("C", indicator.getString("indicatortype"));
    }

    /**
     * The object's total: the sum of its scores and chosen option scores, at the content's
     * precision, as the result of the content's total score indicator; null when the content keeps no total.
     */
    public Map<Long, ResultObjectDTO> calCulTotalScore(DynamicObject content, Map<Long, List<ResultObjectDTO>> resultMap, Long objId) {
        if (HRStringUtils.equals("10", content.getString("indicatorevaltype"))) {
            return null;
        }
        DynamicObject totalIndicator = content.getDynamicObjectCollection("indicatorsubentry").stream()
                .filter(EvalOnlineButtonFormService::isTotal).findFirst().orElse(null);
        if (totalIndicator == null) {
            return null;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (ResultObjectDTO result : resultMap.getOrDefault(objId, Collections.emptyList())) {
            if (result.getNumerical() != null && result.getIndicatorId() != totalIndicator.getLong("id")) {
                total = total.add(result.getNumerical());
            }
        }
        ResultObjectDTO totalResult = PaperPageHelper.newResult(objId, totalIndicator);
        totalResult.setNumerical(total.setScale(content.getInt("scoreaccuracy"), RoundingMode.DOWN));
        Map<Long, ResultObjectDTO> totals = new LinkedHashMap<>(1);
        totals.put(objId, totalResult);
        return totals;
    }

    /**
     * The checks every action of the evaluator passes: the task still runs, the content is still
     * the evaluator's, and the object (when one is named) is still given and still open. A failed
     * check asks the user with its callback id and cancels the operation.
     */
    public Boolean evalOnlineSubComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content,
            IFormPlugin plugin, BeforeDoOperationEventArgs args, boolean all) {
        DynamicObject task = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTask.getLong("id"));
        String message = null;
        String callBackId = null;
        if (!HRStringUtils.equals(EvalTaskStatusEnum.IN_PROGRESS.getCode(), task.getString("evaltaskstatus"))) {
            message = ResManager.loadKDString("抱歉，评价任务已不在进行中。", "EvalOnlineButtonFormService_0", "sihc-soeem-formplugin");
            callBackId = EvalValidTypeEnum.EVAL_TASK_STATUS_ENUM.getCode();
        } else if (view.getFormShowParameter().getCustomParam("imitate") == null) {
            Map<Long, String> statusMap = EVAL_ONLINE_MOB_FORM_SERVICE.getEvalSubStatusMap(view, task.getLong("id"), content.getLong("id"),
                    content.getString("evaledobjtype"), loginParam);
            if (statusMap.isEmpty()) {
                message = ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalOnlineButtonFormService_1", "sihc-soeem-formplugin");
                callBackId = EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode();
            } else if (!all && objId != null && objId != 0L && !statusMap.containsKey(objId)) {
                message = ResManager.loadKDString("抱歉，该评价对象已被移除。", "EvalOnlineButtonFormService_2", "sihc-soeem-formplugin");
                callBackId = EvalValidTypeEnum.OBJ_DEL_ENUM.getCode();
            } else if (!all && objId != null && EvalOnlineMobFormService.isFinished(statusMap.get(objId))) {
                message = ResManager.loadKDString("该评价对象已提交或弃权，不能再修改。", "EvalOnlineButtonFormService_3", "sihc-soeem-formplugin");
                callBackId = EvalValidTypeEnum.SUBTASK_FINISH_ENUM.getCode();
            }
        }
        if (message == null) {
            return Boolean.TRUE;
        }
        view.showConfirm(message, MessageBoxOptions.OK, new ConfirmCallBackListener(callBackId, plugin));
        if (args != null) {
            args.setCancel(true);
        }
        return Boolean.FALSE;
    }

    /** A save passes the same checks as a submit of the object. */
    public void evalOnlineComValidOp(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content,
            IFormPlugin plugin, BeforeDoOperationEventArgs args) {
        evalOnlineSubComValid(view, loginParam, objId, evalTask, content, plugin, args, false);
    }

    /** Every must-fill indicator of the object is answered; else the missing ones are shown (as a message on PC, "2"). */
    public boolean doSubmitMustFillValid(IFormView view, Long objId, DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args,
            String device) {
        Map<Long, List<ResultObjectDTO>> resultMap = doSubmitAllValid(view, "1", Collections.singletonList(objId), null, content);
        Map<String, List<String>> missing = new EvalOnlineValidServiceImpl().mulPerIndicatorMustFillValid(view, resultMap, content);
        if (missing.isEmpty()) {
            return true;
        }
        List<String> lines = new ArrayList<>();
        missing.forEach((name, items) -> lines.add(name + ":" + String.join("、", items)
                + ResManager.loadKDString("评价信息不完整。", "EvalOnlineButtonFormService_4", "sihc-soeem-formplugin")));
        String title = ResManager.loadKDString("提交失败", "EvalOnlineButtonFormService_5", "sihc-soeem-formplugin");
        if (HRStringUtils.equals("2", device)) {
            view.showMessage(title, String.join("\r\n", lines), MessageTypes.Default);
        } else {
            view.showTipNotification(String.join("\r\n", lines));
        }
        if (args != null) {
            args.setCancel(true);
        }
        return false;
    }

    /** No object was given to the evaluator since the page opened; else the user is asked to take them in. */
    public boolean doObjAddValid(IFormView view, DynamicObject evalTaskWithAllContent, IFormPlugin plugin) {
        Map<String, Map<Long, Pair<String, String>>> added = EVAL_VIEW_CACHE_SERVICE.getObjInfoByCompare(view,
                new EvalViewFormService().getAllEvalCompareObjByTask(evalTaskWithAllContent));
        if (added.values().stream().allMatch(Map::isEmpty)) {
            return true;
        }
        view.showConfirm(ResManager.loadKDString("评价对象有新增，请评价新增的对象后再提交。", "EvalOnlineButtonFormService_6", "sihc-soeem-formplugin"),
                MessageBoxOptions.OK, new ConfirmCallBackListener("addnewobj", plugin));
        return false;
    }

    /**
     * The page's answers of the content, one for every indicator and object, empty where none is
     * given: by object id (response mode "1") or by indicator id.
     */
    public Map<Long, List<ResultObjectDTO>> doSubmitAllValid(IFormView view, String responseMode, List<Long> ids, LoginParamDTO loginParam,
            DynamicObject content) {
        Map<Long, Map<Long, ResultObjectDTO>> results = PaperPageHelper.getResults(view, content.getLong("id"));
        List<DynamicObject> indicators = new ArrayList<>();
        content.getDynamicObjectCollection("indicatorsubentry").stream().filter(indicator -> !isTotal(indicator)).forEach(indicators::add);
        Map<Long, List<ResultObjectDTO>> resultMap = new LinkedHashMap<>();
        for (Long id : ids) {
            List<ResultObjectDTO> list = new ArrayList<>();
            if (HRStringUtils.equals("1", responseMode)) {
                indicators.forEach(indicator -> list.add(result(results, id, indicator)));
            } else {
                indicators.stream().filter(indicator -> indicator.getLong("id") == id).findFirst()
                        .ifPresent(indicator -> results.keySet().forEach(objId -> list.add(result(results, objId, indicator))));
            }
            resultMap.put(id, list);
        }
        return resultMap;
    }

    private static ResultObjectDTO result(Map<Long, Map<Long, ResultObjectDTO>> results, long objId, DynamicObject indicator) {
        ResultObjectDTO result = results.getOrDefault(objId, Collections.emptyMap()).get(indicator.getLong("id"));
        return result == null ? PaperPageHelper.newResult(objId, indicator) : result;
    }

    /** The rows of the objects still open (neither submitted nor waived). */
    public List<Integer> getEvalPageList(Map<Long, String> statusMap, List<Long> objIdList) {
        List<Integer> open = new ArrayList<>();
        for (int index = 0; index < objIdList.size(); index++) {
            if (!EvalOnlineMobFormService.isFinished(statusMap.get(objIdList.get(index)))) {
                open.add(index);
            }
        }
        return open;
    }

    /** How many of the evaluator's contents are not submitted yet. */
    public int getNoFinishContentCount(IFormView view) {
        List<Long> contentIds = JSON.parseArray(view.getPageCache().get("contentIds"), Long.class);
        LoginParamDTO loginParam = EVAL_ONLINE_MOB_FORM_SERVICE.getLoginParam(view);
        return (int) EVAL_ONLINE_MOB_FORM_SERVICE.getAllEvalStatusByContent(view, loginParam.getEvalTaskId(), contentIds, null, loginParam)
                .values().stream().filter(status -> !EvalOnlineStatusEnum.EVALED.getCode().equals(status)).count();
    }

    /** After a waiver, a submit of everything or a turn to the next content passes its checks, the user confirms it. */
    public void afterDoOp(IFormView view, String operateKey, OperationResult operationResult, IFormPlugin plugin) {
        if (!operationResult.isSuccess()) {
            return;
        }
        String message;
        if ("dowaiver".equals(operateKey)) {
            message = ResManager.loadKDString("弃权后将不再允许评价该对象，确定弃权？", "EvalOnlineButtonFormService_7", "sihc-soeem-formplugin");
        } else if ("dosubmitall".equals(operateKey)) {
            message = ResManager.loadKDString("提交后将不再允许修改，确定提交全部评价？", "EvalOnlineButtonFormService_8", "sihc-soeem-formplugin");
        } else if ("donextcon".equals(operateKey)) {
            message = ResManager.loadKDString("确定进入下一套内容？", "EvalOnlineButtonFormService_9", "sihc-soeem-formplugin");
        } else {
            return;
        }
        view.showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, plugin));
    }

    /** The object's total from the answers on its paper, shown on the paper and on its card. */
    public BigDecimal deFocusCalcTotalScore(IFormView view, Long objId, DynamicObject evalTask, DynamicObject content) {
        PaperPageHelper.recordResultByEvalObjForButton(objId, content, view);
        Map<Long, List<ResultObjectDTO>> resultMap = doSubmitAllValid(view, "1", Collections.singletonList(objId), null, content);
        Map<Long, ResultObjectDTO> total = calCulTotalScore(content, resultMap, objId);
        if (total == null) {
            return null;
        }
        BigDecimal score = total.get(objId).getNumerical();
        IFormView paper = PaperPageHelper.getPaperView(view);
        if (paper != null) {
            EvalPaperDrawFactory.getEvalPaperDrawInstance(paper.getFormShowParameter()).setTotal(paper, score);
        }
        setCardScore(view, objId, score);
        return score;
    }

    private static void setCardScore(IFormView view, long objId, BigDecimal score) {
        String entry = view.getPageCache().get("subentry");
        if (!"perinfoentity".equals(entry) && !"orginfoentity".equals(entry)) {
            return;
        }
        new EvalViewFormService().setAllPerTotal(view, entry, Collections.singletonMap(objId, score.toString()));
    }

    /** The object is waived: its sub-task keeps no answers and takes no more. */
    public void doWaiver(IFormView view, DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args, Long objId, String evalObjType,
            LoginParamDTO loginParam) {
        finish(view, evalTask, content, objId, loginParam, EvalOnlineStatusEnum.WAIVER.getCode(), new ArrayList<>());
    }

    /** The object is submitted with the answers on its paper. */
    public void doSubmitOperation(IFormView view, Long objId, String evalObjType, LoginParamDTO loginParam, DynamicObject evalTask, DynamicObject content) {
        PaperPageHelper.recordResultByEvalObjForButton(objId, content, view);
        List<ResultObjectDTO> results = doSubmitAllValid(view, "1", Collections.singletonList(objId), loginParam, content).get(objId);
        finish(view, evalTask, content, objId, loginParam, EvalOnlineStatusEnum.EVALED.getCode(), results);
    }

    /** Writes the object's sub-task in its final status and the task's results, as submit all does, and shows it, the paper locked. */
    private static void finish(IFormView view, DynamicObject evalTask, DynamicObject content, long objId, LoginParamDTO loginParam, String status,
            List<ResultObjectDTO> results) {
        long contentId = content.getLong("id");
        Map<Long, List<ResultObjectDTO>> resultMap = Collections.singletonMap(objId, results);
        Map<Long, ResultObjectDTO> totals = EVAL_ONLINE_MOB_FORM_SERVICE.updateTotalScore(content, resultMap);
        if (EvalOnlineStatusEnum.EVALED.getCode().equals(status)) {
            resultMap = EVAL_ONLINE_MOB_FORM_SERVICE.reInstallSaveResultObjectDTOMap(resultMap, totals);
            EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE.setTotalScore(view, contentId, totals);
        }
        List<DynamicObject> subTasks = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(view.getPageCache().get("cache_evaluatorenum"),
                content.getString("evaledobjtype"), loginParam, Collections.singletonMap(contentId, resultMap),
                Collections.singletonMap(contentId, Collections.singletonMap(objId, status)), evalTask, content, Boolean.FALSE);
        SUB_TASK_HELPER.save(subTasks.toArray(new DynamicObject[0]));
        EVAL_TASK_DOMAIN_SERVICE.refreshEvalResult(Collections.singletonList(evalTask.getLong("id")));
        EVAL_VIEW_CACHE_SERVICE.updateCacheByObjStatus(view, contentId, status, objId);
        EVAL_ONLINE_MOB_FORM_SERVICE.setEvalTaskStatusAndScore(view);
        PaperPageHelper.changStatusToNotEnable(view);
    }

    /**
     * Marks the content with the status and turns the combo to the next content not submitted
     * yet, after the current one or else before it.
     */
    public void turnNextBContent(IFormView view, Long evalTaskId, LoginParamDTO loginParam, Long evalContentId, String status) {
        EVAL_VIEW_CACHE_SERVICE.updateCacheByContentStatus(view, evalContentId, status);
        List<ComboItem> items = JSON.parseArray(view.getPageCache().get("conItems"), ComboItem.class);
        int current = 0;
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getValue().equals(String.valueOf(evalContentId))) {
                current = index;
            }
        }
        for (int step = 1; step < items.size(); step++) {
            String next = items.get((current + step) % items.size()).getValue();
            if (!EvalOnlineStatusEnum.EVALED.getCode().equals(EVAL_VIEW_CACHE_SERVICE.getEvalOnlineDTOStatus(view, Long.parseLong(next)))) {
                view.getModel().setValue("concombo", next);
                return;
            }
        }
    }

    public void evaluatorDelRollBack(IFormView view) {
        showError(view, ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalOnlineButtonFormService_1", "sihc-soeem-formplugin"));
    }

    public void evalTaskRollback(IFormView view) {
        showError(view, ResManager.loadKDString("抱歉，评价任务已不在进行中。", "EvalOnlineButtonFormService_0", "sihc-soeem-formplugin"));
    }

    /** The content is no longer the evaluator's: the page turns to the next one. */
    public void evaluatorDelNextContent(IFormView view) {
        doNextContentOp(view, Long.parseLong(view.getModel().getDataEntity().getString("concombo")));
    }

    /** The page turns to the next content not submitted yet; the content keeps its status. */
    public void doNextContentOp(IFormView view, Long contentId) {
        LoginParamDTO loginParam = EVAL_ONLINE_MOB_FORM_SERVICE.getLoginParam(view);
        turnNextBContent(view, loginParam.getEvalTaskId(), loginParam, contentId, EVAL_VIEW_CACHE_SERVICE.getEvalOnlineDTOStatus(view, contentId));
    }

    /** The evaluation's QR code may no longer be used: the error page takes the place of the evaluation. */
    public void handleQRCodeUse(IFormView view) {
        showError(view, ResManager.loadKDString("抱歉，该二维码已失效。", "EvalOnlineButtonFormService_10", "sihc-soeem-formplugin"));
    }

    /** The error page (of the mobile page, or of PC) takes the place of the evaluation. */
    private static void showError(IFormView view, String message) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(view.getFormShowParameter().getFormId().endsWith("_mobile") ? "soeem_loginerrorpage_m" : "soeem_loginerrorpage_pc");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("errorflex");
        showParameter.setCustomParam("errorMsg", message);
        view.showForm(showParameter);
        view.setVisible(Boolean.TRUE, "errorflex");
        view.setVisible(Boolean.FALSE, "contentflex");
    }
}
