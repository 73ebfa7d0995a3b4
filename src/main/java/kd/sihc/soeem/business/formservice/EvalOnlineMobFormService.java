/*
 * Serves the evaluator's side of online evaluation. It reads the evaluator's sub-tasks
 * (bes_evalsubtask) by task, evaluator and content, and derives from them the contents offered, a
 * status per object and the saved answers. The page keeps answers per content as maps of object id
 * to indicator id to result, through PaperPageHelper; cards record into those maps, and saveData
 * writes the answered, unfinished objects back to their sub-tasks as completed, with totals, then
 * refreshes the shown statuses. When the form is opened with the "imitate" parameter, every
 * content is offered, and every object of a content with no sub-tasks is listed as still to
 * evaluate. The static card helpers read a card's indicator and options from its show parameters,
 * ask for reasons and check score limits.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The evaluator's side of online evaluation: the contents and objects given to the evaluator (the
 * evaluation sub-tasks), their statuses, and the answers kept on the page and written back to the
 * sub-tasks.
 */
public class EvalOnlineMobFormService {
    /**
     * Every sub-task query and save in this class goes through this helper, which is bound to
     * bes_evalsubtask.
     */
    private static final HRBaseServiceHelper SUB_TASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE = new EvalOnlineViewDateModelService();

    public LoginParamDTO getLoginParam(IFormView view) {
        return LoginEvalInfoServiceHelper.getLoginParam(view);
    }

    /** The evaluator's sub-tasks of the task, of one content when contentId is given. */
    static DynamicObject[] subTasks(long taskId, Long contentId, LoginParamDTO loginParam) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("evaltask", "=", taskId));
        // The evaluator filter built from the login parameters keeps each query to this
        // evaluator's own sub-tasks.
        filters.add(LoginEvalInfoServiceHelper.evaluatorFilter(loginParam));
        // With no content id, the sub-tasks of every content of the task are returned;
        // getEvalContentByTask relies on this.
        if (contentId != null) {
            filters.add(new QFilter("taskcontentid", "=", contentId));
        }
        return SUB_TASK_HELPER.loadDynamicObjectArray(filters.toArray(new QFilter[0]));
    }

    /** The evaluated object of a sub-task: its row of the content's persons, else of its organizations. */
    static long objId(DynamicObject subTask) {
        long personRow = subTask.getLong("objinfoperentryid");
        // A person row id of 0 means the sub-task evaluates an organization, so the organization
        // row id is used. Example: person row 0 and organization row 42 give 42.
        return personRow != 0L ? personRow : subTask.getLong("objinfoorgentryid");
    }

    private static boolean isImitate(IFormView view) {
        // Only the presence of the parameter counts; its value is not read.
        return view.getFormShowParameter().getCustomParam("imitate") != null;
    }

    /** The contents of the task that the evaluator has objects in; every content when imitating. */
    public List<DynamicObject> getEvalContentByTask(IFormView view, DynamicObject evalTask, LoginParamDTO loginParam) {
        // A null task yields an empty, modifiable list.
        if (evalTask == null) {
            return new ArrayList<>();
        }
        // The set drops the repeated content ids that come from several objects' sub-tasks.
        Set<Long> contentIds = new LinkedHashSet<>();
        for (DynamicObject subTask : subTasks(evalTask.getLong("id"), null, loginParam)) {
            contentIds.add(subTask.getLong("taskcontentid"));
        }
        // The contents keep the task's own entry order, not the order of the sub-tasks.
        return evalTask.getDynamicObjectCollection("contententryentity").stream()
                .filter(content -> isImitate(view) || contentIds.contains(content.getLong("id"))).collect(Collectors.toList());
    }

    public List<DynamicObject> checkEvalContentByTask(IFormView view, DynamicObject evalTask, LoginParamDTO loginParam) {
        return getEvalContentByTask(view, evalTask, loginParam);
    }

    /** Evaluated object id to the status of its sub-task; when imitating, every object to evaluate. */
    public Map<Long, String> getEvalSubStatusMap(IFormView view, Long evalTaskId, Long evalContentId, String evalObjType, LoginParamDTO loginParam) {
        Map<Long, String> statusMap = new LinkedHashMap<>();
        // One entry per sub-task, keyed by evaluated object; if one object has two sub-tasks, the
        // later one wins.
        for (DynamicObject subTask : subTasks(evalTaskId, evalContentId, loginParam)) {
            statusMap.put(objId(subTask), subTask.getString("taskstatus"));
        }
        // The fallback applies only when the evaluator has no sub-tasks for the content and the
        // page is imitating; it lists every object of the content as TOEVAL.
        if (statusMap.isEmpty() && isImitate(view)) {
            DynamicObject content = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
            for (DynamicObject obj : EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(content, null)) {
                statusMap.put(obj.getLong("id"), EvalOnlineStatusEnum.TOEVAL.getCode());
            }
        }
        return statusMap;
    }

    public Map<Long, String> getSubTaskStatusMap(IFormView view, Long evalTaskId, Long evalContentId, String evalObjType) {
        return getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, getLoginParam(view));
    }

    /** A content is submitted when all its objects are, completed when none is left to evaluate. */
    public Map<Long, String> getAllEvalStatusByContent(IFormView view, Long evalTaskId, List<Long> contentIds, String realOrAnon,
            LoginParamDTO loginParam) {
        // Each content's status comes from getMulStatus over its own sub-task statuses; an empty
        // id list gives an empty map.
        Map<Long, String> contentStatus = new HashMap<>(contentIds.size());
        EvalViewFormService formService = new EvalViewFormService();
        for (Long contentId : contentIds) {
            contentStatus.put(contentId, formService.getMulStatus(getEvalSubStatusMap(view, evalTaskId, contentId, null, loginParam)));
        }
        return contentStatus;
    }

    /** Submitted or waived: no more input. */
    public static boolean isFinished(String status) {
        return EvalOnlineStatusEnum.EVALED.getCode().equals(status) || EvalOnlineStatusEnum.WAIVER.getCode().equals(status);
    }

    /** The answers kept in the evaluator's sub-tasks: content id to object id to indicator id to result. */
    public Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> getLongResultObjectDTOMapBySubTask(IFormView view, Long evalTaskId,
            List<DynamicObject> contents, String responseMode) {
        // Sub-tasks are queried once for each content, and the login parameters are read from the
        // view each time.
        Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> results = new HashMap<>(contents.size());
        for (DynamicObject content : contents) {
            Map<Long, Map<Long, ResultObjectDTO>> contentResults = new LinkedHashMap<>();
            for (DynamicObject subTask : subTasks(evalTaskId, content.getLong("id"), getLoginParam(view))) {
                // Each result row of a sub-task becomes one DTO for that sub-task's object; a
                // second row for the same object and indicator replaces the first.
                for (DynamicObject row : subTask.getDynamicObjectCollection("resultentry")) {
                    ResultObjectDTO result = new ResultObjectDTO();
                    result.setEvalObjId(objId(subTask));
                    result.setIndicatorId(row.getLong("indicatorid"));
                    result.setIndicatorType(row.getString("indicatortype"));
                    result.setNumerical(row.getBigDecimal("numerical"));
                    result.setSingleChoice(row.getString("singlechoice"));
                    result.setMultipleChoice(row.getString("multiplechoice"));
                    result.setTextResult(row.getString("textresult"));
                    result.setReason(row.getString("reason"));
                    contentResults.computeIfAbsent(result.getEvalObjId(), id -> new LinkedHashMap<>()).put(result.getIndicatorId(), result);
                }
            }
            // Contents with no saved rows are left out, so callers must handle a missing key, as
            // setPageData does with getOrDefault.
            if (!contentResults.isEmpty()) {
                results.put(content.getLong("id"), contentResults);
            }
        }
        return results;
    }

    /** Empty answers: one result for every indicator of every object. */
    public Map<Long, Map<Long, ResultObjectDTO>> getLongResultObjectDTOMapByTask(int scoreAccuracy, List<Pair<String, List<DynamicObject>>> indList,
            List<DynamicObject> evalObjList, String responseMode) {
        Map<Long, Map<Long, ResultObjectDTO>> results = new LinkedHashMap<>();
        for (DynamicObject obj : evalObjList) {
            Map<Long, ResultObjectDTO> objResults = new LinkedHashMap<>();
            // The indicators of every group go into one map by id, so an indicator listed in two
            // groups appears once, at its first place.
            indList.forEach(group -> group.getValue().forEach(indicator ->
                    objResults.put(indicator.getLong("id"), PaperPageHelper.newResult(obj.getLong("id"), indicator))));
            // Every object gets an entry, even one with no indicators, where the map is empty.
            results.put(obj.getLong("id"), objResults);
        }
        return results;
    }

    /**
     * The answers on the page: of one object by indicator id (response mode "1"), or of one
     * indicator by object id.
     */
    public Map<Long, ResultObjectDTO> getResultObjectDTOMap(IFormView view, String status, Long evalTaskId, Long evalContentId, String evalObjType,
            String responseMode, DynamicObject objOrIndicator) {
        Map<Long, Map<Long, ResultObjectDTO>> results = PaperPageHelper.getResults(view, evalContentId);
        long id = objOrIndicator.getLong("id");
        // In response mode "1", objOrIndicator is an object, and a copy of its results is returned
        // so that callers cannot change the stored map.
        if (HRStringUtils.equals("1", responseMode)) {
            return new LinkedHashMap<>(results.getOrDefault(id, Collections.emptyMap()));
        }
        Map<Long, ResultObjectDTO> byObj = new LinkedHashMap<>();
        // Otherwise it is an indicator, and each object's result for that indicator is collected;
        // objects with no such result are skipped.
        results.forEach((objId, objResults) -> {
            if (objResults.get(id) != null) {
                byObj.put(objId, objResults.get(id));
            }
        });
        return byObj;
    }

    /** Takes the answers of the open papers into the page's answers of the content. */
    public void cacheDataOrSave(IFormView view, DynamicObject evalTask, DynamicObject evalContent, List<String> pageIds) {
        for (String pageId : pageIds) {
            IFormView paper = view.getView(pageId);
            // Pages that are no longer open are skipped. This method only records into the page's
            // results; it writes nothing to the sub-tasks.
            if (paper != null) {
                PaperPageHelper.record(view, paper, evalContent.getLong("id"));
            }
        }
    }

    /** On mobile: takes the answers of the cards of the tab shown, then writes them as saveData(view, loginParam). */
    public void saveData(IFormView view, LoginParamDTO loginParam, Long objId, Long evalContentId) {
        // The cards still open are recorded first, so the last answers typed are saved too.
        PaperPageHelper.tabCards(view).forEach(card -> PaperPageHelper.record(view, card, evalContentId));
        saveData(view, loginParam);
    }

    /** Writes the page's answers of the current content to the evaluator's open sub-tasks, now completed. */
    public void saveData(IFormView view, LoginParamDTO loginParam) {
        // The current content is the one in concombo; the page must have it set.
        long contentId = Long.parseLong(view.getModel().getDataEntity().getString("concombo"));
        DynamicObject content = EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE.getEvalContentById(view, contentId);
        DynamicObject evalTask = EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE.getEvalTaskWithAllContent(view);
        Map<Long, String> subStatus = getEvalSubStatusMap(view, evalTask.getLong("id"), contentId, null, loginParam);
        Map<Long, List<ResultObjectDTO>> resultMap = new LinkedHashMap<>();
        Map<Long, String> statusMap = new HashMap<>(16);
        PaperPageHelper.getResults(view, contentId).forEach((objId, objResults) -> {
            // An object is written only if this evaluator has a sub-task for it, the sub-task is
            // neither submitted nor waived, and at least one of its results is answered. Example:
            // an open object whose results are all blank is skipped, and its status stays
            // unchanged.
            if (subStatus.containsKey(objId) && !isFinished(subStatus.get(objId))
                    && objResults.values().stream().anyMatch(PaperPageHelper::isAnswered)) {
                resultMap.put(objId, new ArrayList<>(objResults.values()));
                statusMap.put(objId, EvalOnlineStatusEnum.COMPLE.getCode());
            }
        });
        // With nothing to write, no totals, save or refresh take place.
        if (resultMap.isEmpty()) {
            return;
        }
        // Totals are computed from the answers being written, then shown on the page before the
        // sub-tasks are updated.
        Map<Long, ResultObjectDTO> totals = updateTotalScore(content, resultMap);
        EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE.setTotalScore(view, contentId, totals);
        // Each object's total replaces the result of its total indicator in the written list; the
        // status map sets each written object to completed.
        List<DynamicObject> subTasks = EVAL_VIEW_DOMAIN_SERVICE.mulUpdateSubTaskResultEntry(view.getPageCache().get("cache_evaluatorenum"),
                content.getString("evaledobjtype"), loginParam,
                Collections.singletonMap(contentId, reInstallSaveResultObjectDTOMap(resultMap, totals)),
                Collections.singletonMap(contentId, statusMap), evalTask, content, Boolean.FALSE);
        // All updated sub-tasks are saved in one call.
        SUB_TASK_HELPER.save(subTasks.toArray(new DynamicObject[0]));
        // Only the objects just written have their cached status set to completed.
        statusMap.keySet().forEach(objId -> EVAL_VIEW_CACHE_SERVICE.updateCacheByObjStatus(view, contentId, EvalOnlineStatusEnum.COMPLE.getCode(), objId));
        setEvalTaskStatusAndScore(view);
    }

    /** Shows on the object cards (or the content) the statuses and totals now kept. */
    public void setEvalTaskStatusAndScore(IFormView view) {
        // subentry names the entry that lists the objects; without it, nothing on the page is
        // updated.
        String entry = view.getPageCache().get("subentry");
        if (entry == null) {
            return;
        }
        LoginParamDTO loginParam = getLoginParam(view);
        long contentId = Long.parseLong(view.getModel().getDataEntity().getString("concombo"));
        DynamicObject evalTask = EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE.getEvalTaskWithAllContent(view);
        DynamicObject content = EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE.getEvalContentById(view, contentId);
        Map<Long, String> statusMap = getEvalSubStatusMap(view, evalTask.getLong("id"), contentId, null, loginParam);
        EvalViewFormService formService = new EvalViewFormService();
        // When the entry lists indicators, one combined status is shown on "con".
        if ("indinfoentity".equals(entry)) {
            formService.setInfoStatus(view, "con", formService.getMulStatus(statusMap));
        } else {
            String idField = "perinfoentity".equals(entry) ? "perid" : "orgid";
            DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
            for (int row = 0; row < rows.size(); row++) {
                long objId = rows.get(row).getLong(idField);
                // Rows whose object has no sub-task of this evaluator keep their current status.
                if (statusMap.containsKey(objId)) {
                    EVAL_VIEW_CACHE_SERVICE.updateCacheByObjStatus(view, contentId, statusMap.get(objId), objId);
                    formService.setInfoStatus(view, entry, statusMap.get(objId), row);
                }
            }
            // Per-object totals are refreshed only when isPerTotalShow allows it for this response
            // mode and indicator evaluation type.
            if (formService.isPerTotalShow(evalTask.getString("responsemode"), content.getString("indicatorevaltype"))) {
                formService.setAllPerTotal(view, entry, formService.getPerTotal(view, evalTask.getLong("id"), contentId,
                        content.getString("evaledobjtype"), content.getInt("scoreaccuracy")));
            }
        }
        // The content's combined status is worked out again and cached, so it reflects the save.
        String contentStatus = getAllEvalStatusByContent(view, evalTask.getLong("id"), Collections.singletonList(contentId),
                evalTask.getString("realorcryptonym"), loginParam).get(contentId);
        EVAL_VIEW_CACHE_SERVICE.updateCacheByContentStatus(view, contentId, contentStatus);
    }

    /** Takes the answers kept in the sub-tasks of the current content back onto the page. */
    public void loadResultByOperate(IFormView view, Long objId) {
        long contentId = Long.parseLong(view.getModel().getDataEntity().getString("concombo"));
        DynamicObject evalTask = EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE.getEvalTaskWithAllContent(view);
        DynamicObject content = EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE.getEvalContentById(view, contentId);
        Map<Long, Map<Long, ResultObjectDTO>> results = PaperPageHelper.getResults(view, contentId);
        // Only the current content's sub-tasks are read, and the result is null when they hold no
        // result rows.
        Map<Long, Map<Long, ResultObjectDTO>> kept = getLongResultObjectDTOMapBySubTask(view, evalTask.getLong("id"),
                Collections.singletonList(content), evalTask.getString("responsemode")).get(contentId);
        if (kept != null) {
            // Saved answers replace the page's answers by indicator id; an object found only in
            // the saved map is added.
            kept.forEach((id, objResults) -> results.computeIfAbsent(id, key -> new LinkedHashMap<>()).putAll(objResults));
            PaperPageHelper.putResults(view, contentId, results);
        }
    }

    /** The page's answers of the indicators, by object. */
    public Map<Long, List<ResultObjectDTO>> mulSaveResDtoMap(IFormView view, List<Long> indicatorIds, LoginParamDTO loginParam, DynamicObject content) {
        Map<Long, List<ResultObjectDTO>> resultMap = new LinkedHashMap<>();
        // Every object on the page gets an entry, which is empty when none of its results belongs
        // to the given indicators.
        PaperPageHelper.getResults(view, content.getLong("id")).forEach((objId, objResults) -> resultMap.put(objId,
                objResults.values().stream().filter(result -> indicatorIds.contains(result.getIndicatorId())).collect(Collectors.toList())));
        return resultMap;
    }

    /** The total score of each object, none when the content keeps no total. */
    public Map<Long, ResultObjectDTO> updateTotalScore(DynamicObject content, Map<Long, List<ResultObjectDTO>> resultMap) {
        Map<Long, ResultObjectDTO> totals = new HashMap<>(resultMap.size());
        EvalOnlineButtonFormService buttonFormService = new EvalOnlineButtonFormService();
        for (Long objId : resultMap.keySet()) {
            // An object for which calCulTotalScore returns null gets no total.
            Map<Long, ResultObjectDTO> total = buttonFormService.calCulTotalScore(content, resultMap, objId);
            if (total != null) {
                totals.putAll(total);
            }
        }
        return totals;
    }

    /** The results with each object's total in place of its total-score indicator. */
    public Map<Long, List<ResultObjectDTO>> reInstallSaveResultObjectDTOMap(Map<Long, List<ResultObjectDTO>> resultMap,
            Map<Long, ResultObjectDTO> totals) {
        Map<Long, List<ResultObjectDTO>> installed = new LinkedHashMap<>(resultMap.size());
        resultMap.forEach((objId, results) -> {
            ResultObjectDTO total = totals.get(objId);
            // The old result for the total indicator is dropped and the total is added at the end.
            // Example: results for indicators 10, 11 and 99 with a total on 99 give 10, 11, then
            // the total. An object without a total keeps a copy of its list as it was.
            List<ResultObjectDTO> list = results.stream().filter(result -> total == null || !Objects.equals(result.getIndicatorId(), total.getIndicatorId()))
                    .collect(Collectors.toList());
            if (total != null) {
                list.add(total);
            }
            installed.put(objId, list);
        });
        return installed;
    }

    /** The place of the tab among the tabs, from 1; 0 when it is none of them. */
    public int getCurNum(List<String> tabPageIds, String curTabPageId) {
        // indexOf returns -1 for a missing key, so a missing key, like a null list, gives 0.
        return tabPageIds == null ? 0 : tabPageIds.indexOf(curTabPageId) + 1;
    }

    /**
     * The status the mobile page's tab shown stands in: that of its object (false), or that of the
     * content's objects taken together when the tabs are indicators (true).
     */
    public String getMobHeaderStatus(IFormView view, boolean oneMany) {
        LoginParamDTO loginParam = getLoginParam(view);
        String combo = view.getModel().getDataEntity().getString("concombo");
        // When concombo is empty, the content comes from the login parameters; the row's contentId
        // is then used for the status query.
        DynamicObject row = new EvalOnlineMobEditFormService().getContentById(view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("contententryentity"), HRStringUtils.isEmpty(combo) ? loginParam.getEvalContentId() : Long.valueOf(combo));
        long contentId = row.getLong("contentId");
        Map<Long, String> statusMap = getEvalSubStatusMap(view, loginParam.getEvalTaskId(), contentId, null, loginParam);
        if (oneMany) {
            return new EvalViewFormService().getMulStatus(statusMap);
        }
        List<String> tabs = view.getPageCache().get("cache_tabpageid") == null ? null
                : JSON.parseArray(view.getPageCache().get("cache_tabpageid"), String.class);
        // The tab's index is clamped to 0, so with no cached tabs, or a current tab not among
        // them, the first tab's object is used.
        int index = Math.max(0, getCurNum(tabs, view.getPageCache().get("cache_curtabpageid")) - 1);
        // The tab ids are object ids here; the result is null when the object has no entry in the
        // status map.
        return statusMap.get(PaperPageHelper.tabIds(view, contentId, false).get(index));
    }

    /** The content's indicators to evaluate (the computed total left out), as the mobile page keeps them in JSON. */
    static String getIndicatorInfo(DynamicObject content) {
        List<EvalContentIndicatorDTO> infos = new ArrayList<>();
        for (Pair<String, List<DynamicObject>> group : EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content)) {
            for (DynamicObject indicator : group.getValue()) {
                // The computed total indicator is left out, since the evaluator does not enter it.
                if (!EvalOnlineButtonFormService.isTotal(indicator)) {
                    EvalContentIndicatorDTO info = new EvalContentIndicatorDTO();
                    info.setIndicatorId(indicator.getLong("id"));
                    info.setIndicatortype(indicator.getString("indicatortype"));
                    info.setIndicatorName(indicator.getString("indicatorname"));
                    info.setIndicatorDesc(indicator.getString("indicatordescription"));
                    // Required is written as "1" or "0" rather than as a boolean.
                    info.setIsRequired(indicator.getBoolean("isrequired") ? "1" : "0");
                    info.setMinimum(indicator.getBigDecimal("minimum"));
                    info.setMaximum(indicator.getBigDecimal("maximum"));
                    infos.add(info);
                }
            }
        }
        return JSON.toJSONString(infos);
    }

    public EvalContentIndicatorDTO getEvalIndicatorInfo(String indicatorInfo) {
        return JSON.parseObject(indicatorInfo, EvalContentIndicatorDTO.class);
    }

    public EvalObjectPerDTO getEvalObjPerInfo(String evalObjInfo) {
        return JSON.parseObject(evalObjInfo, EvalObjectPerDTO.class);
    }

    public EvalObjectOrgDTO getEvalObjOrgInfo(String evalObjInfo) {
        return JSON.parseObject(evalObjInfo, EvalObjectOrgDTO.class);
    }

    /** The indicator a row of a mobile card answers: the card's one indicator, or the row's of its group. */
    @SuppressWarnings("unchecked")
    public static DynamicObject cardIndicator(IFormView card, int row) {
        Object indicator = card.getFormShowParameter().getCustomParam("indicator");
        // A card for one indicator carries it as a Base64-serialized "indicator" parameter.
        if (indicator != null) {
            return SerializationUtils.deSerializeFromBase64((String) indicator);
        }
        Pair<String, List<DynamicObject>> group = SerializationUtils.deSerializeFromBase64((String) card.getFormShowParameter().getCustomParam("indicatorpair"));
        // A group card carries its whole group instead, and each row answers the indicator at the
        // same place in the group's list.
        return group.getValue().get(row);
    }

    /** The options of the indicator a row of a mobile card answers. */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> cardOptions(IFormView card, int row) {
        Object options = SerializationUtils.deSerializeFromBase64((String) card.getFormShowParameter().getCustomParam("optionmap"));
        // optionmap holds either a map from indicator id to options, for a group card, or a single
        // list, for a one-indicator card; a missing parameter gives no options.
        if (options instanceof Map) {
            return ((Map<Long, List<DynamicObject>>) options).getOrDefault(cardIndicator(card, row).getLong("id"), Collections.emptyList());
        }
        return options == null ? Collections.emptyList() : (List<DynamicObject>) options;
    }

    /** Puts a saved answer into a row of a mobile card; either layout answers in the same fields. */
    public void setPageEntryLineValue(IFormView view, String layout, ResultObjectDTO result, int row) {
        if (result == null) {
            return;
        }
        IDataModel model = view.getModel();
        model.setValue("singlechoice", result.getSingleChoice(), row);
        model.setValue("multiplechoice", result.getMultipleChoice(), row);
        // The score is set only for indicators of type "C"; the other fields are always set, and a
        // null value in the result clears the field.
        if ("C".equals(result.getIndicatorType())) {
            model.setValue("score", result.getNumerical(), row);
        }
        model.setValue("text", result.getTextResult(), row);
        model.setValue("reason", result.getReason(), row);
    }

    /** Puts the saved answers into the rows of a mobile card, each found by the row's id field. */
    public void setPageEntryValue(IFormView view, String layout, Map<Long, ResultObjectDTO> results, String idField) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int row = 0; row < rows.size(); row++) {
            // Rows whose id has no result are skipped by the null check in setPageEntryLineValue.
            setPageEntryLineValue(view, layout, results.get(rows.get(row).getLong(idField)), row);
        }
    }

    /** Shows on each object's row the total the evaluation page keeps for it. */
    public void mulPerTotalScoreSetValue(IFormView view) {
        IFormView page = view.getParentView();
        // The content id is read from the parent page's cache_contentid, so the parent must have
        // set it.
        Long contentId = Long.valueOf(page.getPageCache().get("cache_contentid"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int row = 0; row < rows.size(); row++) {
            BigDecimal total = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOScore(page, contentId, rows.get(row).getLong("evnlonobjid"));
            if (total != null) {
                // Rows whose object has no cached total keep their current value.
                view.getModel().setValue("totalscore", total.toPlainString(), row);
            }
        }
    }

    /** Asks for the reasons that the answers already on the card need. */
    public void setAssignInfoVisible(IFormView view, int scoreAccuracy) {
        for (int row = 0; row < view.getModel().getEntryRowCount("entryentity"); row++) {
            showReason(view, row);
        }
    }

    public void setInfoVisible(IFormView view, PropertyChangedArgs args) {
        String field = args.getProperty().getName();
        if ("score".equals(field) || "singlechoice".equals(field) || "multiplechoice".equals(field)) {
            // Only the row of the first change in the change set is checked again.
            showReason(view, args.getChangeSet()[0].getRowIndex());
        }
    }

    /** A reason is asked for a score below or above the indicator's limits, or an option that needs one. */
    private static void showReason(IFormView view, int row) {
        DynamicObject indicator = cardIndicator(view, row);
        BigDecimal score = (BigDecimal) view.getModel().getValue("score", row);
        BigDecimal below = indicator.getBigDecimal("needresscorebelow");
        BigDecimal high = indicator.getBigDecimal("needresscorehigh");
        // Type "C" scores need a reason below needresscorebelow or above needresscorehigh; a limit
        // that is null is not checked. Example: with needresscorebelow at 60, a score of 55 asks
        // for a reason.
        boolean ask = "C".equals(indicator.getString("indicatortype")) && score != null
                && (below != null && score.compareTo(below) < 0 || high != null && score.compareTo(high) > 0);
        String single = (String) view.getModel().getValue("singlechoice", row);
        List<String> chosen = new ArrayList<>();
        String multiple = (String) view.getModel().getValue("multiplechoice", row);
        if (HRStringUtils.isNotEmpty(multiple)) {
            // Multiple choices are stored as option ids joined by commas.
            chosen.addAll(Arrays.asList(multiple.split(",")));
        }
        // Multiple choices match options by id, and a single choice matches by optsindicaseq; a
        // matching option asks for a reason only when isneedresopt is set.
        ask |= cardOptions(view, row).stream().anyMatch(option -> (chosen.contains(option.getString("id"))
                || single != null && single.equals(option.getString("optsindicaseq"))) && option.getBoolean("isneedresopt"));
        CardEntry cardEntry = view.getControl("entryentity");
        // The reason field is hidden again whenever no condition asks for it.
        cardEntry.setChildVisible(ask, row, "cardentryreason");
    }

    /** A score typed outside the indicator's range is refused with a tip. */
    public void setFiledMessage(IFormView view, BeforeFieldPostBackEvent event) {
        // Only a non-empty score is checked; other fields and cleared scores post back unchecked.
        if (!"score".equals(event.getKey()) || event.getValue() == null || HRStringUtils.isEmpty(event.getValue().toString())) {
            return;
        }
        DynamicObject indicator = cardIndicator(view, event.getRowIndex());
        BigDecimal score = new BigDecimal(event.getValue().toString());
        BigDecimal minimum = indicator.getBigDecimal("minimum");
        BigDecimal maximum = indicator.getBigDecimal("maximum");
        // A missing limit is not checked. Example: with a minimum of 0 and a maximum of 100,
        // typing 120 shows the tip, and cancelling keeps the value out of the model.
        if (minimum != null && score.compareTo(minimum) < 0 || maximum != null && score.compareTo(maximum) > 0) {
            view.showTipNotification(ResManager.loadKDString("分值需在%1$s - %2$s之间。", "EvalOnlineMobFormService_0", "sihc-soeem-formplugin",
                    minimum, maximum));
            event.setCancel(true);
        }
    }

    /** An answer on a card goes at once into the evaluation page's answers of the content shown. */
    public void sendParentViewResultDto(PropertyChangedArgs args, IFormView view, String device) {
        IFormView page = view.getParentView();
        String field = args.getProperty().getName();
        // Only the answer fields are sent on; other changes on the card are ignored.
        boolean answer = Arrays.asList("score", "singlechoice", "multiplechoice", "text", "reason").contains(field);
        // With no parent page, or no content cached on it, the change stays on the card only.
        if (answer && page != null && page.getPageCache().get("cache_contentid") != null) {
            PaperPageHelper.record(page, view, Long.parseLong(page.getPageCache().get("cache_contentid")));
        }
    }
}
