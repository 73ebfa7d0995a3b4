/*
 * Runs a popup that shows and edits the anonymous evaluators of one or more evaluation contents;
 * all evaluator and main body state lives in a cache held on the parent view and is reached
 * through AnonAdjustCacheHelper. beforeBindData rebuilds the evaluator grid from the cached
 * evaluator map, skipping numbers in the cached delete list, and picks a fill routine by evaluator
 * type. Edits to participant numbers and the evaluator limit flow back into the cache or into the
 * parent's content objects. The gendiffevaluator operation is checked in beforeDoOperation and
 * carried out in afterDoOperation, which appends new rows with fresh numbers to the cache. The
 * deleteevaluator operation is checked, confirmed, and then only adds numbers to the delete list,
 * so every count is map size minus delete list size.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.anonadjust.AnonMainBody;
import kd.hrmp.bes.business.domain.anonadjust.EvalAdjustRelHelper;
import kd.hrmp.bes.business.domain.evalsubtask.EvalSubTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.IEvalSubTaskDomainService;
import kd.hrmp.bes.business.domain.evalsubtask.ITrackDomainService;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.hrmp.bes.common.utils.NumUtil;
import kd.sihc.soeem.business.domain.setanonevaluator.SetAnonEvaluatorHelper;
import kd.sihc.soeem.formplugin.web.task.cont.EvalContentCommonPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Popup form plugin; it keeps no evaluator state in fields, so every handler re-reads the cache
 * through getCacheHelper.
 */
public class AnonAdjustPopEvaluatorPlugin extends HRDynamicFormBasePlugin implements EvalContentCommonPlugin, IAnonAdjustCommon {
    public static final String FLEX_EVALUATOR_INFO_FLEX = "evaluatorinfoflex";
    public static final String FLEX_NO_SPECIFIC_EVALUATOR_FLEX = "nospecificevaluatorflex";
    public static final String FLEX_MUL_CONTENT_TIP_FLEX = "mulcontenttipflex";
    public static final String FLEX_NO_MAIN_BODY_NUM_FLEX = "nomainbodynumflex";
    public static final String FLEX_MAIN_BODY_NUM_FLEX = "mainbodynumflex";
    public static final String FLEX_MUL_CONTENT_EVAL_TITLE = "mulcontentevaltitle";
    /**
     * Shared by all instances of the plugin; used only to look up evaluators by number when
     * checking deletions.
     */
    private static final ITrackDomainService TRACK_DOMAIN_SERVICE = new TrackDomainServiceImpl();
    /**
     * Used only to find sub tasks, whose evaluator numbers mark an evaluator as having evaluated.
     */
    private static final IEvalSubTaskDomainService EVAL_SUB_TASK_DOMAIN_SERVICE = new EvalSubTaskDomainServiceImpl();

    /**
     * Builds both grids from the cache each time data is bound, so a later updateView shows cache
     * changes made by other handlers.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Panel and column visibility depends only on the current evaluation content, so it is set
        // before any data is filled in.
        controlVisible();

        DynamicObject evalContentObj = getEvalContentByView();
        int evaluatorNumMax = evalContentObj.getInt("evaluatornummax");
        // A zero limit on the content is not copied, so the model keeps whatever evaluatornummax
        // it already holds.
        if (evaluatorNumMax != 0) {
            getModel().setValue("evaluatornummax", evalContentObj.get("evaluatornummax"));
        }


        Map<String, AnonEntryRow> anonEvaluatorRowMap = getCacheHelper().getAnonEvaluatorRowMap();

        int totalEvaluatorNum = anonEvaluatorRowMap.size();
        List<String> evaluatorCache = getCacheHelper().getDeleteEvaluatorNumber();
        int markDelEvaluatorNum = evaluatorCache.size();
        // Deleted evaluators stay in the map, so visible rows are map size minus delete list size;
        // for example 12 cached and 2 deleted gives 10 rows. This assumes each deleted number
        // appears once and is a key of the map.
        int newRowNum = totalEvaluatorNum - markDelEvaluatorNum;

        // The grid is emptied first so rows never pile up across rebinds; it stays empty when
        // every evaluator is deleted.
        getModel().deleteEntryData("evaluatorsetentry");

        if (newRowNum == 0) {
            return;
        }

        List<Long> evalContentIdList = getEvalContentCollByCurView().stream()
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());

        // The task id comes from the parent view, since this popup only holds the content being
        // adjusted.
        long evalTaskId = getEvalTaskId(getView().getParentView());
        DynamicObject[] evalSubTaskArr =
                EVAL_SUB_TASK_DOMAIN_SERVICE.queryEvalSubTaskByTaskId(evalTaskId, evalContentIdList);
        // An evaluator number found in any sub task of these contents counts as evaluated and
        // later shows evalsituation "1".
        Set<String> evaluatedEvaluatorNumberSet = Arrays.stream(evalSubTaskArr)
                .map(obj -> obj.getString("evaluatornumber"))
                .collect(Collectors.toSet());

        EvaluatorTypeEnum evaluatorTypeEnum = EvalAdjustRelHelper.getEvaluatorTypeEnum(evalContentObj);
        // Each evaluator type fills a different set of columns; an unlisted type leaves the grid
        // empty.
        switch (evaluatorTypeEnum) {
            case ANON_ACCOUNT_MAIN_BODY:
                anonAccountMainBody(evaluatedEvaluatorNumberSet);
                break;
            case ANON_ACCOUNT_NO_MAIN_BODY:
                anonAccountNoMainBody(evaluatedEvaluatorNumberSet);
                break;
            case ANON_MAIN_BODY:
                anonMainBody(evaluatedEvaluatorNumberSet);
                break;
            case ANON_NO_MAIN_BODY:
                anonNoMainBody(evaluatedEvaluatorNumberSet);
                break;
            default:
                break;
        }


        // Only the two main body types have a main body grid; for the others it keeps whatever
        // rows it had.
        if (evaluatorTypeEnum == EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY
            || evaluatorTypeEnum == EvaluatorTypeEnum.ANON_MAIN_BODY
        ) {
            Map<String, AnonMainBody> mainBodyMap = getCacheHelper().getAnonMainBodyMap();

            getModel().deleteEntryData("evalmainbodyentry");
            // Rows are created in one batch and filled by position, so row order follows the
            // iteration order of the cached main body map.
            getModel().batchCreateNewEntryRow("evalmainbodyentry", mainBodyMap.size());
            int index = 0;
            for (AnonMainBody anonMainBody : mainBodyMap.values()) {
                getModel().setValue("evalbodynameanon", anonMainBody.getObjMainBodyName(), index);
                BigDecimal weight = anonMainBody.getWeight();
                // Weight is shown rounded half up to two places, for example 33.335 becomes
                // "33.34" and 50 becomes "50.00".
                String formattedWeight = weight.setScale(2, RoundingMode.HALF_UP).toString();
                getModel().setValue("evalbodyweightanon", formattedWeight, index);
                getModel().setValue("participantnumber", anonMainBody.getParticipantNum(), index);
                getModel().setValue("evalbodydesreal", anonMainBody.getDesc(), index);
                index++;
            }

        }
    }


    /**
     * Pushes grid edits back into shared state: participant numbers into the cached main bodies,
     * the evaluator limit into every content of the view.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("participantnumber".equals(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            // The main body is found by the name shown in evalbodynameanon, so the cached map must
            // be keyed by that same name; an unknown name gives null and the next call throws.
            String mainBodyName = changeData.getDataEntity().getString("evalbodynameanon");
            int newValue = (Integer) changeData.getNewValue();

            Map<String, AnonMainBody> mainBodyMap = getCacheHelper().getAnonMainBodyMap();
            AnonMainBody anonMainBody = mainBodyMap.get(mainBodyName);
            anonMainBody.setParticipantNum(newValue);
            // The changed map is written back to the cache, since every reader fetches a fresh map
            // through a new helper.
            getCacheHelper().cacheAnonMainBodyMap(mainBodyMap);
        }

        if ("evaluatornummax".equals(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue1 = changeData.getNewValue();
            // A cleared field gives a null new value; it is ignored, so the contents keep their
            // previous limit.
            if (newValue1 == null) {
                return;
            }
            int newValue = (Integer) changeData.getNewValue();

            DynamicObjectCollection evalContentColl = getEvalContentCollByCurView();
            // Every content in the view gets the same limit, so a multi-content popup cannot hold
            // different limits.
            for (DynamicObject evalContent : evalContentColl) {
                evalContent.set("evaluatornummax", newValue);
            }

            // The contents belong to the parent view, so its pending changes are sent to the
            // client explicitly.
            getView().sendFormAction(getParentView());
        }
    }

    /**
     * Fills account and main body columns for each evaluator that is not deleted, ordered by main
     * body sequence and then by evaluator number.
     */
    private void anonAccountMainBody(Set<String> evaluatedEvaluatorNumberSet) {
        Map<String, AnonEntryRow> evaluatorMap = getCacheHelper().getAnonEvaluatorRowMap();
        List<String> evaluatorCache = getCacheHelper().getDeleteEvaluatorNumber();
        Map<String, AnonMainBody> mainBodyMap = getCacheHelper().getAnonMainBodyMap();

        // Same count as in beforeBindData, worked out again from the cache because this method
        // reads it on its own.
        int newRowNum = evaluatorMap.size() - evaluatorCache.size();
        if (newRowNum == 0) {
            return;
        }
        getModel().batchCreateNewEntryRow("evaluatorsetentry", newRowNum);

        // The lambda needs a mutable counter, and an AtomicInteger gives one that stays
        // effectively final.
        AtomicInteger atomicIndex = new AtomicInteger(0); // 使用AtomicInteger来管理索引
        evaluatorMap.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, AnonEntryRow> entry) ->
                                Optional.of(entry.getValue().getEvalMainBodySeq()).orElse(Integer.MIN_VALUE))
                        .thenComparing(entry -> entry.getValue().getEvaluatorNumber())
                )
                .forEach(evaluatorEntry -> {
                    String evaluatorNumber = evaluatorEntry.getKey();

                    // Deleted numbers are skipped before an index is taken, so filled rows stay
                    // contiguous; with 001, 002, 003 and 002 deleted, 001 fills row 0 and 003
                    // fills row 1.
                    if (evaluatorCache.contains(evaluatorNumber)) {
                        return;
                    }
                    int index = atomicIndex.getAndIncrement();

                    AnonEntryRow anonEntryRow = evaluatorEntry.getValue();

                    String evalMainBody = anonEntryRow.getEvalMainBody();
                    // Every evaluator must name a main body that is in the cached map, otherwise
                    // the lookup returns null and the next setValue throws.
                    AnonMainBody anonMainBody = mainBodyMap.get(evalMainBody);

                    getModel().setValue("evaluatornumber", evaluatorNumber, index);
                    getModel().setValue("evalbodynameref", anonMainBody.getObjMainBodyName(), index);
                    getModel().setValue("evalbodyweightref", anonMainBody.getWeight(), index);
                    getModel().setValue("accountanon", anonEntryRow.getAccountAnon(), index);
                    getModel().setValue("passwordanon", anonEntryRow.getPasswordAnon(), index);
                    getModel().setValue("accountgentime", anonEntryRow.getGenerateTime(), index);

                    setEvaluatorProgress(evaluatedEvaluatorNumberSet, evaluatorNumber, index);
                });
    }

    /**
     * Marks a row "1" when its evaluator number is in a sub task of these contents and "0"
     * otherwise; index must point at a row already created.
     */
    private void setEvaluatorProgress(Set<String> evaluatedEvaluatorNumberSet, String evaluatorNumber, int index) {
        if (evaluatedEvaluatorNumberSet.contains(evaluatorNumber)) {
            getModel().setValue("evalsituation", "1", index);
        } else {
            getModel().setValue("evalsituation", "0", index);
        }
    }

    /**
     * Account mode without main bodies: rows are ordered by evaluator number alone and only
     * number, account, password and generation time are filled.
     */
    private void anonAccountNoMainBody(Set<String> evaluatedEvaluatorNumberSet) {
        Map<String, AnonEntryRow> evaluatorMap = getCacheHelper().getAnonEvaluatorRowMap();
        List<String> evaluatorCache = getCacheHelper().getDeleteEvaluatorNumber();

        int newRowNum = evaluatorMap.size() - evaluatorCache.size();
        if (newRowNum == 0) {
            return;
        }

        getModel().batchCreateNewEntryRow("evaluatorsetentry", newRowNum);

        AtomicInteger atomicIndex = new AtomicInteger(0); // 使用AtomicInteger来管理索引
        evaluatorMap.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getValue().getEvaluatorNumber())
                )
                .forEach(evaluatorEntry -> {
                    String evaluatorNumber = evaluatorEntry.getKey();

                    if (evaluatorCache.contains(evaluatorNumber)) {
                        return;
                    }
                    int index = atomicIndex.getAndIncrement();

                    AnonEntryRow anonEntryRow = evaluatorEntry.getValue();

                    getModel().setValue("evaluatornumber", evaluatorNumber, index);
                    getModel().setValue("accountanon", anonEntryRow.getAccountAnon(), index);
                    getModel().setValue("passwordanon", anonEntryRow.getPasswordAnon(), index);
                    getModel().setValue("accountgentime", anonEntryRow.getGenerateTime(), index);

                    setEvaluatorProgress(evaluatedEvaluatorNumberSet, evaluatorNumber, index);
                });
    }


    /**
     * Main body mode without accounts: same ordering as anonAccountMainBody, but only number and
     * main body name and weight are filled.
     */
    private void anonMainBody(Set<String> evaluatedEvaluatorNumberSet) {
        List<String> evaluatorCache = getCacheHelper().getDeleteEvaluatorNumber();
        Map<String, AnonMainBody> mainBodyMap = getCacheHelper().getAnonMainBodyMap();
        Map<String, AnonEntryRow> evaluatorMap = getCacheHelper().getAnonEvaluatorRowMap();

        int newRowNum = evaluatorMap.size() - evaluatorCache.size();
        if (newRowNum == 0) {
            return;
        }
        getModel().batchCreateNewEntryRow("evaluatorsetentry", newRowNum);

        AtomicInteger atomicIndex = new AtomicInteger(0);
        evaluatorMap.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, AnonEntryRow> entry) ->
                                Optional.of(entry.getValue().getEvalMainBodySeq()).orElse(Integer.MIN_VALUE))
                        .thenComparing(entry -> entry.getValue().getEvaluatorNumber())
                )
                .forEach(evaluatorEntry -> {
                    String evaluatorNumber = evaluatorEntry.getKey();
                    if (evaluatorCache.contains(evaluatorNumber)) {
                        return;
                    }

                    AnonEntryRow anonEntryRow = evaluatorEntry.getValue();
                    String evalMainBody = anonEntryRow.getEvalMainBody();

                    AnonMainBody anonMainBody = mainBodyMap.get(evalMainBody);

                    // The index is taken only after the delete check and the main body lookup, so
                    // skipped evaluators use no row.
                    int index = atomicIndex.getAndIncrement();
                    getModel().setValue("evaluatornumber", evaluatorNumber, index);
                    getModel().setValue("evalbodynameref", anonMainBody.getObjMainBodyName(), index);
                    getModel().setValue("evalbodyweightref", anonMainBody.getWeight(), index);

                    setEvaluatorProgress(evaluatedEvaluatorNumberSet, evaluatorNumber, index);
                });
    }

    /**
     * Plain mode: each kept evaluator gets only its number and progress, ordered by number.
     */
    private void anonNoMainBody(Set<String> evaluatedEvaluatorNumberSet) {
        Map<String, AnonEntryRow> evaluatorMap = getCacheHelper().getAnonEvaluatorRowMap();
        List<String> evaluatorCache = getCacheHelper().getDeleteEvaluatorNumber();

        int newRowNum = evaluatorMap.size() - evaluatorCache.size();
        if (newRowNum == 0) {
            return;
        }

        getModel().batchCreateNewEntryRow("evaluatorsetentry", newRowNum);

        AtomicInteger atomicIndex = new AtomicInteger(0);
        evaluatorMap.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getValue().getEvaluatorNumber())
                )
                .forEach(evaluatorEntry -> {
                    String evaluatorNumber = evaluatorEntry.getKey();
                    if (evaluatorCache.contains(evaluatorNumber)) {
                        return;
                    }
                    int index = atomicIndex.getAndIncrement();
                    getModel().setValue("evaluatornumber", evaluatorNumber, index);
                    setEvaluatorProgress(evaluatedEvaluatorNumberSet, evaluatorNumber, index);
                });


    }


    /**
     * Sets visibility from the first-read content's specificevaluator, evalmainbody and anonmode
     * codes; the checks do not depend on one another except for the early return.
     */
    private void controlVisible() {
        DynamicObject evalContentObj = getEvalContentByView();
        String anonMode = evalContentObj.getString("anonmode");
        String evalMainBody = evalContentObj.getString("evalmainbody");

        String specificEvaluator = evalContentObj.getString("specificevaluator");

        boolean singleContent = getEvalContentCollByCurView().size() == 1;

        // With specificevaluator "20" the whole evaluator info panel is hidden and the other
        // checks are skipped, so their panels stay as the form defines them.
        if ("20".equals(specificEvaluator)) {
            getView().setVisible(false, FLEX_EVALUATOR_INFO_FLEX);
            return;
        }

        if (singleContent) {
            getView().setVisible(false, FLEX_MUL_CONTENT_TIP_FLEX);
        }
        getView().setVisible(false, FLEX_NO_SPECIFIC_EVALUATOR_FLEX);


        // Exactly one of the two participant count panels is hidden, chosen by evalmainbody "10"
        // or any other value.
        if ("10".equals(evalMainBody)) {
            getView().setVisible(false, FLEX_NO_MAIN_BODY_NUM_FLEX);
        } else {
            getView().setVisible(false, FLEX_MAIN_BODY_NUM_FLEX, FLEX_MUL_CONTENT_EVAL_TITLE);
        }

        // Account, password and generation time columns are hidden for anonmode "20";
        // afterDoOperation also generates accounts only for anonmode "10".
        if ("20".equals(anonMode)) {
            getView().setVisible(false, "accountanon", "passwordanon", "accountgentime");
        }
        if ("20".equals(evalMainBody)) {
            getView().setVisible(false, "evalbodynameref", "evalbodyweightref");
        }
    }

    /**
     * A new helper is made on every call, bound to the parent view, so all cached state outlives
     * this popup and is shared with the parent.
     */
    private AnonAdjustCacheHelper getCacheHelper() {
        return new AnonAdjustCacheHelper(getView().getParentView());
    }

    /**
     * Supplies this popup's view to the interface contracts the plugin implements.
     */
    @Override
    public IFormView getCurView() {
        return getView();
    }

    /**
     * Checks the two operations that change the evaluator list and cancels them when they would do
     * nothing or break a limit; adjustevalscope only opens a form and goes on.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("adjustevalscope".equals(operateKey)) {
            showEvaluatorScopeForm();
        }

        if ("gendiffevaluator".equals(operateKey)) {
            String evalMainBody = getEvalContentByView().getString("evalmainbody");
            DynamicObjectCollection evaluatorInfoEntry = getModel().getDataEntity(true).getDynamicObjectCollection("evaluatorsetentry");

            // With evalmainbody "10" the check runs per main body against participant numbers;
            // otherwise it runs against the single evaluator limit.
            if ("10".equals(evalMainBody)) {
                // Evaluator rows are grouped by the main body name shown in each row, matching
                // evalbodynameanon in the main body grid.
                Map<String, List<DynamicObject>> evalMainBodyGroupMap = evaluatorInfoEntry.stream().collect(Collectors.groupingBy(obj -> obj.getString("evalbodynameref")));

                DynamicObjectCollection mainBodyEntry = getModel().getDataEntity(true).getDynamicObjectCollection("evalmainbodyentry");
                List<String> message = Lists.newArrayList();
                int participantNumTotal = 0;
                for (DynamicObject mainBodyRow : mainBodyEntry) {
                    String mainBodyName = mainBodyRow.getString("evalbodynameanon");
                    int participantNumber = mainBodyRow.getInt("participantnumber");
                    participantNumTotal += participantNumber;

                    List<DynamicObject> evaluatorNum = evalMainBodyGroupMap.get(mainBodyName);
                    if (CollectionUtils.isEmpty(evaluatorNum)) {
                        continue;
                    }
                    // A main body is flagged only when it has more evaluators than participants;
                    // for example participant number 3 with 5 evaluators is flagged, 5 with 5 is
                    // not. Main bodies with no evaluators are skipped.
                    if (participantNumber >= evaluatorNum.size()) {
                        continue;
                    }

                    message.add(ResManager.loadKDString("%s：评价主体的评价者总数大于参与人数，无需生成差额评价者。", "EvalTrackObjectSetPlugin_8", "sihc-soeem-formplugin", mainBodyName));
                }

                // Totals are checked only when no main body was flagged; the total must not exceed
                // 500, and a total equal to the number of rows, such as 4 + 6 = 10 with 10 rows,
                // leaves nothing to generate.
                if (message.isEmpty()) {
                    if (participantNumTotal > 500) {
                        message.add(ResManager.loadKDString("参与人数之和应小于等于500。", "SetAnonEvaluatorBodyPlugin_1", "sihc-soeem-formplugin"));
                    } else if (participantNumTotal == evaluatorInfoEntry.size()) {
                        message.add(ResManager.loadKDString("各评价主体的评价者总数等于参与人数，无需生成差额评价者。", "EvalTrackObjectSetPlugin_11", "sihc-soeem-formplugin"));
                    }
                }
                if (!message.isEmpty()) {
                    ShowMessageUtil.showMessage(message, getView());
                    args.setCancel(true);
                }
            } else {
                // For example a limit of 20 cancels with 20 rows and also with 25 rows; with 14
                // rows it goes on and six evaluators are generated.
                int evaluatorNumMax = getModel().getDataEntity().getInt("evaluatornummax");
                if (evaluatorNumMax == evaluatorInfoEntry.size()) {
                    getView().showTipNotification(ResManager.loadKDString("评价者总数等于人数上限，无需生成差额评价者。", "EvalTrackObjectSetPlugin_6", "sihc-soeem-formplugin"));
                    args.setCancel(true);
                }
                if (evaluatorNumMax < evaluatorInfoEntry.size()) {
                    getView().showTipNotification(ResManager.loadKDString("评价者总数大于人数上限，无需生成差额评价者。", "EvalTrackObjectSetPlugin_7", "sihc-soeem-formplugin"));
                    args.setCancel(true);
                }
            }
        }

        // Deletion is never carried out here: it is either refused for evaluators who have
        // evaluated or deferred to a confirmation, and the operation is always cancelled.
        if ("deleteevaluator".equals(operateKey)) {
            DynamicObjectCollection evalObjColl = getModel().getDataEntity(true).getDynamicObjectCollection("evaluatorsetentry");
            EntryGrid entryGrid = getControl("evaluatorsetentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<String> deleteEvaluatorNumber = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int selectRow : selectRows) {
                // Selected grid indexes map straight to the entry collection, since both follow
                // the order in which rows were filled.
                DynamicObject evaluator = evalObjColl.get(selectRow);
                deleteEvaluatorNumber.add(evaluator.getString("evaluatornumber"));
            }

            long evalTaskId = getEvalTaskId(getView().getParentView());
            List<DynamicObject> evaluatorList = TRACK_DOMAIN_SERVICE.queryEvaluatorByNumber(evalTaskId, deleteEvaluatorNumber);


            // Each evaluator whose completeevalnum is above zero is kept as a number and content
            // id pair, so one number can give one message per content.
            Set<Pair<String, Long>> completeEvaluator = evaluatorList.stream()
                    .filter(obj -> obj.getInt("completeevalnum") > 0)
                    .map(obj -> Pair.of(obj.getString("evaluatornumber"), obj.getLong("taskcontentid")))
                    .collect(Collectors.toSet());

            DynamicObjectCollection evalContentColl = getEvalContentCollByCurView();

            Map<Long, String> evalContentNameMap = evalContentColl.stream()
                    .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("contentname")));
            List<String> message = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(completeEvaluator)) {
                for (Pair<String, Long> evaluatorNumberPair : completeEvaluator) {
                    // With a single content the content name is left out of the message.
                    if (evalContentColl.size() == 1) {
                        message.add(ResManager.loadKDString("“评价者%s”已经进行了评价，不能删除。", "SetAnonEvaluatorPlugin_12", "sihc-soeem-formplugin", evaluatorNumberPair.getKey()));
                    } else {
                        message.add(ResManager.loadKDString("%1$s：评价者“%2$s”已经进行了评价，不能删除。", "SetAnonEvaluatorPlugin_15", "sihc-soeem-formplugin", evalContentNameMap.get(evaluatorNumberPair.getValue()), evaluatorNumberPair.getKey()));
                    }
                }
                ShowMessageUtil.showMessage(message, getView());
                args.setCancel(true);
                // After refusing, the view is refreshed and the handler returns, so no
                // confirmation is shown.
                getView().invokeOperation("refresh");
                return;
            }

            // The real deletion runs in confirmCallBack under this callback id, and only if the
            // user confirms.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteShowForm", this);
            getView().showConfirm(ResManager.loadKDString("删除后不可恢复，确定继续？", "EvalTrackObjectSetPlugin_12", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            args.setCancel(true);

        }

    }

    /**
     * Does the generation for gendiffevaluator after beforeDoOperation has let it through; other
     * operations pass through with no effect.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Anon mode, main body mode and the account and password settings are all taken from the
        // first content only.
        DynamicObject evalContent = getFirstEvalContent();
        String anonMode = evalContent.getString("anonmode");
        String evalMainBody = evalContent.getString("evalmainbody");

        DynamicObject dataEntity = getModel().getDataEntity();
        int maxCapacity = dataEntity.getInt("evaluatornummax");


        Map<String, AnonEntryRow> anonEvaluatorRowMap = getCacheHelper().getAnonEvaluatorRowMap();
        List<String> deleteEvaluatorNumber = getCacheHelper().getDeleteEvaluatorNumber();

        // For example a limit of 30 with 22 cached and 2 deleted gives 20 current evaluators and
        // 10 to generate; this figure is used only when evalmainbody is "20".
        int curEvaluatorNum = anonEvaluatorRowMap.size() - deleteEvaluatorNumber.size();
        int needGenNum = maxCapacity - curEvaluatorNum;

        // New numbers continue from the greatest key in string order, or from 0 when the map is
        // empty; this runs after every operation, and a key that is not a plain integer makes
        // parseInt throw.
        String maxEvaluatorStr = anonEvaluatorRowMap.keySet().stream()
                .max(Comparator.comparing(obj -> obj)).orElse("0");
        int maxEvaluatorNum = Integer.parseInt(maxEvaluatorStr);

        if ("gendiffevaluator".equals(operateKey)) {
            if ("20".equals(evalMainBody)) {
                List<AnonEntryRow> waitGenAccountPwd = Lists.newArrayListWithExpectedSize(needGenNum);

                // Each new evaluator gets the next number after the current greatest and main body
                // sequence 0; deleted numbers still count, so their numbers are never given out
                // again.
                for (int i = 0; i < needGenNum; i++) {
                    AnonEntryRow anonEntryRow = new AnonEntryRow();
                    ++maxEvaluatorNum;
                    String evaluatorNumber = NumUtil.formatNumber(maxEvaluatorNum);
                    anonEntryRow.setEvaluatorNumber(evaluatorNumber);
                    anonEntryRow.setEvalMainBodySeq(0);

                    anonEvaluatorRowMap.put(evaluatorNumber, anonEntryRow);
                    waitGenAccountPwd.add(anonEntryRow);
                }

                // Accounts and passwords are generated only for anonmode "10", the mode whose
                // account columns stay visible.
                if ("10".equals(anonMode)) {
                    setAccountAndPwd(evalContent, anonEvaluatorRowMap, waitGenAccountPwd);
                }
            }

            if ("10".equals(evalMainBody)) {
                Map<String, AnonMainBody> anonMainBodyMap = getCacheHelper().getAnonMainBodyMap();

                // Only main bodies that already have at least one cached evaluator form a group,
                // so a main body with none gets no new evaluators here.
                Map<String, List<AnonEntryRow>> evaluatorGroupMainBody = anonEvaluatorRowMap.values().stream()
                        .collect(Collectors.groupingBy(AnonEntryRow::getEvalMainBody));

                List<AnonEntryRow> waitGenAccountPwd = Lists.newArrayListWithExpectedSize(127);

                for (Map.Entry<String, List<AnonEntryRow>> mainBodyEntry : evaluatorGroupMainBody.entrySet()) {
                    String mainBody = mainBodyEntry.getKey();
                    List<AnonEntryRow> evaluatorList = mainBodyEntry.getValue();
                    AnonMainBody anonMainBody = anonMainBodyMap.get(mainBody);

                    int participantNum = anonMainBody.getParticipantNum();
                    // Deleted evaluators stay in the map, so they are left out of the count; for
                    // example participant number 5 with 3 kept evaluators gives 2 new ones.
                    int curParticipantNum = (int) evaluatorList.stream()
                            .filter(entryRow -> !deleteEvaluatorNumber.contains(entryRow.getEvaluatorNumber()))
                            .count();
                    if (participantNum <= curParticipantNum) {
                        continue;
                    }
                    int genNum = participantNum - curParticipantNum;
                    for (int i = 0; i < genNum; i++) {
                        ++maxEvaluatorNum;
                        String evaluatorNumber = NumUtil.formatNumber(maxEvaluatorNum);

                        AnonEntryRow anonEntryRow = new AnonEntryRow();
                        anonEntryRow.setEvalMainBody(mainBody);
                        anonEntryRow.setEvaluatorNumber(evaluatorNumber);
                        // New rows take the main body's sequence so they sort together with their
                        // main body's existing evaluators.
                        anonEntryRow.setEvalMainBodySeq(anonMainBody.getEvalMainBodySeq());

                        anonEvaluatorRowMap.put(evaluatorNumber, anonEntryRow);
                        waitGenAccountPwd.add(anonEntryRow);
                    }
                }

                if ("10".equals(anonMode)) {
                    setAccountAndPwd(evalContent, anonEvaluatorRowMap, waitGenAccountPwd);
                }
            }

            // The cache is written back before updateView so the refreshed grid shows the new
            // rows.
            getCacheHelper().cacheAnonEvaluatorRowMap(anonEvaluatorRowMap);
            getView().updateView();

            getView().showSuccessNotification(ResManager.loadKDString("生成差额评价者成功。", "EvalTrackObjectSetPlugin_9", "sihc-soeem-formplugin"));

        }
    }

    /**
     * Gives each waiting row an account and password not already used by any row in the map,
     * deleted rows included, and stamps each with the current time.
     */
    private static void setAccountAndPwd(DynamicObject evalContent, Map<String, AnonEntryRow> anonEvaluatorRowMap, List<AnonEntryRow> waitGenAccountPwd) {
        // Accounts are collected as they are, while blank passwords are left out of the set of
        // passwords already in use.
        Set<String> existAccount = anonEvaluatorRowMap.values().stream()
                .map(AnonEntryRow::getAccountAnon)
                .collect(Collectors.toSet());
        Set<String> existPassword = anonEvaluatorRowMap.values().stream()
                .map(AnonEntryRow::getPasswordAnon)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        String accountLetter = evalContent.getString("accountletter");
        int accountNumDigit = evalContent.getInt("accountnumdigit");

        int needGenNum = waitGenAccountPwd.size();
        // The generated lists are read by position next to waitGenAccountPwd, so each must hold at
        // least needGenNum entries.
        List<String> accountList = SetAnonEvaluatorHelper.getAccountList(accountLetter, accountNumDigit, needGenNum, existAccount);

        String displayVer = evalContent.getString("displayversion");
        List<String> peerCode;

        // displayversion "1" chooses the generator that takes only a word length; any other value
        // uses letters, special symbols and a digit count.
        if ("1".equals(displayVer)) {
            peerCode = getNewPeerCode(evalContent, existPassword, needGenNum);
        } else {
            peerCode = getOldPeerCode(evalContent, existPassword, needGenNum);
        }

        int accountIndex = 0;
        for (AnonEntryRow anonEntryRow : waitGenAccountPwd) {
            anonEntryRow.setAccountAnon(accountList.get(accountIndex));
            anonEntryRow.setPasswordAnon(peerCode.get(accountIndex));
            anonEntryRow.setGenerateTime(new Date());

            accountIndex++;
        }
    }

    private static List<String> getNewPeerCode(DynamicObject evalContent, Set<String> existPassword, int needGenNum) {
        int length = evalContent.getInt("wordlength");
        // Written with its full package name because the imported SetAnonEvaluatorHelper is a
        // different class with the same simple name.
        return kd.hrmp.bes.business.domain.setanonevaluator.SetAnonEvaluatorHelper.getPeerCodeList(
                length, needGenNum, existPassword);
    }

    private static List<String> getOldPeerCode(DynamicObject evalContent, Set<String> existPassword, int needGenNum) {
        String pwdLetter = evalContent.getString("pwdletter");
        String symbol = evalContent.getString("pwdspecialsymbol");
        int pwdNumDigit = evalContent.getInt("pwdnumdigit");
        return SetAnonEvaluatorHelper.getPeerCodeList(pwdLetter, symbol, pwdNumDigit, needGenNum, existPassword);
    }

    /**
     * Opens the scope form as a modal window; when it closes the result comes back under the
     * callback id soeem_editsetoutevaluator.
     */
    private void showEvaluatorScopeForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_anonevalscope");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_editsetoutevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * Finishes the deletion that beforeDoOperation deferred; any answer other than Yes, or any
     * other callback id, changes nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("close_deleteShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            EntryGrid entryGrid = getControl("evaluatorsetentry");
            // Selected rows are read again at confirm time and matched to the entry collection by
            // index, as in beforeDoOperation.
            int[] selectRows = entryGrid.getSelectRows();

            DynamicObjectCollection pageDyObjColl = getModel().getDataEntity(true).getDynamicObjectCollection("evaluatorsetentry");


            List<String> delEvaluatorNumber = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int index : selectRows) {
                DynamicObject rowDyObj = pageDyObjColl.get(index);
                String evaluatorNumber = rowDyObj.getString("evaluatornumber");
                delEvaluatorNumber.add(evaluatorNumber);
            }

            // Deletion only adds numbers to the cached delete list; the rows stay in the evaluator
            // map and are skipped when the grid is rebuilt.
            getCacheHelper().addDeleteEvaluatorNumber(delEvaluatorNumber);

            getView().updateView();
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EvalTrackObjectSetPlugin_2", "sihc-soeem-formplugin"));
        }
    }


    /**
     * Returns the first content of the view; with no contents get(0) throws, so callers need at
     * least one.
     */
    private DynamicObject getFirstEvalContent() {
        DynamicObjectCollection evalContentCollByCurView = getEvalContentCollByCurView();
        return evalContentCollByCurView.get(0);
    }
}
