/*
 * Builds and refreshes the online evaluation page's model and controls. It fills the content combo
 * and its step buttons, loads the task's contents and their objects into the entry, then lays out
 * person, organization or indicator cards with names, joined info strings, localized statuses and
 * totals. Clicking a card serializes the indicators, options and any saved results into custom
 * parameters and opens a paper form inside the groupflex panel. On that paper, per-row helpers
 * show one answer section per indicator type, fill options, ranges and defaults, and turn taps on
 * option boxes into choice values. The page cache is the shared state: conItems, subpages,
 * scoreaccuracy and contentTotalScore keys are written here, and subentry is read back by
 * generateLeftFlex.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;
import kd.sihc.soeem.common.utils.BesSerializationUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Lays out the online evaluation page: the content combo, the cards of the evaluated persons,
 * organizations or indicators with their statuses and totals, the buttons, and the paper shown for
 * the card clicked.
 */
public class EvalViewFormService {
    /**
     * One instance of each helper service, held in static fields and shared by every call of this
     * class.
     */
    private static final EvalOnlineMobFormService EVAL_ONLINE_MOB_FORM_SERVICE = new EvalOnlineMobFormService();
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();

    /**
     * Localized unit text appended after every total that is written as a string, as in "0.00"
     * followed by the unit.
     */
    private static String unit() {
        return ResManager.loadKDString("分", "EvalViewFormService_0", "sihc-soeem-formplugin");
    }

    /** Fills the content combo and selects the content; only a later selection is heard as a change. */
    public void setConCombo(IFormView view, List<DynamicObject> contents, Long contentId, boolean init) {
        // Each combo item's value is the content id as a string, so later lookups compare against
        // String.valueOf(contentId) rather than the Long.
        List<ComboItem> items = new ArrayList<>(contents.size());
        for (DynamicObject content : contents) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(content.getString("contentname")));
            item.setValue(content.getString("id"));
            items.add(item);
        }
        ComboEdit combo = view.getControl("concombo");
        combo.setComboItems(items);
        // The serialized items are kept in the page cache under conItems, so they can be read back
        // without the combo control.
        view.getPageCache().put("conItems", JSON.toJSONString(items));
        setComboPreAftButton(view, items, contentId);
        IDataModel model = view.getModel();
        // When init is true, the value is set between beginInit and endInit; when false, the same
        // setValue runs as an ordinary model change.
        if (init) {
            model.beginInit();
        }
        model.setValue("concombo", String.valueOf(contentId));
        if (init) {
            model.endInit();
        }
    }

    /** The previous and next content buttons work unless the content is the first or the last. */
    public void setComboPreAftButton(IFormView view, List<ComboItem> items, Long contentId) {
        // If contentId matches no item, index stays 0, so prestep is disabled and aftstep is
        // enabled whenever there is more than one item; if ids repeat, the last match wins.
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getValue().equals(String.valueOf(contentId))) {
                index = i;
            }
        }
        // Example: three items with the content at index 2 enables prestep and disables aftstep;
        // with an empty list both are disabled because 0 < -1 is false.
        view.setEnable(index > 0, "prestep");
        view.setEnable(index < items.size() - 1, "aftstep");
    }

    /** Puts the task on the page, with its contents given to the evaluator and the objects of each. */
    public void setEvalTaskInfo(IFormView view, DynamicObject evalTask) {
        IDataModel model = view.getModel();
        model.setValue("evaltask", evalTask);
        // Old content rows are cleared first, so calling this twice does not duplicate contents.
        model.deleteEntryData("contententryentity");
        LoginParamDTO loginParam = EVAL_ONLINE_MOB_FORM_SERVICE.getLoginParam(view);
        // The login parameter is fetched once and reused for every content and for every
        // sub-status lookup.
        for (DynamicObject content : EVAL_ONLINE_MOB_FORM_SERVICE.getEvalContentByTask(view, evalTask, loginParam)) {
            int row = model.createNewEntryRow("contententryentity");
            DynamicObject entry = model.getEntryEntity("contententryentity").get(row);
            entry.set("id", content.getLong("id"));
            entry.set("contentname", content.getString("contentname"));
            entry.set("evaledobjtype", content.getString("evaledobjtype"));
            // The contentId and indicatorinfo fields are written only when the entry has a
            // contentId property, so entries without it get just id, name and object type.
            if (entry.containsProperty("contentId")) {
                entry.set("contentId", content.getLong("id"));
                entry.set("indicatorinfo", EvalOnlineMobFormService.getIndicatorInfo(content));
            }
            DynamicObjectCollection objects = entry.getDynamicObjectCollection("objsubentryentity");
            // Only the keys of the sub-status map are used: each object id becomes one row of
            // objsubentryentity, and the statuses themselves are discarded here.
            EVAL_ONLINE_MOB_FORM_SERVICE.getEvalSubStatusMap(view, evalTask.getLong("id"), content.getLong("id"), content.getString("evaledobjtype"),
                    loginParam).keySet().forEach(objId -> objects.addNew().set("evalobjid", objId));
        }
    }

    /** Each card of an object shows its total when objects are evaluated one by one and the content scores. */
    public boolean isPerTotalShow(String responseMode, String indicatorEvalType) {
        // Example: ("1", "20") gives true, ("1", "10") gives false, and any responseMode other
        // than "1" gives false.
        return HRStringUtils.equals("1", responseMode) && !HRStringUtils.equals("10", indicatorEvalType);
    }

    /** Shows the cards of the layout (A persons, C organizations, B and D indicators) and the count. */
    public void setInfoEntityCommon(IFormView view, String layout, int count) {
        view.setVisible("A".equals(layout), "perinfoentity");
        view.setVisible("C".equals(layout), "orginfoentity");
        view.setVisible("B".equals(layout) || "D".equals(layout), "indinfoentity", "indstatusflex");
        view.getModel().setValue("totalnum", count);
        // curnum starts at 1 when there is any card and at 0 when there are none, which
        // setInfoEntityButtonCommon then uses to hide both step buttons.
        view.getModel().setValue("curnum", count == 0 ? 0 : 1);
    }

    public void setPerInfoEntity(IFormView view, String entry, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap,
            Map<Long, String> statusMap, boolean isTotalShow) {
        setObjEntity(view, entry, "per", evalObjList, discMap, statusMap, isTotalShow);
    }

    public void setOrgInfoEntity(IFormView view, String entry, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap,
            Map<Long, String> statusMap, boolean isTotalShow) {
        setObjEntity(view, entry, "org", evalObjList, discMap, statusMap, isTotalShow);
    }

    /** One card an object: its id, name, information, status, and its total when shown. */
    private void setObjEntity(IFormView view, String entry, String prefix, List<DynamicObject> evalObjList, Map<Boolean, List<String>> discMap,
            Map<Long, String> statusMap, boolean isTotalShow) {
        IDataModel model = view.getModel();
        // Rows are cleared before the loop, so the row index of each new card equals the object's
        // index in evalObjList.
        model.deleteEntryData(entry);
        CardEntry cardEntry = view.getControl(entry);
        // An empty evalObjList leaves the entry empty.
        for (int row = 0; row < evalObjList.size(); row++) {
            DynamicObject obj = evalObjList.get(row);
            model.createNewEntryRow(entry);
            model.setValue(prefix + "id", obj.getLong("id"), row);
            setObjInfo(view, entry, prefix, obj, discMap, row);
            // A null statusMap, or an object missing from it, passes null on, and statusName shows
            // the pending text for it.
            setInfoStatus(view, entry, statusMap == null ? null : statusMap.get(obj.getLong("id")), row);
            // Only the hide case is handled; rows are created fresh above, so their score field
            // keeps its default visibility when totals are shown.
            if (!isTotalShow) {
                cardEntry.setChildVisible(false, row, prefix + "score");
            }
        }
    }

    public void setPerInfo(IFormView view, String entry, DynamicObject obj, Map<Boolean, List<String>> discMap, int row) {
        setObjInfo(view, entry, "per", obj, discMap, row);
    }

    public void setOrgInfo(IFormView view, String entry, DynamicObject obj, Map<Boolean, List<String>> discMap, int row) {
        setObjInfo(view, entry, "org", obj, discMap, row);
    }

    /** The card's name, and the object's fields that the content describes, joined. */
    private static void setObjInfo(IFormView view, String entry, String prefix, DynamicObject obj, Map<Boolean, List<String>> discMap, int row) {
        view.getModel().setValue(prefix + "name", obj.getString(prefix + "name"), row);
        List<String> info = new ArrayList<>();
        // Only the fields listed under TRUE are used; a missing TRUE key gives an empty info
        // string.
        for (String field : discMap.getOrDefault(Boolean.TRUE, Collections.emptyList())) {
            if (obj.containsProperty(field) && HRStringUtils.isNotEmpty(obj.getString(field))) {
                info.add(obj.getString(field));
            }
        }
        // Fields the object lacks or holds empty are skipped, so no empty slot appears: fields
        // [dept, post] with values "Sales" and "" give "Sales".
        view.getModel().setValue(prefix + "info", String.join(" | ", info), row);
    }

    /** Every card starts with a total of zero at the content's precision. */
    public void setDefaultTotalByScoreAccuracy(IFormView view, String entry, int scoreAccuracy) {
        // RoundingMode.DOWN on zero only sets the scale: accuracy 2 gives "0.00" followed by the
        // unit, and accuracy 0 gives "0" followed by the unit.
        String zero = BigDecimal.ZERO.setScale(scoreAccuracy, RoundingMode.DOWN) + unit();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (int row = 0; row < rows.size(); row++) {
            // The score field's name is the first three characters of the entry key, so
            // "perinfoentity" writes perscore and "orginfoentity" writes orgscore.
            view.getModel().setValue(entry.substring(0, 3) + "score", zero, row);
        }
    }

    /** The totals kept in the evaluator's sub-tasks of the content, by object, at the content's precision. */
    public Map<Long, String> getPerTotal(IFormView view, Long evalTaskId, Long evalContentId, String evalObjType, int scoreAccuracy) {
        Map<Long, String> totals = new HashMap<>(16);
        // Sub-tasks come from the evaluator's login parameter, so only this evaluator's totals are
        // collected.
        for (DynamicObject subTask : EvalOnlineMobFormService.subTasks(evalTaskId, evalContentId, EVAL_ONLINE_MOB_FORM_SERVICE.getLoginParam(view))) {
            BigDecimal total = subTask.getBigDecimal("totalscore");
            // Sub-tasks without a total are left out of the map rather than mapped to zero.
            if (total != null) {
                // Extra digits are dropped, not rounded: 87.46 at accuracy 1 becomes "87.4". If
                // two sub-tasks share an object id, the later one overwrites the earlier.
                totals.put(EvalOnlineMobFormService.objId(subTask), total.setScale(scoreAccuracy, RoundingMode.DOWN).toString());
            }
        }
        return totals;
    }

    public void setAllPerTotal(IFormView view, String entry, Map<Long, String> totals) {
        // As in setDefaultTotalByScoreAccuracy, the first three characters of the entry key pick
        // the per or org field names.
        String prefix = entry.substring(0, 3);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (int row = 0; row < rows.size(); row++) {
            String total = totals.get(rows.get(row).getLong(prefix + "id"));
            // Rows with no total in the map keep whatever they already show, so running
            // setDefaultTotalByScoreAccuracy first leaves a zero on them.
            if (total != null) {
                view.getModel().setValue(prefix + "score", total + unit(), row);
            }
        }
    }

    /** One card an indicator to evaluate, numbered across the groups; returns the count. */
    public int setIndInfoEntity(IFormView view, List<Pair<String, List<DynamicObject>>> indList) {
        IDataModel model = view.getModel();
        model.deleteEntryData("indinfoentity");
        // row counts only created rows, so it is both the next row index and, at the end, the
        // number of cards.
        int row = 0;
        for (Pair<String, List<DynamicObject>> group : indList) {
            for (DynamicObject indicator : group.getValue()) {
                // Indicators that EvalOnlineButtonFormService.isTotal reports as totals get no
                // card and take no number.
                if (EvalOnlineButtonFormService.isTotal(indicator)) {
                    continue;
                }
                model.createNewEntryRow("indinfoentity");
                model.setValue("indicatorid", indicator.getLong("id"), row);
                // Numbers run across groups: group A with two indicators (one a total) and group B
                // with one give cards "1" and "2", and 2 is returned.
                model.setValue("num", String.valueOf(row + 1), row);
                model.setValue("indname", indicator.getString("indicatorname"), row);
                model.setValue("groupname", group.getKey(), row);
                row++;
            }
        }
        return row;
    }

    private static String statusName(String status) {
        // Codes are compared with the constant on the left, so a null status reaches the pending
        // text at the end instead of failing.
        if (EvalOnlineStatusEnum.COMPLE.getCode().equals(status)) {
            return ResManager.loadKDString("已完成", "EvalViewFormService_2", "sihc-soeem-formplugin");
        } else if (EvalOnlineStatusEnum.EVALED.getCode().equals(status)) {
            return ResManager.loadKDString("已提交", "EvalViewFormService_3", "sihc-soeem-formplugin");
        } else if (EvalOnlineStatusEnum.WAIVER.getCode().equals(status)) {
            return ResManager.loadKDString("已弃权", "EvalViewFormService_4", "sihc-soeem-formplugin");
        }
        // Any code other than the three above, including TOEVAL and null, is shown as pending.
        return ResManager.loadKDString("待评价", "EvalViewFormService_1", "sihc-soeem-formplugin");
    }

    /** The status of the content ("con") shown on the page. */
    public void setInfoStatus(IFormView view, String key, String status) {
        // The field name is the key plus "status", so "con" writes constatus; the field is on the
        // header, not in an entry.
        view.getModel().setValue(key + "status", statusName(status));
    }

    /** The status shown on one card of the persons or organizations. */
    public void setInfoStatus(IFormView view, String entry, String status, int row) {
        // The entry key's first three characters give the row field, so "perinfoentity" writes
        // perstatus on that row.
        view.getModel().setValue(entry.substring(0, 3) + "status", statusName(status), row);
    }

    /** The status of a content from the statuses of its objects. */
    public String getMulStatus(Map<Long, String> statusMap) {
        // Pending wins over everything: a map with no objects, or with any object still TOEVAL,
        // makes the whole content pending.
        if (statusMap.isEmpty() || statusMap.containsValue(EvalOnlineStatusEnum.TOEVAL.getCode())) {
            return EvalOnlineStatusEnum.TOEVAL.getCode();
        }
        // Reached only when no object is TOEVAL; if isFinished accepts every status, the content
        // is EVALED, as in {1: EVALED, 2: EVALED}.
        if (statusMap.values().stream().allMatch(EvalOnlineMobFormService::isFinished)) {
            return EvalOnlineStatusEnum.EVALED.getCode();
        }
        // Any mix in which some status is not accepted by isFinished yields COMPLE.
        return EvalOnlineStatusEnum.COMPLE.getCode();
    }

    /** Previous and next follow the card's place; submit and waiver belong to one object at a time. */
    public void setInfoEntityButtonCommon(IFormView view, String responseMode, String curNum, String totalNum, String allow) {
        // Both numbers must be plain integers; other text throws NumberFormatException before any
        // button changes.
        int cur = Integer.parseInt(curNum);
        int total = Integer.parseInt(totalNum);
        view.setVisible(cur > 1, "previousbutton");
        view.setVisible(cur < total, "nextbutton");
        // Submit is shown only for responseMode "1", and waiver also needs allow to be "1"; with
        // cur 1 and total 1 both step buttons are hidden.
        view.setVisible(HRStringUtils.equals("1", responseMode), "submitbutton");
        view.setVisible(HRStringUtils.equals("1", responseMode) && HRStringUtils.equals("1", allow), "annoabsbutton");
    }

    public void handleSinEntryRowClick(IFormView view, String formId, OperationStatus status, List<Pair<String, List<DynamicObject>>> indList,
            Map<Long, List<DynamicObject>> optionMap, Map<String, String> evalIndGroupDisc, long objId, int scoreAccuracy) {
        // Passes null for saved results, so showPaper sets no evalSubResultEntry parameter.
        handleSinEntryRowClick(view, formId, status, indList, optionMap, evalIndGroupDisc, objId, scoreAccuracy, null);
    }

    /** Shows the paper of one object: every indicator of the content, with the answers given. */
    public void handleSinEntryRowClick(IFormView view, String formId, OperationStatus status, List<Pair<String, List<DynamicObject>>> indList,
            Map<Long, List<DynamicObject>> optionMap, Map<String, String> evalIndGroupDisc, long objId, int scoreAccuracy,
            Map<Long, ResultObjectDTO> evalSubResultEntry) {
        FormShowParameter paper = new FormShowParameter();
        // Each collection is copied into a new ArrayList or HashMap before serialization, so the
        // serialized value has those concrete types whatever the caller passed.
        paper.setCustomParam("indicatorlist", BesSerializationUtils.serialize(new ArrayList<>(indList)));
        paper.setCustomParam("optionmap", BesSerializationUtils.serialize(new HashMap<>(optionMap)));
        paper.setCustomParam("evalIndGroupDisc", BesSerializationUtils.serialize(new HashMap<>(evalIndGroupDisc)));
        paper.setCustomParam("evnlonobjid", objId);
        showPaper(view, paper, formId, status, scoreAccuracy, evalSubResultEntry);
    }

    public void handleMulEntryRowClick(IFormView view, String formId, OperationStatus status, String num, String groupName,
            List<DynamicObject> evalObjList, String evalObjType, DynamicObject indicator, List<DynamicObject> options,
            Map<Boolean, List<String>> discMap, int scoreAccuracy) {
        // Passes null for saved results, so the paper opens without the evalSubResultEntry
        // parameter.
        handleMulEntryRowClick(view, formId, status, num, groupName, evalObjList, evalObjType, indicator, options, discMap, scoreAccuracy, null);
    }

    /** Shows the paper of one indicator: every evaluated object, with the answers given. */
    public void handleMulEntryRowClick(IFormView view, String formId, OperationStatus status, String num, String groupName,
            List<DynamicObject> evalObjList, String evalObjType, DynamicObject indicator, List<DynamicObject> options,
            Map<Boolean, List<String>> discMap, int scoreAccuracy, Map<Long, ResultObjectDTO> evalSubResultEntry) {
        FormShowParameter paper = new FormShowParameter();
        paper.setCustomParam("num", num);
        paper.setCustomParam("groupname", groupName);
        paper.setCustomParam("evaledobjtype", evalObjType);
        paper.setCustomParam("paramdyn", BesSerializationUtils.serialize(new ArrayList<>(evalObjList)));
        paper.setCustomParam("indicator", BesSerializationUtils.serialize(indicator));
        // A null option list is sent as an empty list.
        paper.setCustomParam("optionmap", BesSerializationUtils.serialize(options == null ? new ArrayList<>() : new ArrayList<>(options)));
        paper.setCustomParam("discMapStr", BesSerializationUtils.serialize(new HashMap<>(discMap)));
        showPaper(view, paper, formId, status, scoreAccuracy, evalSubResultEntry);
    }

    /** The paper opens in the page's group panel and is the page's one sub-page. */
    private static void showPaper(IFormView view, FormShowParameter paper, String formId, OperationStatus status, int scoreAccuracy,
            Map<Long, ResultObjectDTO> evalSubResultEntry) {
        paper.setFormId(formId);
        paper.setStatus(status);
        paper.setCustomParam("scoreaccuracy", scoreAccuracy);
        // The results parameter is added only when results are given, so the paper can tell no
        // results from an empty map.
        if (evalSubResultEntry != null) {
            paper.setCustomParam("evalSubResultEntry", BesSerializationUtils.serialize(new HashMap<>(evalSubResultEntry)));
        }
        // InContainer with target key groupflex places the paper inside the page's groupflex panel
        // instead of a separate window.
        paper.getOpenStyle().setShowType(ShowType.InContainer);
        paper.getOpenStyle().setTargetKey("groupflex");
        view.showForm(paper);
        // subpages is overwritten with a one-element list of the new page id, so any page id
        // recorded before is no longer listed.
        view.getPageCache().put("subpages", SerializationUtils.toJsonString(Collections.singletonList(paper.getPageId())));
    }

    /** Group name to the group's description. */
    public Map<String, String> getEvalIndGroupDisc(DynamicObject content) {
        Map<String, String> disc = new HashMap<>(16);
        for (DynamicObject group : content.getDynamicObjectCollection("groupsubentry")) {
            disc.put(group.getString("groupname"), group.getString("groupdescription"));
        }
        return disc;
    }

    /** Caches the totals of every object of the content, from the indicators given, as the total score button does. */
    public void putTotalScoreCache(IFormView view, List<Long> indicatorIds, DynamicObject content) {
        long contentId = content.getLong("id");
        // Results are built from the given indicator ids for every object of the content, then
        // turned into one total per object.
        Map<Long, List<ResultObjectDTO>> resultMap = EVAL_ONLINE_MOB_FORM_SERVICE.mulSaveResDtoMap(view, indicatorIds, null, content);
        Map<Long, BigDecimal> totals = new HashMap<>(16);
        EVAL_ONLINE_MOB_FORM_SERVICE.updateTotalScore(content, resultMap).forEach((objId, total) -> totals.put(objId, total.getNumerical()));
        // The cache key includes the content id, so each content keeps its own totals; the map of
        // object id to value is stored as a Base64 string.
        view.getPageCache().put("contentTotalScore" + contentId, SerializationUtils.serializeToBase64(totals));
    }

    /** Drops the cards of objects no longer given to the evaluator. */
    public void generateLeftFlex(IFormView view) {
        String entry = view.getPageCache().get("subentry");
        // Returns at once unless the cached subentry names the person or organization entry;
        // indicator cards are never pruned here.
        if (!"perinfoentity".equals(entry) && !"orginfoentity".equals(entry)) {
            return;
        }
        // The concombo value must parse as a long, since the combo values are content ids as
        // strings.
        long contentId = Long.parseLong(view.getModel().getDataEntity().getString("concombo"));
        DynamicObject content = new EvalOnlineViewDateModelService().getEvalContentById(view, contentId);
        Map<Long, Pair<String, String>> objInfo = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        // Rows are walked from the end so that deleting one does not shift the rows still to be
        // checked.
        for (int row = rows.size() - 1; row >= 0; row--) {
            if (!objInfo.containsKey(rows.get(row).getLong(entry.substring(0, 3) + "id"))) {
                view.getModel().deleteEntryRow(entry, row);
            }
        }
        // totalnum is reset to the rows that remain; curnum is left unchanged.
        view.getModel().setValue("totalnum", view.getModel().getEntryEntity(entry).size());
    }

    /** Content name to its objects now: object id to name and number. */
    public Map<String, Map<Long, Pair<String, String>>> getAllEvalCompareObjByTask(DynamicObject evalTask) {
        // LinkedHashMap keeps the contents in the task's entry order and the objects in the order
        // returned.
        Map<String, Map<Long, Pair<String, String>>> objects = new LinkedHashMap<>();
        for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
            Map<Long, Pair<String, String>> contentObjects = new LinkedHashMap<>();
            // Object type "10" reads pername and pernumber; every other type reads orgname and
            // orgnumber.
            String prefix = "10".equals(content.getString("evaledobjtype")) ? "per" : "org";
            for (DynamicObject obj : EVAL_VIEW_DOMAIN_SERVICE.getEvalObjByEntryId(content, null)) {
                contentObjects.put(obj.getLong("id"), Pair.of(obj.getString(prefix + "name"), obj.getString(prefix + "number")));
            }
            // Keyed by content name, so two contents with the same name keep only the later one's
            // objects.
            objects.put(content.getString("contentname"), contentObjects);
        }
        return objects;
    }

    /** The number, name, description and must-fill mark of the indicator on its card. */
    public void setGroupIndicatorInfo(CardEntry cardEntry, IFormView view, DynamicObject indicator, int scoreAccuracy, int row) {
        IDataModel model = view.getModel();
        // Numbers carry a trailing dot: row 0 shows "1." and row 4 shows "5.".
        model.setValue("num", (row + 1) + ".", row);
        model.setValue("name", indicator.getString("indicatorname"), row);
        if (HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
            cardEntry.setChildVisible(false, row, "desc");
        } else {
            model.setValue("desc", indicator.getString("indicatordescription"), row);
        }
        // The must-fill mark follows isrequired on every call, so it can also be hidden again.
        cardEntry.setChildVisible(indicator.getBoolean("isrequired"), row, "must");
    }

    /** The reason is asked for only once an answer needs one. */
    public void setIndicatorReason(CardEntry cardEntry, DynamicObject indicator, int scoreAccuracy, int row) {
        // Always hides the reason section, whatever the indicator.
        cardEntry.setChildVisible(false, row, "cardentryreason");
    }

    /** A preview shows the reason of a score that has limits beyond which one is asked. */
    public void setIndicatorReasonShow(CardEntry cardEntry, DynamicObject indicator, int scoreAccuracy, int row) {
        // Only type "C" with at least one bound set shows the reason; other indicators are left as
        // they were, never hidden here.
        if ("C".equals(indicator.getString("indicatortype")) && (indicator.get("needresscorebelow") != null || indicator.get("needresscorehigh") != null)) {
            cardEntry.setChildVisible(true, row, "cardentryreason");
        }
    }

    /**
     * The answer sections of a card; showSection relies on this list to hide all but one.
     */
    private static final String[] SECTIONS = {"cardentrysingle", "cardentrymultiple", "cardentrynum", "cardentrytext", "cardentrymob_row"};

    /** Shows the section of the card that the indicator's type answers in, and hides the others. */
    private static void showSection(CardEntry cardEntry, int row, String section) {
        for (String one : SECTIONS) {
            // Exactly one section stays visible when the given name is in SECTIONS; any other name
            // hides all five.
            cardEntry.setChildVisible(one.equals(section), row, one);
        }
    }

    /** Options one a line ("10"), else two a line. */
    public void handleSingleButton(IFormView view, String layout, List<DynamicObject> options, CardEntry cardEntry, int row) {
        handleOptions(view, layout, options, cardEntry, row, "single");
    }

    public void handleMultipleButton(IFormView view, String layout, List<DynamicObject> options, CardEntry cardEntry, int row) {
        handleOptions(view, layout, options, cardEntry, row, "multiple");
    }

    private void handleOptions(IFormView view, String layout, List<DynamicObject> options, CardEntry cardEntry, int row, String kind) {
        boolean single = "single".equals(kind);
        showSection(cardEntry, row, single ? "cardentrysingle" : "cardentrymultiple");
        // All option boxes are hidden first, so boxes left from a longer option list do not stay
        // visible.
        cardEntry.setChildVisible(false, row, single ? EvalPreviewConstants.SIN_SELECTS : EvalPreviewConstants.MUL_SELECTS);
        // With no options, the section shows with every box hidden.
        if (options == null) {
            return;
        }
        // Any layout other than "10" is drawn two a line by handleMobRow.
        if (!"10".equals(layout)) {
            handleMobRow(view, options, cardEntry, row, kind);
            return;
        }
        // At most 20 boxes are filled; the box and text keys take the option's index, as
        // sin_selectbox0 with sin_text0.
        for (int o = 0; o < Math.min(options.size(), 20); o++) {
            cardEntry.setChildVisible(true, row, (single ? "sin_selectbox" : "mul_selectbox") + o);
            view.getModel().setValue((single ? "sin_text" : "mul_text") + o, options.get(o).getString("optname"), row);
        }
    }

    /** Two options a line: the boxes of single ("preview" too) or multiple choice, with the options' names. */
    public void handleMobRow(IFormView view, List<DynamicObject> options, CardEntry cardEntry, int row, String kind) {
        showSection(cardEntry, row, "cardentrymob_row");
        // Only "multiple" selects the multiple-choice boxes; "single", "preview" or any other kind
        // uses the single-choice set.
        String[] boxes = "multiple".equals(kind) ? EvalPreviewConstants.SELECT_BOX_MUL : EvalPreviewConstants.SELECT_BOX_MOB;
        cardEntry.setChildVisible(false, row, boxes);
        // Labels go to mob_text0 upward for both kinds, and options beyond the twentieth are not
        // shown.
        for (int o = 0; o < Math.min(options.size(), 20); o++) {
            cardEntry.setChildVisible(true, row, boxes[o]);
            view.getModel().setValue("mob_text" + o, options.get(o).getString("optname"), row);
        }
    }

    /** The score's range and default, cut to the precision; the computed total takes no input. */
    public void handleNum(IFormView view, DynamicObject indicator, CardEntry cardEntry, int scoreAccuracy, int row) {
        showSection(cardEntry, row, "cardentrynum");
        // Indicators classified "2" get a read-only score field.
        if ("2".equals(indicator.getString("indicatorclassify"))) {
            cardEntry.setChildEnable(false, row, "score");
        }
        BigDecimal minimum = scale(indicator.getBigDecimal("minimum"), scoreAccuracy);
        BigDecimal maximum = scale(indicator.getBigDecimal("maximum"), scoreAccuracy);
        // The range is shown only when both bounds exist: 0 and 100 at accuracy 1 show "（0.0 -
        // 100.0）".
        if (minimum != null && maximum != null) {
            view.getModel().setValue("numvalue", "（" + minimum + " - " + maximum + "）", row);
        }
        // The default score is truncated like the bounds, so 7.99 at accuracy 1 is filled in as
        // 7.9.
        if (indicator.getBigDecimal("defaultmum") != null) {
            view.getModel().setValue("score", scale(indicator.getBigDecimal("defaultmum"), scoreAccuracy), row);
        }
    }

    private static BigDecimal scale(BigDecimal value, int scoreAccuracy) {
        // Null passes through, letting handleNum treat a missing bound or default as absent.
        return value == null ? null : value.setScale(scoreAccuracy, RoundingMode.DOWN);
    }

    public void handleText(CardEntry cardEntry, int row) {
        showSection(cardEntry, row, "cardentrytext");
    }

    /** The row answers the indicator for the object. */
    public void setPageHideField(IFormView view, List<DynamicObject> options, Long objId, int row, DynamicObject indicator, String indicatorType) {
        // These hidden fields tie the row's answer to its object and indicator.
        view.getModel().setValue("evnlonobjid", objId, row);
        view.getModel().setValue("indicatorid", indicator.getLong("id"), row);
    }

    /** The precision that typed scores keep. */
    public void setScoreAccuracy(IFormView view, int scoreAccuracy) {
        // Stored as a string, so readers must parse it back into an int.
        view.getPageCache().put("scoreaccuracy", String.valueOf(scoreAccuracy));
    }

    /**
     * A tap on an option box of the focused card chooses the option: the one of a single choice (by
     * its sequence), or one more (or one less) of a multiple choice (by id). A card opened to be
     * viewed takes no choice.
     */
    public void setButtonClick(IFormView view, String key) {
        boolean single = key.startsWith("sin_selectbox") || key.startsWith("mob_selectbox");
        // && binds tighter than ||, so the tap is ignored when the key has none of the four box
        // prefixes or when the view is in VIEW status.
        if (!single && !key.startsWith("mul_selectbox") && !key.startsWith("mobmul_selectbox") || view.getStatus() == OperationStatus.VIEW) {
            return;
        }
        int row = view.getModel().getEntryCurrentRowIndex("entryentity");
        List<DynamicObject> options = EvalOnlineMobFormService.cardOptions(view, row);
        // All digits of the key form the index: "sin_selectbox3" picks option 3 and
        // "mobmul_selectbox12" picks option 12; the index must exist in the card's options.
        DynamicObject option = options.get(Integer.parseInt(key.replaceAll("\\D", "")));
        if (single) {
            view.getModel().setValue("singlechoice", option.getString("optsindicaseq"), row);
            return;
        }
        String optionId = option.getString("id");
        // An empty or null stored value starts an empty list; otherwise the comma-separated ids
        // are copied into a mutable list.
        List<String> chosen = new ArrayList<>(Arrays.asList(HRStringUtils.isEmpty((String) view.getModel().getValue("multiplechoice", row))
                ? new String[0] : ((String) view.getModel().getValue("multiplechoice", row)).split(",")));
        // Tapping toggles: with "11,12" stored, tapping 12 leaves "11" and tapping 13 gives
        // "11,12,13".
        if (!chosen.remove(optionId)) {
            chosen.add(optionId);
        }
        view.getModel().setValue("multiplechoice", String.join(",", chosen), row);
    }

    /** The head of the card of an object: its name, and its number when the content shows it. */
    public void setHeadInfo(IFormView view, String[] heads, DynamicObject obj, List<String> disField, int row, CardEntry cardEntry) {
        view.getModel().setValue(heads[0], obj.getString(heads[0]), row);
        // A null disField, or one without the number key, hides the number instead of filling it.
        if (disField != null && disField.contains(heads[1])) {
            view.getModel().setValue(heads[1], obj.getString(heads[1]), row);
        } else {
            cardEntry.setChildVisible(false, row, heads[1]);
        }
    }

    /** The object's fields that the content shows, each followed by "|". */
    public StringBuilder setPerInfoCon(DynamicObject obj, List<String> disField) {
        // Fields the object lacks count as null and are skipped like empty ones.
        return infoCon(field -> obj.containsProperty(field) ? obj.getString(field) : null, disField);
    }

    public StringBuilder setPerInfoCon(EvalObjectPerDTO obj, List<String> disField) {
        // Each field is looked up through getPerInfo(); absent or empty values are skipped.
        return infoCon(obj.getPerInfo()::get, disField);
    }

    public StringBuilder setOrgInfoCon(DynamicObject obj, List<String> disField) {
        // Organization objects use the same lookup as persons, so only the listed fields decide
        // the text.
        return setPerInfoCon(obj, disField);
    }

    public StringBuilder setOrgInfoCon(EvalObjectOrgDTO obj, List<String> disField) {
        return infoCon(obj.getOrgInfo()::get, disField);
    }

    private static StringBuilder infoCon(Function<String, String> values, List<String> disField) {
        StringBuilder info = new StringBuilder();
        // A null field list gives an empty builder.
        for (String field : disField == null ? Collections.<String>emptyList() : disField) {
            // Every kept value gets its own trailing bar: fields [a, b, c] with values "x", "",
            // "y" give "x|y|".
            if (HRStringUtils.isNotEmpty(values.apply(field))) {
                info.append(values.apply(field)).append('|');
            }
        }
        return info;
    }
}
