/*
 * Runs the mobile evaluation page: which contents and objects the evaluator sees, the answers on
 * the page, and the tabs that show them. setPageData builds a blank result for every indicator of
 * every object, lays the answers saved in sub-tasks over them, and stores the merged map per
 * content through PaperPageHelper. setFormShowByEvalContent fills the page cache with content ids,
 * object info and statuses. setTabContent then builds the tabs on its first call and loads the
 * pages of the tab shown through loadCurTabPage. reloadMobView switches content: it records the
 * open cards into the content being left, drops the extra tabs and their cache keys, and runs the
 * same two steps again on tabpageap_0. The methods share the page-cache keys cache_contentid,
 * cache_tabpageid, cache_curtabpageid, contentIds and cache_evaluatorenum.
 */
package kd.sihc.soeem.business.formservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The mobile evaluation page: its contents given to the evaluator (rows of contententryentity,
 * each with its contentId, indicators and objects), and its tabs, one an evaluated object (response
 * mode "1") or one an indicator, whose pages show in "groupflex".
 */
public class EvalOnlineMobEditFormService {
    /**
     * One instance of each service is created for the class and used by every call and every view.
     */
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE = new EvalOnlineViewDateModelService();
    private static final EvalOnlineMobFormService EVAL_ONLINE_MOB_FORM_SERVICE = new EvalOnlineMobFormService();

    /**
     * The page's data: the task with the contents given to the evaluator, and the answers kept so
     * far, every object of a content answering each indicator, empty where nothing is kept.
     */
    public void setPageData(IFormView view) {
        LoginParamDTO loginParam = EVAL_ONLINE_MOB_FORM_SERVICE.getLoginParam(view);
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(loginParam.getEvalTaskId());
        // Without a task the page is left with no contents and no results.
        if (evalTask == null) {
            return;
        }
        new EvalViewFormService().setEvalTaskInfo(view, evalTask);
        // Only the contents in which this evaluator has sub-tasks are listed, or all of them when
        // imitating.
        List<DynamicObject> contents = EVAL_ONLINE_MOB_FORM_SERVICE.getEvalContentByTask(view, evalTask, loginParam);
        String responseMode = evalTask.getString("responsemode");
        // Saved answers for every listed content come from one call, keyed content id, then object
        // id, then indicator id.
        Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> kept = EVAL_ONLINE_MOB_FORM_SERVICE.getLongResultObjectDTOMapBySubTask(view,
                evalTask.getLong("id"), contents, responseMode);
        for (DynamicObject content : contents) {
            long contentId = content.getLong("id");
            // The object list is taken with this evaluator's status map for the content, object id
            // to sub-task status.
            List<DynamicObject> evalObjList = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(content, EVAL_ONLINE_MOB_FORM_SERVICE.getEvalSubStatusMap(view,
                    evalTask.getLong("id"), contentId, content.getString("evaledobjtype"), loginParam));
            Map<Long, Map<Long, ResultObjectDTO>> results = EVAL_ONLINE_MOB_FORM_SERVICE.getLongResultObjectDTOMapByTask(content.getInt("scoreaccuracy"),
                    EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content), evalObjList, responseMode);
            // Saved answers replace the blank ones by indicator id and keep their place; blanks
            // with no saved answer stay. Example: object 5 has blanks for indicators 10 and 11 and
            // a saved answer for 10, so 10 becomes the saved result and 11 stays blank. An object
            // found only in the saved map gets a new map.
            kept.getOrDefault(contentId, Collections.emptyMap()).forEach((objId, objResults) ->
                    results.computeIfAbsent(objId, id -> new LinkedHashMap<>()).putAll(objResults));
            // Stored per content, this map is the one that cards record into and that saveData
            // reads.
            PaperPageHelper.putResults(view, contentId, results);
        }
    }

    /** The page's row of the content, the first when none is asked for, null when none. */
    public DynamicObject getContentById(DynamicObjectCollection contents, Long contentId) {
        // With no id asked for, the first row is used, and null is returned when the collection is
        // empty.
        if (contentId == null) {
            return contents.isEmpty() ? null : contents.get(0);
        }
        // Rows are matched on their contentId field, not on their own id; when nothing matches the
        // result is null.
        return contents.stream().filter(content -> content.getLong("contentId") == contentId).findFirst().orElse(null);
    }

    /** Keeps the contents' ids, and of each content its objects' names and statuses; the content shown is the one given. */
    public void setFormShowByEvalContent(IFormView view, DynamicObject evalTask, DynamicObject evalContent) {
        LoginParamDTO loginParam = EVAL_ONLINE_MOB_FORM_SERVICE.getLoginParam(view);
        // The task is read again with all its contents by id, because the rows on the page hold
        // only contentId links.
        DynamicObject task = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskWithAllContent(evalTask.getLong("id"));
        DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        // Holds the page rows' own ids; setTabContent reads only the size of this list, to decide
        // whether btn_nextcon may show.
        view.getPageCache().put("contentIds", JSON.toJSONString(rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList())));
        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        for (DynamicObject row : rows) {
            // Each page row is resolved to its full content entry through contentId.
            DynamicObject content = EVAL_VIEW_DOMAIN_SERVICE.getContentById(task.getDynamicObjectCollection("contententryentity"), row.getLong("contentId"));
            Map<Long, String> statusMap = EVAL_ONLINE_MOB_FORM_SERVICE.getEvalSubStatusMap(view, task.getLong("id"), content.getLong("id"),
                    content.getString("evaledobjtype"), loginParam);
            // For evaluator types "1", "7" and "8" the object list is taken with a null filter;
            // for other types it is taken with this evaluator's status map.
            boolean all = "1".equals(evaluateType) || "7".equals(evaluateType) || "8".equals(evaluateType);
            EVAL_VIEW_CACHE_SERVICE.updateCacheByObjInfo(view, EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(content, all ? null : statusMap),
                    content.getString("evaledobjtype"), content.getLong("id"), content.getString("contentname"));
            // The statuses are cached from the status map only when no object list is cached yet
            // for this content.
            if (EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjListDTOPageCache(view, content.getLong("id")) == null) {
                EVAL_VIEW_CACHE_SERVICE.updateCacheByEvalSubStatusMap(view, statusMap, content.getLong("id"), content.getString("contentname"));
            }
        }
        // cache_contentid marks the content shown; reloadMobView records answers into it, and
        // cards send their answers to it.
        view.getPageCache().put("cache_contentid", evalContent.getString("contentId"));
        view.getPageCache().put("cache_evaledobjtype", evalContent.getString("evaledobjtype"));
    }

    /**
     * Shows the tab: at the first (isFirst) the tabs after the first are built, else the answers of
     * the tab left are taken first. A tab not yet shown opens its pages; then the buttons follow its place.
     */
    public void setTabContent(IFormView view, String tabKey, boolean isFirst) {
        // concombo holds the content id as text, so it must be set before tabs are shown.
        Long contentId = Long.valueOf(view.getModel().getDataEntity().getString("concombo"));
        DynamicObject evalTask = EVAL_ONLINE_VIEW_DATE_MODEL_SERVICE.getEvalTaskWithAllContent(view);
        DynamicObject evalContent = getContentById(view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity"), contentId);
        String responseMode = evalTask.getString("responsemode");
        // Tabs stand for objects when the response mode is "1", and for indicators otherwise; ids
        // and keys share one order.
        List<Long> ids = PaperPageHelper.tabIds(view, contentId, !"1".equals(responseMode));
        List<String> tabs = PaperPageHelper.tabKeys(view, ids);
        if (isFirst) {
            Map<Long, Pair<String, String>> objInfo = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, evalContent.getString("contentname"));
            List<Map<String, Object>> items = new ArrayList<>();
            // Starts at index 1 because tabpageap_0 is already part of the form, and reloadMobView
            // never deletes it.
            for (int index = 1; index < tabs.size(); index++) {
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey(tabs.get(index));
                Pair<String, String> obj = objInfo.get(ids.get(index));
                // In response mode "1" the tab takes the object's name from the cache; otherwise,
                // or when the object is not cached, it takes its place from 1. Example: index 2
                // with no name gives "3".
                tabPageAp.setName(new LocaleString("1".equals(responseMode) && obj != null ? obj.getKey() : String.valueOf(index + 1)));
                items.add(tabPageAp.createControl());
            }
            Tab tab = view.getControl("tabap");
            tab.addControls(items);
        } else {
            // Before the tab changes, the answers typed on the cards still open are recorded into
            // this content's results.
            PaperPageHelper.tabCards(view).forEach(card -> PaperPageHelper.record(view, card, contentId));
        }
        // On the first call the pages load only when cache_curtabpageid does not already name this
        // tab; every later call reloads them.
        if (!isFirst || !tabKey.equals(view.getPageCache().get("cache_curtabpageid"))) {
            loadCurTabPage(view, tabKey, contentId, evalTask, evalContent, evalContent.getString("evaledobjtype"), responseMode, isFirst);
        }
        // curNum is 1-based, and 0 when the key is not among the tabs. Example: with 4 tabs and
        // the third shown, curNum is 3, so previous and next show while submit-all and
        // next-content stay hidden.
        int curNum = tabs.indexOf(tabKey) + 1;
        view.setVisible(curNum > 1, "btn_previous");
        view.setVisible(curNum < tabs.size(), "btn_next");
        view.setVisible(curNum == tabs.size() && EVAL_VIEW_CACHE_SERVICE.funcJudgeSubmitAll(view, contentId), "btn_submitall");
        // Next-content shows only on the last tab, and only when more than one content row was
        // cached in contentIds.
        view.setVisible(curNum == tabs.size() && JSON.parseArray(view.getPageCache().get("contentIds")).size() > 1, "btn_nextcon");
    }

    /** Opens the pages of the tab, in the status of its object (or of the content's objects), in place of those shown. */
    public void loadCurTabPage(IFormView view, String tabKey, Long contentId, DynamicObject evalTask, DynamicObject evalContent, String evalObjType,
            String responseMode, boolean isFirst) {
        boolean byIndicator = !"1".equals(responseMode);
        List<Long> ids = PaperPageHelper.tabIds(view, contentId, byIndicator);
        // The tab's place among the keys also indexes the ids, since both lists come from the same
        // tabIds call.
        int index = PaperPageHelper.tabKeys(view, ids).indexOf(tabKey);
        // The pages already shown are closed before the new ones open, so only this tab's cards
        // remain.
        PaperPageHelper.closeTabPages(view);
        // Recording the tab key here lets getMobHeaderStatus and the first-call check in
        // setTabContent find the tab shown.
        view.getPageCache().put("cache_curtabpageid", tabKey);
        // In indicator mode the header shows the status of all the content's objects together;
        // otherwise it shows the status of the tab's object.
        String status = EVAL_ONLINE_MOB_FORM_SERVICE.getMobHeaderStatus(view, byIndicator);
        if (byIndicator) {
            // An indicator tab passes its indicator id along with its 1-based page number.
            PaperPageHelper.showPaperPageForOneMany(view, String.valueOf(contentId), String.valueOf(index + 1), String.valueOf(ids.get(index)), status);
        } else {
            PaperPageHelper.showPaperPage(view, String.valueOf(contentId), String.valueOf(index + 1), status);
        }
    }

    /** Another content shows: the answers on the tab go to the content left, and its tabs are built anew. */
    public void reloadMobView(IFormView view, Long contentId, boolean isRefresh) {
        String oldContentId = view.getPageCache().get("cache_contentid");
        // The answers on the open cards go to the content being left before its pages close;
        // otherwise they would be lost.
        if (oldContentId != null) {
            PaperPageHelper.tabCards(view).forEach(card -> PaperPageHelper.record(view, card, Long.parseLong(oldContentId)));
        }
        PaperPageHelper.closeTabPages(view);
        Tab tab = view.getControl("tabap");
        String tabs = view.getPageCache().get("cache_tabpageid");
        if (tabs != null) {
            // Every added tab is deleted; tabpageap_0 belongs to the form and is kept.
            JSON.parseArray(tabs, String.class).stream().filter(key -> !"tabpageap_0".equals(key)).forEach(tab::deleteControls);
        }
        // With both tab keys removed, the next setTabContent call on tabpageap_0 sees no current
        // tab and always loads the pages.
        view.getPageCache().remove("cache_tabpageid");
        view.getPageCache().remove("cache_curtabpageid");
        DynamicObject evalContent = getContentById(view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity"), contentId);
        setFormShowByEvalContent(view, view.getModel().getDataEntity().getDynamicObject("evaltask"), evalContent);
        tab.activeTab("tabpageap_0");
        // isFirst is true, so the tabs of the new content are built before its first page opens.
        setTabContent(view, "tabpageap_0", true);
    }

    /** Keeps the type of the evaluator (cache_evaluatorenum) when the login checks did not. */
    public void setEvaluatorenumCache(IFormView view, DynamicObject evalTask, DynamicObject evalContent) {
        // A value already cached is kept as it is.
        if (view.getPageCache().get("cache_evaluatorenum") != null) {
            return;
        }
        DynamicObject[] subTasks = EvalOnlineMobFormService.subTasks(evalTask.getLong("id"), evalContent.getLong("contentId"),
                EVAL_ONLINE_MOB_FORM_SERVICE.getLoginParam(view));
        if (subTasks.length > 0) {
            // The first of the evaluator's sub-tasks for this content supplies the type; with no
            // sub-tasks nothing is cached.
            view.getPageCache().put("cache_evaluatorenum", subTasks[0].getString("evaluatorenum"));
        }
    }
}
