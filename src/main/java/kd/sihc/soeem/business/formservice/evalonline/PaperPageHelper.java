/*
 * Keeps the evaluation page's answers in its page cache, one serialized map for each content, and
 * fills that map from the PC paper page or from the mobile cards. On PC the paper view is found
 * through the cached "paperPageId". On mobile the pages of the tab shown are found in two steps:
 * the tab key cached under "cache_curtabpageid", then the JSON list of page ids cached under that
 * key. The show methods close the tab's old pages, open a head page and cards in new flex panels,
 * and pass in the saved answers as custom parameters. record then reads the answers back from a
 * paper or card and merges them into the cached map, so the show methods and record share the map
 * through the content id key.
 */
package kd.sihc.soeem.business.formservice.evalonline;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.business.formservice.evalonline.draw.EvalPaperDraw;
import kd.sihc.soeem.business.formservice.evalonline.draw.EvalPaperDrawFactory;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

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
        // When no page id is cached, null is returned without any view lookup.
        String pageId = view.getPageCache().get("paperPageId");
        return pageId == null ? null : view.getView(pageId);
    }

    @SuppressWarnings("unchecked")
    public static Map<Long, Map<Long, ResultObjectDTO>> getResults(IFormView view, long contentId) {
        // The cache key is the content id as a decimal string. When the deserialized value is
        // null, an empty LinkedHashMap takes its place, so callers can add to the result and hand
        // it to putResults without a null check.
        Map<Long, Map<Long, ResultObjectDTO>> results = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(contentId)));
        return results == null ? new LinkedHashMap<>() : results;
    }

    public static void putResults(IFormView view, long contentId, Map<Long, Map<Long, ResultObjectDTO>> results) {
        // The whole map of the content is replaced. A map returned by getResults is a deserialized
        // copy, so any change to it is lost unless it is put back here.
        view.getPageCache().put(String.valueOf(contentId), BesSerializationUtils.serialize(results));
    }

    /** On PC the paper of the object; on mobile the cards of the tab shown. */
    public static void recordResultByEvalObjForButton(long objId, DynamicObject content, IFormView view) {
        IFormView paper = getPaperView(view);
        // The paper is recorded only while it is the paper of this object, so the answers of
        // another object's paper are not written under this button.
        if (paper != null && isPaperOf(paper, true, objId)) {
            record(view, paper, content.getLong("id"));
        }
        // The cards are recorded whether or not a paper was found. When no tab is shown the list
        // is empty and nothing happens.
        tabCards(view).forEach(card -> record(view, card, content.getLong("id")));
    }

    public static void recordResultByIndicatorForButton(long indicatorId, DynamicObject content, IFormView view) {
        IFormView paper = getPaperView(view);
        // Same check as for objects, but here the paper must be an indicator's paper with this
        // indicator id.
        if (paper != null && isPaperOf(paper, false, indicatorId)) {
            record(view, paper, content.getLong("id"));
        }
        tabCards(view).forEach(card -> record(view, card, content.getLong("id")));
    }

    /** Whether the paper is the one of the object (or of the indicator). */
    private static boolean isPaperOf(IFormView paper, boolean objectPaper, long paperId) {
        // The draw is rebuilt from the paper's show parameter on each call. Its paper id is an
        // object id or an indicator id, depending on isObjectPaper.
        EvalPaperDraw draw = EvalPaperDrawFactory.getEvalPaperDrawInstance(paper.getFormShowParameter());
        return draw.isObjectPaper() == objectPaper && draw.getPaperId() == paperId;
    }

    /** Takes the answers of the paper into the page's results of the content. */
    public static void record(IFormView view, IFormView paper, long contentId) {
        Map<Long, Map<Long, ResultObjectDTO>> results = getResults(view, contentId);
        // Cards are told from papers by their "entryentity" entry. Cards are read row by row,
        // while papers are read through their draw.
        List<ResultObjectDTO> read = isCard(paper) ? readCards(paper)
                : EvalPaperDrawFactory.getEvalPaperDrawInstance(paper.getFormShowParameter()).readResults(paper.getModel());
        for (ResultObjectDTO result : read) {
            // A read answer replaces the cached one for the same object and indicator, and
            // untouched pairs stay. Example: cache {7:{1:a,2:b}}, read (7,2,c) and (8,1,d), result
            // {7:{1:a,2:c},8:{1:d}}.
            results.computeIfAbsent(result.getEvalObjId(), id -> new LinkedHashMap<>()).put(result.getIndicatorId(), result);
        }
        putResults(view, contentId, results);
    }

    /** Gives every object of the page's content a result for each indicator, empty where none is kept. */
    public static void initResultIndicatorInfo(DynamicObject contentEntry, IFormView view) {
        long contentId = contentEntry.getLong("id");
        // The objects come from the entry passed in, but the indicators come from the content
        // loaded again by its id.
        DynamicObject content = new EvalOnlineViewDateModelService().getEvalContentById(view, contentId);
        Map<Long, Map<Long, ResultObjectDTO>> results = getResults(view, contentId);
        for (DynamicObject obj : contentEntry.getDynamicObjectCollection("objsubentryentity")) {
            long objId = obj.getLong("evalobjid");
            Map<Long, ResultObjectDTO> objResults = results.computeIfAbsent(objId, id -> new LinkedHashMap<>());
            for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
                // computeIfAbsent keeps answers already cached and only fills gaps. Example: 2
                // objects, 3 indicators and 1 saved answer give 6 results, 5 of them empty.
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
        // A reason alone does not make a result answered. The numeric and single choice values are
        // only checked for null, while multiple choice and text must be non-blank.
        return result.getNumerical() != null || result.getSingleChoice() != null
                || StringUtils.isNotBlank(result.getMultipleChoice()) || StringUtils.isNotBlank(result.getTextResult());
    }

    /** The paper takes no more input. */
    public static void changStatusToNotEnable(IFormView view) {
        IFormView paper = getPaperView(view);
        if (paper != null) {
            // Only the drawn answer fields named by the draw's keys are disabled, so the paper's
            // other controls keep their state.
            paper.setEnable(Boolean.FALSE, EvalPaperDrawFactory.getEvalPaperDrawInstance(paper.getFormShowParameter()).getKeys());
        }
        for (IFormView card : tabCards(view)) {
            // The cards are put in view status and their two content flex panels are disabled, so
            // their entry rows take no more edits.
            card.setStatus(OperationStatus.VIEW);
            card.setEnable(Boolean.FALSE, "groupcontentflex", "contentflex");
        }
    }

    // The mobile page: a tab an evaluated object (response mode "1") or an indicator, each showing
    // a head page and the cards answered on, in flex panels of "groupflex". The tabs' keys are
    // cached in "cache_tabpageid", the page ids of a tab under its key.

    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

    /** A card answered on: one indicator a row (group card) or one object a row (indicator card). */
    private static boolean isCard(IFormView page) {
        // Head pages have no "entryentity" entry, so this test separates cards from head pages
        // within a tab.
        return page.getModel().getDataEntityType().entryType("entryentity") != null;
    }

    /** The open pages of the tab shown. */
    private static List<IFormView> tabPages(IFormView view) {
        // When no current tab is cached, String.valueOf(null) gives "null" and that key is looked
        // up instead.
        String pageIds = view.getPageCache().get(String.valueOf(view.getPageCache().get("cache_curtabpageid")));
        List<IFormView> pages = new ArrayList<>();
        if (pageIds != null) {
            // Page ids that the view no longer resolves are dropped, so pages that have been
            // closed do not appear in the list.
            JSON.parseArray(pageIds, String.class).stream().map(view::getView).filter(Objects::nonNull).forEach(pages::add);
        }
        return pages;
    }

    public static List<IFormView> tabCards(IFormView view) {
        return tabPages(view).stream().filter(PaperPageHelper::isCard).collect(Collectors.toList());
    }

    /** Closes the pages of the tab shown. */
    public static void closeTabPages(IFormView view) {
        tabPages(view).forEach(IFormView::close);
    }

    /** The answers on a card, one a row; the computed total, and rows not yet given their object, are left out. */
    private static List<ResultObjectDTO> readCards(IFormView card) {
        IDataModel model = card.getModel();
        List<ResultObjectDTO> results = new ArrayList<>();
        // Each entry row is one answer. The row's indicator and options come from
        // EvalOnlineMobFormService by row index.
        for (int row = 0; row < model.getEntryRowCount("entryentity"); row++) {
            DynamicObject indicator = EvalOnlineMobFormService.cardIndicator(card, row);
            Long objId = (Long) model.getValue("evnlonobjid", row);
            // A row whose object id is 0 has no object yet. The total row is computed, not typed,
            // so neither is read.
            if (objId == 0L || EvalOnlineButtonFormService.isTotal(indicator)) {
                continue;
            }
            ResultObjectDTO result = newResult(objId, indicator);
            String single = StringUtils.trimToNull((String) model.getValue("singlechoice", row));
            result.setSingleChoice(single);
            // A single choice also carries the score of the option whose optsindicaseq equals it.
            // Example: choice "2" with an option "2" scored 5 gives singleChoice "2" and numerical
            // 5.
            EvalOnlineMobFormService.cardOptions(card, row).stream().filter(option -> single != null && single.equals(option.getString("optsindicaseq")))
                    .findFirst().ifPresent(option -> result.setNumerical(option.getBigDecimal("optscore")));
            result.setMultipleChoice(StringUtils.trimToNull((String) model.getValue("multiplechoice", row)));
            // For indicators of type "C" the typed score is stored as numerical, overriding any
            // option score set above.
            if ("C".equals(indicator.getString("indicatortype"))) {
                result.setNumerical((BigDecimal) model.getValue("score", row));
            }
            // trimToNull turns blank text and a blank reason into null, so blank fields do not
            // count as answered in isAnswered.
            result.setTextResult(StringUtils.trimToNull((String) model.getValue("text", row)));
            result.setReason(StringUtils.trimToNull((String) model.getValue("reason", row)));
            results.add(result);
        }
        return results;
    }

    /** The ids the tabs of the content stand for: its objects given to the evaluator, or its indicators. */
    public static List<Long> tabIds(IFormView view, long contentId, boolean byIndicator) {
        DynamicObject row = new EvalOnlineViewDateModelService().getEvalContentDoById(view, contentId);
        if (byIndicator) {
            // For indicator tabs, the ids are taken in the order of the content's JSON
            // "indicatorinfo".
            return JSON.parseArray(row.getString("indicatorinfo"), EvalContentIndicatorDTO.class).stream()
                    .map(EvalContentIndicatorDTO::getIndicatorId).collect(Collectors.toList());
        }
        // For object tabs, the ids are the evalobjid of each object row, in row order.
        return row.getDynamicObjectCollection("objsubentryentity").stream().map(obj -> obj.getLong("evalobjid")).collect(Collectors.toList());
    }

    /** The tabs' keys, first built for the ids: "tabpageap_0", then "evatabpage_<id>_<index>". */
    public static List<String> tabKeys(IFormView view, List<Long> ids) {
        String cached = view.getPageCache().get("cache_tabpageid");
        if (cached != null) {
            // Once keys are cached, the ids argument is ignored. Calls for object tabs and for
            // indicator tabs get the same list, which keeps its first size.
            return JSON.parseArray(cached, String.class);
        }
        List<String> keys = new ArrayList<>(ids.size());
        for (int index = 0; index < ids.size(); index++) {
            // Example: ids [11,12,13] give "tabpageap_0", "evatabpage_12_1" and "evatabpage_13_2".
            // The first tab always has the fixed key, whatever its id.
            keys.add(index == 0 ? "tabpageap_0" : "evatabpage_" + ids.get(index) + "_" + index);
        }
        view.getPageCache().put("cache_tabpageid", JSON.toJSONString(keys));
        // The count of tabs is shown on the page model as "totalnum".
        view.getModel().setValue("totalnum", keys.size());
        return keys;
    }

    /** Shows on tab pageNum (from 1) the object's head and a card a group of indicators, in the object's status. */
    public static void showPaperPage(IFormView view, String contentId, String pageNum, String status) {
        DynamicObject content = new EvalOnlineViewDateModelService().getEvalContentById(view, Long.valueOf(contentId));
        List<Long> objIds = tabIds(view, content.getLong("id"), false);
        // pageNum counts from 1, so "3" gives index 2. A pageNum beyond the object count makes the
        // get below throw IndexOutOfBoundsException.
        int index = Integer.parseInt(pageNum) - 1;
        long objId = objIds.get(index);
        // The object's full record is looked up by id among the content's evaluated objects. Its
        // fields feed the head page's object info.
        DynamicObject obj = EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(content, null).stream().filter(one -> one.getLong("id") == objId)
                .findFirst().orElse(null);
        List<FormShowParameter> pages = new ArrayList<>();
        FormShowParameter head = page(new FormShowParameter(), "soeem_evalonlinemob_objinfo", content);
        head.setCustomParam("status", status);
        head.setCustomParam("evalobjinfo", objInfo(obj, content.getString("evaledobjtype")));
        pages.add(head);
        // Only the cached answers of this object go to the cards, or an empty map if none are
        // cached.
        Map<Long, ResultObjectDTO> saved = getResults(view, content.getLong("id")).getOrDefault(objId, new LinkedHashMap<>());
        // One card is shown for each indicator group of the content. Each card gets its group, the
        // content's options and the group descriptions.
        for (Pair<String, List<DynamicObject>> group : EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content)) {
            // isFinished(status) opens the card in view status, otherwise in edit status.
            FormShowParameter card = card("soeem_evalonlinemob_group", content, EvalOnlineMobFormService.isFinished(status), saved);
            card.setCustomParam("indicatorpair", BesSerializationUtils.serialize(Pair.of(group.getKey(), new ArrayList<>(group.getValue()))));
            card.setCustomParam("optionmap", BesSerializationUtils.serialize(new HashMap<>(EVAL_VIEW_DOMAIN_SERVICE.getEvalIndOptionByContent(content))));
            card.setCustomParam("evnlonobjid", objId);
            card.setCustomParam("evalIndGroupDisc", BesSerializationUtils.serialize(new HashMap<>(new EvalViewFormService().getEvalIndGroupDisc(content))));
            pages.add(card);
        }
        // The object shown is cached for the evaluation page to read back.
        view.getPageCache().put("cache_evalobjid", String.valueOf(objId));
        // The tab key at the same index is used, so object n is shown on the nth tab.
        show(view, content, tabKeys(view, objIds).get(index), index, pages);
    }

    /** Shows on tab pageNum (from 1) the indicator's question and a card of every object; submitted ones only to view. */
    public static void showPaperPageForOneMany(IFormView view, String contentId, String pageNum, String indicatorId, String status) {
        DynamicObject content = new EvalOnlineViewDateModelService().getEvalContentById(view, Long.valueOf(contentId));
        DynamicObject row = new EvalOnlineViewDateModelService().getEvalContentDoById(view, content.getLong("id"));
        long indId = Long.parseLong(indicatorId);
        int index = Integer.parseInt(pageNum) - 1;
        // The group name is the key of the first group holding the indicator, or "" when no group
        // holds it.
        String groupName = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(content).stream()
                .filter(group -> group.getValue().stream().anyMatch(ind -> ind.getLong("id") == indId)).map(Pair::getKey).findFirst().orElse("");
        FormShowParameter head = new FormShowParameter();
        head.setFormId("soeem_evalonlinemob_probinfo");
        head.setCustomParam("indicatorinfo", JSON.toJSONString(JSON.parseArray(row.getString("indicatorinfo"), EvalContentIndicatorDTO.class).stream()
                .filter(info -> info.getIndicatorId() == indId).findFirst().orElse(null)));
        head.setCustomParam("cache_groupname", groupName);
        List<Long> objIds = tabIds(view, content.getLong("id"), false);
        Map<Long, ResultObjectDTO> saved = new LinkedHashMap<>();
        // The cache is turned around for one indicator: object id to that indicator's result.
        // Objects without a result for it are left out.
        getResults(view, content.getLong("id")).forEach((objId, results) -> {
            if (results.get(indId) != null) {
                saved.put(objId, results.get(indId));
            }
        });
        // Only the EVALED status code opens the card read-only, while showPaperPage leaves that
        // choice to isFinished.
        FormShowParameter card = card("soeem_evalonlinemob_mul", content, EvalOnlineStatusEnum.EVALED.getCode().equals(status), saved);
        // Only evaluated objects given to the evaluator in the content's object rows are passed to
        // the card.
        card.setCustomParam("paramdyn", BesSerializationUtils.serialize(EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(content, null).stream()
                .filter(obj -> objIds.contains(obj.getLong("id"))).collect(Collectors.toCollection(ArrayList::new))));
        card.setCustomParam("indicator", BesSerializationUtils.serialize(content.getDynamicObjectCollection("indicatorsubentry").stream()
                .filter(ind -> ind.getLong("id") == indId).findFirst().orElse(null)));
        // These are the options of this indicator alone, or an empty list when it has none.
        card.setCustomParam("optionmap", BesSerializationUtils.serialize(new ArrayList<>(EVAL_VIEW_DOMAIN_SERVICE.getEvalIndOptionByContent(content)
                .getOrDefault(indId, new ArrayList<>()))));
        view.getPageCache().put("cache_many_indicatorid", String.valueOf(indId));
        // The tab keys are asked for with the indicator ids, since each tab here stands for an
        // indicator.
        show(view, content, tabKeys(view, tabIds(view, content.getLong("id"), true)).get(index), index, Arrays.asList(head, card));
    }

    private static FormShowParameter page(FormShowParameter page, String formId, DynamicObject content) {
        page.setFormId(formId);
        // Every page gets the evaluated object type and the content's descriptions as custom
        // parameters.
        page.setCustomParam("evaledobjtype", content.getString("evaledobjtype"));
        page.setCustomParam("discMapStr", BesSerializationUtils.serialize(new HashMap<>(EVAL_VIEW_DOMAIN_SERVICE.getEvalDiscByContent(content))));
        return page;
    }

    private static FormShowParameter card(String formId, DynamicObject content, boolean readOnly, Map<Long, ResultObjectDTO> saved) {
        // Cards open as mobile bill pages, while the head page uses a plain FormShowParameter.
        FormShowParameter card = page(new MobileBillShowParameter(), formId, content);
        card.setStatus(readOnly ? OperationStatus.VIEW : OperationStatus.EDIT);
        card.setCustomParam("scoreaccuracy", content.getInt("scoreaccuracy"));
        // The saved answers are copied into a HashMap before they are serialized.
        card.setCustomParam("evalSubResultEntry", BesSerializationUtils.serialize(new HashMap<>(saved)));
        return card;
    }

    /** The person's or organization's name, picture and fields, as the head page reads them. */
    private static String objInfo(DynamicObject obj, String evalObjType) {
        Map<String, String> info = new LinkedHashMap<>();
        // Every field of the record is carried as a string, or as null where the value is null,
        // under its field name.
        obj.values().forEach((field, value) -> info.put(field, value == null ? null : value.toString()));
        // Type "10" is read as a person, whose picture comes from the "headsculpture" field. Any
        // other type is read as an organization.
        if ("10".equals(evalObjType)) {
            EvalObjectPerDTO per = new EvalObjectPerDTO();
            per.setPerId(obj.getLong("id"));
            per.setPerName(obj.getString("pername"));
            per.setPerHeadsculpture(info.get("headsculpture"));
            per.setPerInfo(info);
            return JSON.toJSONString(per);
        }
        EvalObjectOrgDTO org = new EvalObjectOrgDTO();
        org.setOrgId(obj.getLong("id"));
        org.setOrgName(obj.getString("orgname"));
        org.setOrgInfo(info);
        return JSON.toJSONString(org);
    }

    /** Shows the pages in flex panels of the tab, in place of what the tabs showed. */
    private static void show(IFormView view, DynamicObject content, String tab, int index, List<FormShowParameter> pages) {
        // The pages of the tab shown until now are closed first.
        closeTabPages(view);
        view.getPageCache().put("cache_curtabpageid", tab);
        // After the current tab is switched, its own pages from an earlier show are closed too, so
        // the tab never holds two sets of pages.
        closeTabPages(view);
        view.getPageCache().put("cache_contentid", content.getString("id"));
        view.getPageCache().put("cache_evaledobjtype", content.getString("evaledobjtype"));
        // curnum counts from 1, matching pageNum.
        view.getModel().setValue("curnum", index + 1);
        Container flex = view.getControl("groupflex");
        List<String> pageIds = new ArrayList<>(pages.size());
        for (int n = 0; n < pages.size(); n++) {
            FlexPanelAp panel = new FlexPanelAp();
            // Panel keys join the tab key and the page's position. Example: the head page of
            // "tabpageap_0" goes in "flexpantabpageap_00".
            panel.setKey("flexpan" + tab + n);
            flex.addControls(Collections.singletonList(panel.createControl()));
            pages.get(n).getOpenStyle().setShowType(ShowType.InContainer);
            pages.get(n).getOpenStyle().setTargetKey(panel.getKey());
            view.showForm(pages.get(n));
            // The page id is read after showForm, and the ids are kept in page order.
            pageIds.add(pages.get(n).getPageId());
        }
        // This list under the tab's key is what tabPages reads to find the tab's pages again.
        view.getPageCache().put(tab, JSON.toJSONString(pageIds));
    }
}
