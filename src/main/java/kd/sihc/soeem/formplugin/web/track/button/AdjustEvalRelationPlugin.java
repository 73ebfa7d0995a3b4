/*
 * Drives a form for adjusting who evaluates whom in an evaluation task, one evaluation content at
 * a time. Loading fills a card entry with one row per content and a two-row left navigation,
 * caches the selected content id in the page cache, and embeds the object or evaluator sub-form in
 * the obj_show_flex container for that id. On the "adjustsave" operation, beforeDoOperation checks
 * each content, puts back deleted objects and evaluators that already have subtasks, and diffs the
 * model against the task reloaded from bes_evaltask. It stores the added and deleted ids as JSON
 * under the page cache key "contentbackdatamap". afterDoOperation reads that JSON back, so it
 * depends on beforeDoOperation having run first, then adjusts the relationships, sends start
 * messages and refreshes the parent view.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.checkservice.AdjustEvalRelationCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskEvaluatorRealCheckHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalRoleHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.thread.BESThreadExecutor;
import kd.hrmp.bes.business.thread.BESUnifiedTaskTypeEnum;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.common.constants.task.EvalObjectSetConstants;
import kd.sihc.soeem.common.constants.task.info.EvalTaskInfoConstants;
import kd.sihc.soeem.formplugin.web.evaluation.tpl.AppLogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the row click listener of both card entries, so one entryRowClick handler
 * serves the content tabs and the left navigation.
 */
public class AdjustEvalRelationPlugin extends HRDataBaseEdit implements EvalTaskInfoConstants, RowClickEventListener, EvalObjectSetConstants {
    /**
     * Loads the stored task by id in beforeDoOperation as the baseline that handleAddEvaluator and
     * handleDeleteEvaluator compare the edited model against.
     */
    private static final HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    /**
     * Loads the stored task in beforeDoOperation for the status check and for the object rows that
     * existed before editing, per content.
     */
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    /**
     * Queries the task's subtasks in handleDeleteEvaluator to build the status lookup keyed by
     * evaluator and content.
     */
    private static final HRBaseServiceHelper BES_EVALSUBTASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

    private static final String EVALOBJECT = "evalobject";
    /**
     * Target key of the container that showEvaluatorForm and showEvalObjForm open their embedded
     * forms in.
     */
    private static final String OBJ_SHOW_FLEX = "obj_show_flex";
    /**
     * Page cache key holding the index of the selected content card row; setEvalContentNavStyle
     * reads it and falls back to 0 when it is absent.
     */
    private static final String ROW = "row";
    private static final String TABAP = "tabap";
    private static final String EVALUATOR = "evaluator";

    /**
     * Service instances are static, so every open form shares one instance of each.
     */
    private static final EvalTaskDomainServiceImpl taskDomainService = new EvalTaskDomainServiceImpl();
    private static final EvalMsgSendDomainService EVAL_MSG_SEND_DOMAIN_SERVICE = new EvalMsgSendDomainService();

    /**
     * Loads full subtask rows by object entry id when beforeDoOperation checks deleted evaluated
     * objects.
     */
    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

    private static final Log LOGGER = LogFactory.getLog(AdjustEvalRelationPlugin.class);

    @Override
    public void afterLoadData(EventObject e) {
        // Puts the first content id into the cache before binding, so the navigation handlers can
        // parse an id even if no content tab is clicked; at least one content row is expected
        // here.
        defaultSelectEvalContent();
    }

    /**
     * 绑定数据前：生成评价内容页签数据，并初始化左侧导航
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Card rows are rebuilt only when contents exist; otherwise the card entry keeps whatever
        // rows it already had.
        DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
        if (!CollectionUtils.isEmpty(contentEntry)) {
            /**
             需要新增评价内容页签数据 start
             */
            model.deleteEntryData("cardentry_setevalobj");
            // Each loop pass appends one value per field, so card row i mirrors content i and
            // carries its id; evalContentEntryClick relies on this to map a clicked row index back
            // into contententryentity.
            TableValueSetter cardEntryTVS = new TableValueSetter();
            for (DynamicObject contentDO : contentEntry) {
                cardEntryTVS.addField("id", contentDO.get("id"))
                        .addField("select_setevalobj", contentDO.getString("contentname"))
                        .addField("notselect_setevalobj", contentDO.getString("contentname"));
            }
            model.batchCreateNewEntryRow("cardentry_setevalobj", cardEntryTVS);
        }
        /**
         需要新增评价内容页签数据 end
         */

        //只有一个评价内容时隐藏评价内容页签
        CardEntry cardEntry = this.getView().getControl("cardentry_setevalobj");
        DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
        // With a single content there is nothing to switch between, so both the card entry and its
        // surrounding panel are hidden.
        if (entryRows.length == 1) {
            this.getView().setVisible(false, "cardentry_setevalobj");
            this.getView().setVisible(false, "flexpanelap15");
        }
        // 初始化左侧被测评对象、评价者数据
        initNavData();
        // Applies the selected and unselected styles now, since the ROW cache is empty on first
        // load and row 0 is treated as selected.
        setEvalContentNavStyle();
    }

    @Override
    public void afterBindData(EventObject e) {
        EntryGrid entryGrid = this.getControl("naventry");
        // Selecting the first navigation row makes the evaluated-object entry the active one after
        // the form is bound.
        entryGrid.selectRows(0);

    }

    // 初始化左侧被测评对象、评价者数据
    private void initNavData() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Exactly two rows are created, and their order matters: leftNavEntryClick treats row 0 as
        // evaluated objects and any other row as evaluators.
        model.deleteEntryData("naventry");
        this.getModel().batchCreateNewEntryRow("naventry", 2);
        this.getModel().setValue("navkey", ResManager.loadKDString("被测评对象", "SetAnonEvaluatorPlugin_16", "sihc-soeem-formplugin"), 0);
        this.getModel().setValue("navkey", ResManager.loadKDString("评价者", "SetAnonEvaluatorPlugin_17", "sihc-soeem-formplugin"), 1);
    }


    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntrySetEvalObj = this.getView().getControl("cardentry_setevalobj");
        cardEntrySetEvalObj.addRowClickListener(this);

        CardEntry navEntry = this.getView().getControl("naventry");
        navEntry.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        AbstractGrid entryGrid = (AbstractGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        //左侧菜单点击
        if ("naventry".equals(entryKey)) {
            // Both branches are plain ifs, but an entry key can match only one of them.
            leftNavEntryClick(evt);
        }
        //评价内容点击切换
        if ("cardentry_setevalobj".equals(entryKey)) {
            evalContentEntryClick(evt);
        }
    }

    // 评价内容点击切换
    private void evalContentEntryClick(RowClickEvent evt) {
        int row = evt.getRow();
        // The row index is cached under ROW so setEvalContentNavStyle can highlight the same tab
        // when it runs again.
        getView().getPageCache().put(ROW, String.valueOf(row));
        setEvalContentNavStyle();
        // The clicked index is used directly on contententryentity, which works because
        // beforeBindData built the card rows in the same order; for example clicking the second
        // tab reads the content at index 1.
        String curRowEvalContentId = ((DynamicObject) this.getModel().getEntryEntity("contententryentity").get(row)).getString("id");
        this.getPageCache().put("cache_eval_content_id", curRowEvalContentId);
        //默认选中被测评对象
        EntryGrid entryGrid = this.getControl("naventry");
        // Switching content resets the navigation to row 0, the evaluated-object view.
        entryGrid.selectRows(0);
    }

    // 默认选中评价内容第一个值
    private void defaultSelectEvalContent() {
        String firstEvalContentId = ((DynamicObject) this.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity").get(0)).getString("id");
        this.getPageCache().put("cache_eval_content_id", firstEvalContentId);
    }

    // 左侧菜单点击效果实现
    private void leftNavEntryClick(RowClickEvent evt) {
        int row = evt.getRow();
        // The clicked row picks which form opens, while the model's current row index picks which
        // navigation row is highlighted.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("naventry");
        this.fillActConfigData(rowIndex);
        if (row == 0) {
            showEvalObjForm();
        } else {
            showEvaluatorForm();
        }
    }

    /**
     * Stores the current index in the cache, then gives every navigation row a font colour through
     * the custom property fc on cardentryflexpanelap1. With two rows and currentIndex 1, row 0
     * gets "#000000" and row 1 gets "var(--theme-color)".
     */
    public void fillActConfigData(int currentIndex) {
        getPageCache().put("currentIndex", String.valueOf(currentIndex));
        int rowCount = this.getModel().getEntryRowCount("naventry");
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String fc;
            if (rowIndex == currentIndex) {
                fc = "var(--theme-color)";
            } else {
                fc = "#000000";
            }
            Map<String, Object> root = Maps.newHashMapWithExpectedSize(1);
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put("fc", fc);

            root.put("cardentryflexpanelap1", map);
            EntryGrid entryGrid = this.getControl("naventry");
            entryGrid.setCustomProperties("naventry", rowIndex, root);
        }
    }

    // 评价内容页签选中样式设置
    private void setEvalContentNavStyle() {
        CardEntry cardEntry = this.getView().getControl("cardentry_setevalobj");
        DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();

        // An empty cache means no content tab was clicked yet, so the first row counts as
        // selected.
        String cacheRowIndex = getView().getPageCache().get(ROW);
        int selRowIndex;
        if (StringUtils.isEmpty(cacheRowIndex)) {
            selRowIndex = 0;
        } else {
            selRowIndex = Integer.parseInt(cacheRowIndex);
        }
        for (int row = 0; row < entryRows.length; row++) {

            // Each card row has two panels; exactly one is shown per row, the selected panel on
            // the chosen row and the unselected panel on all others.
            if (row == selRowIndex) {
                //选中
                cardEntry.setChildVisible(Boolean.FALSE, row, "notselectflex_setassobj");
                // 显示
                cardEntry.setChildVisible(Boolean.TRUE, row, "selectflex_setassobj");
            } else {
                //不选中
                cardEntry.setChildVisible(Boolean.FALSE, row, "selectflex_setassobj");
                // 显示
                cardEntry.setChildVisible(Boolean.TRUE, row, "notselectflex_setassobj");
            }
        }
    }

    // 显示评价者表单
    private void showEvaluatorForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The cached content id is parsed with Long.parseLong, so a missing value throws
        // NumberFormatException; afterLoadData and evalContentEntryClick keep it filled.
        String evalContentIdFromCache = this.getPageCache().get("cache_eval_content_id");
        // The sub-form receives the content id as a long custom parameter named
        // contententryentityid and shows that content's evaluators.
        formShowParameter.setCustomParam("contententryentityid", Long.parseLong(evalContentIdFromCache));
        formShowParameter.getOpenStyle().setTargetKey(OBJ_SHOW_FLEX);
        formShowParameter.setFormId("soeem_adjustevaluator");
        getView().showForm(formShowParameter);
    }

    // 显示被测评对象表单
    private void showEvalObjForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        String evalContentIdFromCache = this.getPageCache().get("cache_eval_content_id");
        // Same parameter and container as the evaluator form; only the form id differs, so both
        // views replace each other in obj_show_flex.
        formShowParameter.setCustomParam("contententryentityid", Long.parseLong(evalContentIdFromCache));
        formShowParameter.getOpenStyle().setTargetKey(OBJ_SHOW_FLEX);
        formShowParameter.setFormId("soeem_evalobject");
        getView().showForm(formShowParameter);
    }

    /**
     * Runs after the evaluator diff in beforeDoOperation; only when realorcryptonym equals "1"
     * does it run the real-evaluator save check on the data entity. Any messages are joined with
     * ", ", shown as a tip, written to the application log, and the save is cancelled.
     */
    private void handleObjectNoEvaluator(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String anonymousFlag = dataEntity.getString("realorcryptonym");
        // 匿名评价者校验
        if (HRStringUtils.equals(anonymousFlag, "1")) {
            CheckValidateMsg checkValidateMsg = EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(dataEntity);
            List<String> msgList = checkValidateMsg.getMsgList();
            if (!msgList.isEmpty()) {
                String msgString = String.join(", ", msgList);
                this.getView().showTipNotification(msgString);
                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                        ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3", "sihc-soeem-formplugin"),
                        msgString, this.getView().getFormShowParameter().getAppId());
                args.setCancel(true);
            }
        }
    }

    /**
     * Builds one message line per content from the evaluators that were put back because they had
     * already evaluated. Inner evaluators, recognised by a fbasedataid property, are keyed by
     * employee number; outer ones by phone. The LinkedHashMap keeps insertion order and collapses
     * a repeated key into one entry.
     */
    private void showTipMessage(BeforeDoOperationEventArgs args, Map<String, List<DynamicObject>> delEvaluatedMap) {
        StringJoiner stringJoiner = new StringJoiner("\r\n");
        for (Map.Entry<String, List<DynamicObject>> contentDelMap : delEvaluatedMap.entrySet()) {
            List<DynamicObject> contentDelEvalList = contentDelMap.getValue();
            String contentName = contentDelMap.getKey();
            StringBuilder evaluatedName = new StringBuilder();
            Map<String, String> inAndOutEvalNamesMap = Maps.newLinkedHashMap();
            for (DynamicObject evaluator : contentDelEvalList) {
                if(evaluator.containsProperty("fbasedataid")){
                    inAndOutEvalNamesMap.put(evaluator.getString("fbasedataid.empnumber"), evaluator.getString("fbasedataid.person.name"));
                }else{
                    String name = evaluator.getString("evaloroutname");
                    String tel = evaluator.getString("evalorouttel");
                    inAndOutEvalNamesMap.put(tel, name);
                }
            }

            // Counts how often each display name occurs so that only repeated names get their key
            // appended. With "Li" keyed 001, "Li" keyed 002 and "Wang" keyed 003, the text becomes
            // "Li(001)、Li(002)、Wang、".
            Map<String, Long> nameCountMap = inAndOutEvalNamesMap.values().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

            for (Map.Entry<String, String> entry : inAndOutEvalNamesMap.entrySet()) {
                String empNumber = entry.getKey();
                String name = entry.getValue();
                Long count = nameCountMap.get(name);
                if (count != null && count > 1) {
                    evaluatedName.append(name).append("(").append(empNumber).append(")").append("、");
                } else {
                    evaluatedName.append(name).append("、");
                }
            }

            showYellowTipMessage(evaluatedName, contentName, stringJoiner);
        }

        // The map is emptied once its text is built; showMessage then shows the text and cancels
        // the operation if any line was produced.
        delEvaluatedMap.clear();
        showMessage(stringJoiner, args);
    }

    private void showYellowTipMessage(StringBuilder evaluatedName, String contentName, StringJoiner stringJoiner) {
        // Strips one trailing "、" left by the builder loop, so "Li、Wang、" becomes "Li、Wang"; a
        // content with no names adds no line.
        String errorMessage = evaluatedName.toString().trim();
        int lastCommaIndex = errorMessage.lastIndexOf("、");
        if (lastCommaIndex != -1 && lastCommaIndex == errorMessage.length() - 1) {
            errorMessage = errorMessage.substring(0, lastCommaIndex);
        }
        if (errorMessage.isEmpty()) {
            return;
        }
        stringJoiner.add(ResManager.loadKDString("%s：评价者%s已经进行了评价，不能删除。",
                "AdjustEvalRelationPlugin_0", "sihc-soeem-formplugin", contentName, errorMessage));

    }

    private void showMessage(StringJoiner stringJoiner, BeforeDoOperationEventArgs args) {
        // A single line is shown as a tip, several lines (one per content) in a message dialog; in
        // both cases the operation is cancelled.
        if (!stringJoiner.toString().isEmpty()) {
            if (stringJoiner.toString().split("\r\n").length == 1) {
                this.getView().showTipNotification(stringJoiner.toString());
            } else {
                this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalOuterObjectPlugin_4", "sihc-soeem-formplugin"),
                        stringJoiner.toString(), MessageTypes.Default);
            }
            args.setCancel(true);
        }
    }

    /**
     * Compares each content of the edited task with the stored task to find inner and outer
     * evaluators removed from each real evaluator row. Removed evaluators whose subtask status is
     * "C" or "D" are written back into the model and listed in delEvaluatedMap for the tip. All
     * removed ids are recorded in contentBackDataMap under del_employee and
     * del_out_evaluator_entry_id, merged beside the add_ entries from handleAddEvaluator. The view
     * is refreshed at the end because the model was changed directly.
     */
    private void handleDeleteEvaluator(DynamicObject taskDy, DynamicObject oldTask, Map<String, List<DynamicObject>> delEvaluatedMap, Map<Long, Map<String, Map<Long, List<Long>>>> contentBackDataMap) {
        List<Long> employeIds = new ArrayList<>(10);
        String newOuterColString = StringUtils.EMPTY;
        DynamicObjectCollection newContentCol = taskDy.getDynamicObjectCollection("contententryentity");
        DynamicObjectCollection oldContentCol = oldTask.getDynamicObjectCollection("contententryentity");
        // One query fetches every subtask of the stored task; the fields read here are enough to
        // build the status lookup keys.
        DynamicObject[] subTaskDOArr = BES_EVALSUBTASK_HELPER.query("evaldatasource,taskstatus,taskcontentid," +
                        "evaloutsiderentryid,evalinternalper,evaluatorrealentryid",
                new QFilter[]{new QFilter("evaltask", "=", oldTask.getLong("id"))});
        Map<String, String> subTaskStatusMap = subTaskDOArrToMap(subTaskDOArr);
        for (DynamicObject newContentDy : newContentCol) {
            DynamicObject oldContentDy = findMatchingOldContent(newContentDy, oldContentCol);
            if (oldContentDy == null) {
                // A content with no stored counterpart ends the whole method, so later contents
                // are not compared and updateView is not reached.
                return;
            }
            DynamicObjectCollection newRealEvaluatorInfo = newContentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            DynamicObjectCollection oldRealEvaluatorInfo = oldContentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            DynamicObjectCollection newRealOutEvaluatorInfo = newContentDy.getDynamicObjectCollection("realoutsidersubentry");
            DynamicObjectCollection oldRealOutEvaluatorInfo = oldContentDy.getDynamicObjectCollection("realoutsidersubentry");
            Map<String, Map<Long, List<Long>>> objectDelMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<Long>> objectDelEmployMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<Long>> objectDelOuterMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject newRealEvaluator : newRealEvaluatorInfo) {
                List<Long> objectDelEmployeList = Lists.newArrayListWithExpectedSize(10);
                List<Long> objectDelOuterList = Lists.newArrayListWithExpectedSize(10);
                List<DynamicObject> newDelInnerList = Lists.newArrayListWithExpectedSize(10);
                List<DynamicObject> newDelOuterList = Lists.newArrayListWithExpectedSize(10);
                DynamicObject oldRealEvaluator = findMatchingOldRealEvaluator(newRealEvaluator, oldRealEvaluatorInfo);
                DynamicObjectCollection newInEvaluatorCol = newRealEvaluator.getDynamicObjectCollection("inevaluator");
                String newOutEvaluatorColString = newRealEvaluator.getString("outevaluator_tag");
                // employeIds starts with the row's current inner evaluator ids; addDelEmployToNew
                // appends restored ids to it and writes the whole list back to the row.
                addEmployIds(newInEvaluatorCol, employeIds);
                // Holds the current outer tag of the row; restoreDelOutEvaluated appends restored
                // ids to a copy of it.
                newOuterColString = newOutEvaluatorColString;
                // Rows without a stored counterpart are new, so nothing on them can have been
                // deleted and they are skipped.
                if (oldRealEvaluator != null) {
                    //新内部被删评价者
                    newDelInnerList = getOriEvalObjectDeleteInner(newDelInnerList, newInEvaluatorCol, oldRealEvaluator);
                    restoreDelInEvaluated(newDelInnerList, newRealEvaluator, newInEvaluatorCol, newContentDy, newRealEvaluatorInfo, employeIds, delEvaluatedMap, subTaskStatusMap);

                    //新外部被删评价者
                    newDelOuterList = getOriEvalObjectDelOuter(newDelOuterList, oldRealOutEvaluatorInfo, newOutEvaluatorColString, oldRealEvaluator);
                    restoreDelOutEvaluated(newDelOuterList, newRealEvaluator, newRealOutEvaluatorInfo, oldRealOutEvaluatorInfo, newContentDy, newOuterColString, delEvaluatedMap, subTaskStatusMap);
                }

                // Both accumulators are reset per row, so a restore on the next row does not carry
                // ids from this one. For example, with current employees 11 and 12 and stored 11,
                // 12 and 13, where 13's subtask is "C", inevaluator is set to 11, 12 and 13 before
                // the reset.
                employeIds.clear();
                newOuterColString = StringUtils.EMPTY;

                // Records every deleted id, whether it was put back or not, under the row's id in
                // the content-level maps.
                putObjectDelMap(newDelInnerList, objectDelEmployeList, objectDelEmployMap, newRealEvaluator, objectDelMap, newDelOuterList, objectDelOuterList, objectDelOuterMap);
            }

            addContentBackMap(objectDelMap, newContentDy, contentBackDataMap);
        }
        updateView();

    }

    /**
     * Builds a lookup from subtask key to task status. evaldatasource "10" rows use person id,
     * content id and real evaluator row id, so person 5, content 7 and row 9 give "5_7_9". Rows
     * with "11" use the outsider entry id and content id, giving "103_7". Later rows with the same
     * key replace earlier ones.
     */
    private Map subTaskDOArrToMap(DynamicObject[] subTaskDOArr) {
        Map<String, String> subTaskStatusMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject subTask : subTaskDOArr) {
            String evaldatasource = subTask.getString("evaldatasource");
            String taskStatus = subTask.getString("taskstatus");
            Long taskContentId = subTask.getLong("taskcontentid");
            if (HRStringUtils.equals(evaldatasource, "10")) {
                Long evalInternalPerId = subTask.getLong("evalinternalper.id");
                Long evaluatorRealEntryId = subTask.getLong("evaluatorrealentryid");
                String innerIdkey = evalInternalPerId + "_" + taskContentId + "_" + evaluatorRealEntryId;
                subTaskStatusMap.put(innerIdkey, taskStatus);
            }
            if (HRStringUtils.equals(evaldatasource, "11")) {
                Long evalOutsiderEntryId = subTask.getLong("evaloutsiderentryid");
                String OuterIdkey = evalOutsiderEntryId + "_" + taskContentId;
                subTaskStatusMap.put(OuterIdkey, taskStatus);
            }
        }
        return subTaskStatusMap;
    }

    /**
     * The employ and outer maps are shared by all rows of one content, so putting them into
     * objectDelMap again on each row only refreshes the same reference. A category key appears
     * only when at least one row had deletions of that kind.
     */
    private void putObjectDelMap(List<DynamicObject> newDelInnerList, List<Long> objectDelEmployeList, Map<Long, List<Long>> objectDelEmployMap, DynamicObject newRealEvaluator, Map<String, Map<Long, List<Long>>> objectDelMap, List<DynamicObject> newDelOuterList, List<Long> objectDelOuterList, Map<Long, List<Long>> objectDelOuterMap) {
        if (!newDelInnerList.isEmpty()) {
            objectDelEmployeList = convertObjectDelEmployeList(objectDelEmployeList, newDelInnerList);
            objectDelEmployMap.put(newRealEvaluator.getLong("id"), objectDelEmployeList);
            objectDelMap.put("del_employee", objectDelEmployMap);
        }
        if (!newDelOuterList.isEmpty()) {
            objectDelOuterList = convertObjectDelOuterList(objectDelOuterList, newDelOuterList);
            objectDelOuterMap.put(newRealEvaluator.getLong("id"), objectDelOuterList);
            objectDelMap.put("del_out_evaluator_entry_id", objectDelOuterMap);
        }
    }

    private List<Long> convertObjectDelOuterList(List<Long> objectDelOuterList, List<DynamicObject> newDelOuterList) {
        // Outer evaluators are identified by their outsider row id.
        newDelOuterList.forEach(newDelOuter -> objectDelOuterList.add(newDelOuter.getLong("id")));
        return objectDelOuterList;
    }

    private List<Long> convertObjectDelEmployeList(List<Long> objectDelEmployeList, List<DynamicObject> newDelInnerList) {
        // Inner evaluators are identified by the referenced employee id inside the multi-select
        // base data row.
        newDelInnerList.forEach(newDelInner -> objectDelEmployeList.add(newDelInner.getLong("fbasedataid.id")));
        return objectDelEmployeList;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the data-change check so closing the form raises no unsaved-changes prompt,
        // including after the restores in beforeDoOperation.
        e.setCheckDataChange(false);

    }

    private void updateView() {
        // The restore methods change the subentry collections and fields directly, so these two
        // entries are redrawn and the actions are pushed to the client.
        this.getView().updateView("realoutsidersubentry");
        this.getView().updateView("evaluatorrealsubentry");
        this.getView().sendFormAction(this.getView());
    }

    private void selectEvaluator() {
        // Switches the tab control to the evaluator tab, both selecting and activating it.
        Tab tabap = this.getView().getControl(TABAP);
        tabap.selectTab(EVALUATOR);
        tabap.activeTab(EVALUATOR);
    }


    /**
     * For each removed outer evaluator of a row, looks up its subtask status by
     * "outsiderId_contentId". Status "C" or "D" puts the outsider row back into the content's
     * outsider entry and appends its id and a comma to the row's tag; tag "101,102," with 103
     * restored becomes "101,102,103,". Each restored evaluator is then grouped under the content
     * name in delEvaluatedMap.
     */
    private void restoreDelOutEvaluated(List<DynamicObject> newDelOuterList, DynamicObject newRealEvaluator,
                                        DynamicObjectCollection newRealOutEvaluatorInfo, DynamicObjectCollection oldRealOutEvaluatorInfo, DynamicObject newContentDy,
                                        String newOuterColString, Map<String, List<DynamicObject>> delEvaluatedMap, Map<String, String> subTaskStatusMap) {
        for (DynamicObject newDelOuter : newDelOuterList) {
            Long evalOutPerId = newDelOuter.getLong("id");
            Long taskContentId = newContentDy.getLong("id");
            String key = evalOutPerId + "_" + taskContentId;
            String subTaskStatus = subTaskStatusMap.get(key);
            if (subTaskStatus != null && (HRStringUtils.equals(subTaskStatus, "C") || HRStringUtils.equals(subTaskStatus, "D"))) {
                newRealOutEvaluatorInfo.add(newDelOuter);
                // The local string grows with each restored id, so two restores in one row both
                // end up in the tag.
                StringBuilder newOriOuterBuilder = new StringBuilder(newOuterColString);
                StringBuilder bestNewOuterString = newOriOuterBuilder.append(newDelOuter.getString("id")).append(",");
                newOuterColString = bestNewOuterString.toString();
                newRealEvaluator.set("outevaluator_tag", newOuterColString);
                // Grouping is by content name, so two contents with the same name share one list
                // and one message line.
                if (delEvaluatedMap.containsKey(newContentDy.getString("contentname"))) {
                    for (Map.Entry<String, List<DynamicObject>> contentOutDel : delEvaluatedMap.entrySet()) {
                        String contentName = contentOutDel.getKey();
                        if (HRStringUtils.equals(contentName, newContentDy.getString("contentname"))) {
                            contentOutDel.getValue().add(newDelOuter);
                        }
                    }
                } else {
                    List<DynamicObject> evaluatorList = Lists.newArrayListWithExpectedSize(10);
                    evaluatorList.add(newDelOuter);
                    delEvaluatedMap.put(newContentDy.getString("contentname"), evaluatorList);
                }
            }
        }
    }

    /**
     * Mirrors the outer restore for inner evaluators: the subtask key is employee id, content id
     * and real evaluator row id. Status "C" or "D" writes the employee back into the row's
     * inevaluator field and lists it under the content name for the tip.
     */
    private void restoreDelInEvaluated(List<DynamicObject> newDelInnerList, DynamicObject newRealEvaluator, DynamicObjectCollection newInEvaluatorCol, DynamicObject newContentDy, DynamicObjectCollection newRealEvaluatorInfo, List<Long> employeIds, Map<String, List<DynamicObject>> delEvaluatedMap, Map<String, String> subTaskStatusMap) {
        for (DynamicObject newDelInner : newDelInnerList) {
            Long evalInternalPerId = newDelInner.getLong("fbasedataid.id");
            Long taskContentId = newContentDy.getLong("id");
            Long evaluatorRealEntryId = newRealEvaluator.getLong("id");
            String appendKey = evalInternalPerId + "_" + taskContentId + "_" + evaluatorRealEntryId;
            String subTaskStatus = subTaskStatusMap.get(appendKey);
            if (subTaskStatus != null && (HRStringUtils.equals(subTaskStatus, "C") || HRStringUtils.equals(subTaskStatus, "D"))) {
                addDelEmployToNew(newDelInner, newInEvaluatorCol, newContentDy, newRealEvaluatorInfo, newRealEvaluator, employeIds);
                if (delEvaluatedMap.containsKey(newContentDy.getString("contentname"))) {
                    for (Map.Entry<String, List<DynamicObject>> contentOutDel : delEvaluatedMap.entrySet()) {
                        String contentName = contentOutDel.getKey();
                        if (HRStringUtils.equals(contentName, newContentDy.getString("contentname"))) {
                            contentOutDel.getValue().add(newDelInner);
                        }
                    }
                } else {
                    List<DynamicObject> evaluatorList = Lists.newArrayListWithExpectedSize(10);
                    evaluatorList.add(newDelInner);
                    delEvaluatedMap.put(newContentDy.getString("contentname"), evaluatorList);
                }
            }
        }
    }

    /**
     * Finds the row's index inside the content and the content's index on the form, adds the
     * restored employee to employeIds, and writes the whole id array into inevaluator. The two
     * indexes select the sub-row and its parent content row.
     */
    private void addDelEmployToNew(DynamicObject newDelInner, DynamicObjectCollection newInEvaluatorCol, DynamicObject newContentDy, DynamicObjectCollection newRealEvaluatorInfo, DynamicObject newRealEvaluator, List<Long> employeIds) {
        int evaluatorRealDyIndex = getEvaluatorRealDyIndex(newRealEvaluatorInfo, newRealEvaluator);
        int contentIndex = TaskAddevalIndicatorHelper.getTrackContentIndex(newContentDy, getView());
        employeIds.add(newDelInner.getLong("fbasedataid.id"));
        this.getView().getModel().setValue("inevaluator", employeIds.toArray(new Long[]{}), evaluatorRealDyIndex, contentIndex);
    }

    private void addEmployIds(DynamicObjectCollection newInEvaluatorCol, List<Long> employeIds) {
        newInEvaluatorCol.forEach(newInEvaluator ->
                employeIds.add(newInEvaluator.getLong("fbasedataid.id")));
    }

    /**
     * Linear search for the row's position by id; when no row matches, index 0 is returned.
     */
    private int getEvaluatorRealDyIndex(DynamicObjectCollection newRealEvaluatorInfo, DynamicObject newRealEvaluator) {
        for (int index = 0; index < newRealEvaluatorInfo.size(); index++) {
            Long evaluatorRealId = newRealEvaluatorInfo.get(index).getLong("id");
            if (evaluatorRealId.equals(newRealEvaluator.getLong("id"))) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Finds evaluators added per real evaluator row and records their ids in contentBackDataMap
     * for sendMsg. For a row with a stored counterpart, only inner and outer ids missing from the
     * stored row count. For a new row, every inner and outer evaluator counts. Both lookup lists
     * live for the whole call and collect across all contents.
     */
    private void handleAddEvaluator(DynamicObject taskDy, DynamicObject oldTask, Map<Long, Map<String, Map<Long, List<Long>>>> contentBackDataMap) {
        DynamicObjectCollection newContentCol = taskDy.getDynamicObjectCollection("contententryentity");
        DynamicObjectCollection oldContentCol = oldTask.getDynamicObjectCollection("contententryentity");
        List<DynamicObject> newAddInnerList = Lists.newArrayListWithExpectedSize(10);
        List<DynamicObject> newAddOuterList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject newContentDy : newContentCol) {
            DynamicObject oldContentDy = findMatchingOldContent(newContentDy, oldContentCol);
            // A content missing from the stored task ends the whole method, so later contents are
            // not compared; a content without real evaluator rows before and after editing is
            // skipped.
            if (oldContentDy == null) {
                return;
            }
            DynamicObjectCollection newRealEvaluatorInfo = newContentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            DynamicObjectCollection oldRealEvaluatorInfo = oldContentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            if (CollectionUtils.isEmpty(oldRealEvaluatorInfo) && CollectionUtils.isEmpty(newRealEvaluatorInfo)) {
                continue;
            }
            DynamicObjectCollection newRealOutEvaluatorInfo = newContentDy.getDynamicObjectCollection("realoutsidersubentry");
            Map<String, Map<Long, List<Long>>> objectAddMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<Long>> objectAddEmployMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<Long>> objectAddOuterMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject newRealEvaluator : newRealEvaluatorInfo) {
                List<Long> objectAddEmployeList = Lists.newArrayListWithExpectedSize(10);
                List<Long> objectAddOuterList = Lists.newArrayListWithExpectedSize(10);
                DynamicObject oldRealEvaluator = findMatchingOldRealEvaluator(newRealEvaluator, oldRealEvaluatorInfo);
                DynamicObjectCollection newInEvaluatorCol = newRealEvaluator.getDynamicObjectCollection("inevaluator");
                String newOutEvaluatorCol = newRealEvaluator.getString("outevaluator_tag");

                //旧数据的评价者或外部评价者中，有没有新的内部评价者或外部评价者
                if (oldRealEvaluator != null) {
                    //新内部评价者
                    newAddInnerList = getOriEvalObjectAddInner(newAddInnerList, newInEvaluatorCol, oldRealEvaluator, objectAddEmployeList);

                    //新外部评价者
                    newAddOuterList = getOriEvalObjectAddOuter(newAddOuterList, newRealOutEvaluatorInfo, newOutEvaluatorCol, oldRealEvaluator);

                    // The outer ids for messaging are derived from the tag strings alone,
                    // independent of whether a matching outsider row was found above.
                    objectAddOuterList = getObjectAddOuterList(objectAddOuterList, newRealOutEvaluatorInfo, newOutEvaluatorCol, oldRealEvaluator);

                } else {
                    //被评对象就是新的
                    newAddInnerList.addAll(newInEvaluatorCol);
                    addObjectAddEmployeList(objectAddEmployeList, newInEvaluatorCol);

                    List<String> newOutEvaluatorList = getOutEvaluatorList(newOutEvaluatorCol);
                    // Every tag piece must be numeric, since Long.parseLong throws on anything
                    // else.
                    objectAddOuterList = newOutEvaluatorList.stream().map(Long::parseLong).collect(Collectors.toList());

                    addNewOuterList(newOutEvaluatorList, newRealOutEvaluatorInfo, newAddOuterList);
                }

                // The row's ids go into the content-level maps, and the content's map is merged
                // into contentBackDataMap right after the row loop.
                putObjectAddMap(objectAddEmployeList, objectAddOuterMap, objectAddEmployMap, newRealEvaluator, objectAddOuterList, objectAddMap);
            }
            addContentBackMap(objectAddMap, newContentDy, contentBackDataMap);
        }


    }

    /**
     * Empty maps are skipped. When the content id is already present, putAll merges keys into the
     * existing map. So after both passes content 7 can hold add_employee {9:[11]} and del_employee
     * {9:[13]}, while a repeated key would be replaced.
     */
    private void addContentBackMap(Map<String, Map<Long, List<Long>>> objectMap, DynamicObject newContentDy, Map<Long, Map<String, Map<Long, List<Long>>>> contentBackDataMap) {
        if (!objectMap.isEmpty()) {
            Long id = newContentDy.getLong("id");
            if (contentBackDataMap.containsKey(id)) {
                Map<String, Map<Long, List<Long>>> existingMap = contentBackDataMap.get(id);
                existingMap.putAll(objectMap);
            } else {
                contentBackDataMap.put(id, objectMap);
            }
        }
    }

    /**
     * A category key is added only when its list is non-empty, so sendMsg never sees an empty
     * add_employee or add_out_evaluator_entry_id entry.
     */
    private void putObjectAddMap(List<Long> objectAddEmployeList, Map<Long, List<Long>> objectAddOuterMap, Map<Long, List<Long>> objectAddEmployMap, DynamicObject newRealEvaluator, List<Long> objectAddOuterList, Map<String, Map<Long, List<Long>>> objectAddMap) {
        if (!objectAddEmployeList.isEmpty()) {
            objectAddEmployMap.put(newRealEvaluator.getLong("id"), objectAddEmployeList);
            objectAddMap.put("add_employee", objectAddEmployMap);
        }
        if (!objectAddOuterList.isEmpty()) {
            objectAddOuterMap.put(newRealEvaluator.getLong("id"), objectAddOuterList);
            objectAddMap.put("add_out_evaluator_entry_id", objectAddOuterMap);
        }
    }

    private void addObjectAddEmployeList(List<Long> objectAddEmployeList, DynamicObjectCollection newInEvaluatorCol) {
        for (DynamicObject newInEvaluator : newInEvaluatorCol) {
            objectAddEmployeList.add(newInEvaluator.getLong("fbasedataid.id"));
        }
    }

    private List<Long> getObjectAddOuterList(List<Long> objectAddOuterList, DynamicObjectCollection newRealOutEvaluatorInfo, String newOutEvaluatorCol, DynamicObject oldRealEvaluator) {
        // Tag strings are compared as text, so "101" and "0101" count as different ids.
        String oldOutEvaluatorCol = oldRealEvaluator.getString("outevaluator_tag");
        List<String> oldOutEvaluatorList = getOutEvaluatorList(oldOutEvaluatorCol);
        List<String> newOutEvaluatorList = getOutEvaluatorList(newOutEvaluatorCol);
        for (String newOutEvaluator : newOutEvaluatorList) {
            long newOutEvaluatorId = Long.parseLong(newOutEvaluator);
            if (!oldOutEvaluatorList.contains(newOutEvaluator)) {
                objectAddOuterList.add(newOutEvaluatorId);
            }
        }
        return objectAddOuterList;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = op.getOperateKey();
        // The task id comes from the form's custom parameter "taskid"; the cast expects a Long.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        if (HRStringUtils.equals(operateKey, "adjustsave")) {
            String contentBackDataString = this.getPageCache().get("contentbackdatamap");
            LOGGER.info("AdjustEvalRelationiPlugin.contentbackdatamap:{}", contentBackDataString);
            // The JSON is read back into a raw Map and the generic cast is unchecked; JSON object
            // keys are strings, which is why getNeedSendContentIds parses keys with Long.valueOf.
            Map<Long, Map<String, Map<Long, List<Long>>>> contentBackDataMap = (Map<Long, Map<String, Map<Long, List<Long>>>>) SerializationUtils.fromJsonString(contentBackDataString, Map.class);
            // The relationship adjustment runs first and is outside the try block, so an exception
            // here skips messaging and the parent refresh.
            taskDomainService.adjustingEvaluationRelationships(taskId);
            DynamicObject taskDy = this.getModel().getDataEntity();
            try {
                // Failures in messaging or in scheduling the role update are only logged and do
                // not undo the completed save.
                sendMsg(taskDy, contentBackDataMap);
                // Adding evaluators to the role runs on the BES thread pool and reads the data
                // entity when the task executes, not when it is scheduled.
                BESThreadExecutor.execute(() -> EvalRoleHelper.addEvaluatorToRole(this.getView().getModel().getDataEntity(true)), BESUnifiedTaskTypeEnum.SOEEM_ADJUSTEVALRELATIONPLUGIN_POOL);
            } catch (Exception e) {
                LOGGER.error("An exception occurred: ", e);
            }

            contentBackDataMap.clear();
            this.getView().getParentView().updateView();
            // The parent view is redrawn and the action pushed so the tracking page reflects the
            // adjusted relationships.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
        // All work below applies only to "adjustsave"; other operations pass through to the
        // superclass unchanged.
        if (HRStringUtils.equals(operateKey, "adjustsave")) {
            Map<String, List<DynamicObject>> delEvaluatedMap = Maps.newLinkedHashMapWithExpectedSize(16);
            Map<Long, Map<String, Map<Long, List<Long>>>> contentBackDataMap = Maps.newHashMapWithExpectedSize(16);
            // Each content is checked independently, and the first content with an empty object
            // list cancels the save and stops the whole method.
            for (DynamicObject content : contentEntry) {
                String evaledobjtype = content.getString("evaledobjtype");
                // Which object subentry is checked depends on evaledobjtype: "10" uses the person
                // object rows, "20" the organisation object rows; other values skip this check.
                if (HRStringUtils.equals(evaledobjtype, "10")) {
                    DynamicObjectCollection foper = content.getDynamicObjectCollection("objinfopersubentry");
                    if (foper.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请录入被测评对象。", "AdjustEvalRelationPlugin_2", "sihc-soeem-formplugin"));
                        AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                                ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3", "sihc-soeem-formplugin"),
                                ResManager.loadKDString("请录入被测评对象。", "AdjustEvalRelationPlugin_2", "sihc-soeem-formplugin"),
                                this.getView().getFormShowParameter().getAppId());
                        args.setCancel(true);
                        return;
                    }
                } else if (HRStringUtils.equals(evaledobjtype, "20")) {
                    DynamicObjectCollection foorg = content.getDynamicObjectCollection("objinfoorgsubentry");
                    if (foorg.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请录入被测评对象。", "AdjustEvalRelationPlugin_2", "sihc-soeem-formplugin"));
                        AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                                ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3", "sihc-soeem-formplugin"),
                                ResManager.loadKDString("请录入被测评对象。", "AdjustEvalRelationPlugin_2", "sihc-soeem-formplugin"),
                                this.getView().getFormShowParameter().getAppId());
                        args.setCancel(true);
                        return;
                    }
                }
                // The stored task is loaded again for every content. A status other than "D" or
                // "C" cancels the save, but the loop goes on, so the checks below still run and
                // may add more tips.
                Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                DynamicObject taskDot = TASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskId));
                String status = taskDot.getString("evaltaskstatus");
                if (!status.equals("D") && !status.equals("C")) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有”进行中“、”暂停中“的测评任务允许调整评价关系。", "EvalTrackListButtonPlugin_15", "sihc-soeem-formplugin"));
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                            ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3", "sihc-soeem-formplugin"),
                            ResManager.loadKDString("只有”进行中“、”暂停中“的测评任务允许调整评价关系。", "EvalTrackListButtonPlugin_15", "sihc-soeem-formplugin"),
                            this.getView().getFormShowParameter().getAppId());
                    args.setCancel(true);
                }
                // Type "10" compares the current person object rows with the stored ones, and any
                // other type goes to the organisation branch. Stored rows whose id is gone from
                // the model are the deleted objects in removeFoper.
                if (HRStringUtils.equals(evaledobjtype, "10")) {
                    DynamicObjectCollection objinfopersubentry = content.getDynamicObjectCollection("objinfopersubentry");
                    List<Long> nowIds = objinfopersubentry.stream().map(dot -> {
                        Long id = dot.getLong("id");
                        return id;
                    }).collect(Collectors.toList());
                    DynamicObjectCollection contententryentity = taskDot.getDynamicObjectCollection("contententryentity");
                    List<DynamicObject> removeFoper = new ArrayList<>(10);
                    for (DynamicObject contentDot : contententryentity) {
                        if (contentDot.get("id").equals(content.get("id"))) {
                            DynamicObjectCollection objinfoperDoc = contentDot.getDynamicObjectCollection("objinfopersubentry");
                            for (DynamicObject objinfoper : objinfoperDoc) {
                                if (!nowIds.contains(objinfoper.getLong("id"))) {
                                    removeFoper.add(objinfoper);
                                }
                            }
                        }

                    }
                    List<Long> depempfids = removeFoper.stream().map(dot -> {
                        Long id = dot.getLong("id");
                        return id;
                    }).collect(Collectors.toList());
                    // Loads the subtasks that refer to any deleted object row; if there are none,
                    // the content's deletions are accepted as they are.
                    QFilter qFilter = new QFilter("objinfoperentryid", "in", depempfids);
                    DynamicObject[] evalsubtask = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(qFilter.toArray());
                    HashSet<Long> finishFoperEntryId = new HashSet<>(10);
                    List<Long> isFinishFoperEntryId = new ArrayList<>(10);
                    if (evalsubtask.length != 0) {
                        List<DynamicObject> tasks = new ArrayList<>(10);
                        for (DynamicObject object : evalsubtask) {
                            Object taskstatus = object.get("taskstatus");
                            // tasks keeps subtasks whose status is not "B", while
                            // finishFoperEntryId gathers every referenced object row regardless of
                            // status.
                            if (!HRObjectUtils.equals(taskstatus, "B")) {
                                tasks.add(object);
                            }
                            Long objinfoperentryid = object.getLong("objinfoperentryid");
                            finishFoperEntryId.add(objinfoperentryid);
                        }
                        // Keeps the deleted row ids that no subtask refers to; for deleted rows 1,
                        // 2 and 3 where only 2 has a subtask, the list holds 1 and 3.
                        for (Long depempfid : depempfids) {
                            if (!finishFoperEntryId.contains(depempfid)) {
                                isFinishFoperEntryId.add(depempfid);
                            }
                        }
                        List<DynamicObject> isFinishDot = new ArrayList<>(10);
                        //存放所有被评对象
                        List<DynamicObject> foperDot = new ArrayList<>(10);
                        //存放评价者
                        List<DynamicObject> evaluatorDot = new ArrayList<>(10);
                        //存放外部评价人
                        List<DynamicObject> realoutsiderDot = new ArrayList<>(10);
                        // Copies all object, evaluator and outsider rows of this content from the
                        // stored task, not from the edited model, as the basis for rebuilding.
                        for (DynamicObject contentDot : contententryentity) {
                            if (contentDot.get("id").equals(content.get("id"))) {
                                DynamicObjectCollection objinfoperDoc = contentDot.getDynamicObjectCollection("objinfopersubentry");
                                for (DynamicObject foper : objinfoperDoc) {
                                    foperDot.add(foper);
                                    if (isFinishFoperEntryId.contains(foper.getLong("id"))) {
                                        isFinishDot.add(foper);
                                    }
                                }
                                DynamicObjectCollection evaluatorrealsubentry = contentDot.getDynamicObjectCollection("evaluatorrealsubentry");
                                for (DynamicObject evaluator : evaluatorrealsubentry) {
                                    evaluatorDot.add(evaluator);
                                }
                                DynamicObjectCollection realoutsidersubentry = contentDot.getDynamicObjectCollection("realoutsidersubentry");
                                for (DynamicObject realoutsider : realoutsidersubentry) {
                                    realoutsiderDot.add(realoutsider);
                                }
                            }

                        }
                        // Deleted objects without subtasks are removed from the stored copy,
                        // together with evaluator rows whose evaledobj points at them.
                        if (!isFinishDot.isEmpty()) {
                            //移除没有子任务的已删除被测评对象
                            foperDot.removeAll(isFinishDot);

                            //删除依附于被移除被测评对象的评价者
                            List<DynamicObject> evaluatorDelete = new ArrayList<>(10);
                            for (DynamicObject evaluator : evaluatorDot) {
                                if (isFinishFoperEntryId.contains(evaluator.getLong("evaledobj"))) {
                                    evaluatorDelete.add(evaluator);
                                }
                            }
                            evaluatorDot.removeAll(evaluatorDelete);

                            //删除不再被剩余评价者引用的外部评价人
                            List<DynamicObject> realoutsiderDelete = new ArrayList<>(10);
                            // Collects every outsider id still named in a remaining row's
                            // comma-separated tag. Tags "101,102," and "102," give {101, 102}, so
                            // outsider row 103 is dropped.
                            Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
                            for (DynamicObject evaluatorReal : evaluatorDot) {
                                String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                                if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                                    String[] evaluatorOuters = evaluatorOuter.split(",");
                                    for (String evaluatorOuterId : evaluatorOuters) {
                                        if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {
                                            evaluatorOuterSet.add(evaluatorOuterId.trim());
                                        }
                                    }
                                }
                            }
                            for (DynamicObject realoutside : realoutsiderDot) {
                                if (!evaluatorOuterSet.contains(realoutside.getString("id"))) {
                                    realoutsiderDelete.add(realoutside);
                                }
                            }
                            realoutsiderDot.removeAll(realoutsiderDelete);
                        }
                        // When some deleted object has a subtask not in status "B", the content's
                        // three subentries in the model are replaced with fresh rows copied from
                        // the stored lists. Deleted objects with such subtasks come back, and
                        // edits made to this content in the form are discarded.
                        if (!tasks.isEmpty()) {
                            objinfopersubentry.clear();
                            int index = 0;
                            for (DynamicObject foper : foperDot) {
                                DynamicObjectType foperType = objinfopersubentry.getDynamicObjectType();
                                DynamicObject foDot = new DynamicObject(foperType);
                                foDot.set("headsculpture", foper.get("headsculpture"));
                                foDot.set("pernumber", foper.get("pernumber"));
                                foDot.set("pername", foper.get("pername"));
                                foDot.set("telephone", foper.get("telephone"));
                                foDot.set("email", foper.get("email"));
                                foDot.set("gender", foper.get("gender"));
                                foDot.set("birthday", foper.getDate("birthday"));
                                foDot.set("age", foper.get("age"));
                                foDot.set("percompany", foper.get("percompany"));
                                foDot.set("peradminorg", foper.get("peradminorg"));
                                foDot.set("perposition", foper.get("perposition"));
                                foDot.set("perstdpos", foper.get("perstdpos"));
                                foDot.set("perjob", foper.get("perjob"));
                                foDot.set("perdatasource", foper.get("perdatasource"));
                                foDot.set("cadrecategory", foper.get("cadrecategory"));
                                foDot.set("depempid", foper.get("depempid"));
                                foDot.set("depempfid", foper.get("depempfid"));
                                foDot.set("id", foper.get("id"));
                                // seq is renumbered from 0 in list order rather than copied from
                                // the stored row.
                                foDot.set("seq", index);
                                objinfopersubentry.add(foDot);
                                index += 1;
                            }
                            DynamicObjectCollection evaluatorrealsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                            evaluatorrealsubentry.clear();
                            for (DynamicObject evaluatorreal : evaluatorDot) {
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id", evaluatorreal.get("id"));
                                evaluator.set("evaledobj", evaluatorreal.get("evaledobj"));
                                evaluator.set("evaledobjtypereal", evaluatorreal.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid", evaluatorreal.get("evalrelaevalobjid"));
                                evaluator.set("evalbody", evaluatorreal.getDynamicObject("evalbody"));
                                evaluator.set("evalbodyweightreal", evaluatorreal.get("evalbodyweightreal"));
                                evaluator.set("evalbodydesreal", evaluatorreal.get("evalbodydesreal"));
                                // The inner evaluator collection is set from the stored row,
                                // keeping the same employees as before the edit.
                                evaluator.set("inevaluator", evaluatorreal.getDynamicObjectCollection("inevaluator"));
                                evaluator.set("outevaluator_tag", evaluatorreal.get("outevaluator_tag"));
                                evaluatorrealsubentry.add(evaluator);
                            }
                            DynamicObjectCollection realoutsidersubentry = content.getDynamicObjectCollection("realoutsidersubentry");
                            realoutsidersubentry.clear();
                            for (DynamicObject realoutsider : realoutsiderDot) {
                                DynamicObjectType realoutsiderType = realoutsidersubentry.getDynamicObjectType();
                                DynamicObject realout = new DynamicObject(realoutsiderType);
                                realout.set("id", realoutsider.get("id"));
                                realout.set("evaloroutname", realoutsider.get("evaloroutname"));
                                realout.set("evalorouttel", realoutsider.get("evalorouttel"));
                                realout.set("evaloroutemail", realoutsider.get("evaloroutemail"));
                                realout.set("evaloroutcompany", realoutsider.get("evaloroutcompany"));
                                realout.set("evaloroutadminorg", realoutsider.get("evaloroutadminorg"));
                                realout.set("evaloroutpos", realoutsider.get("evaloroutpos"));
                                realout.set("evaloroutstdpos", realoutsider.get("evaloroutstdpos"));
                                realout.set("evaloroutjob", realoutsider.get("evaloroutjob"));
                                realoutsidersubentry.add(realout);
                            }
                            // Only deleted objects referenced by a subtask not in status "B" are
                            // named in the message.
                            HashSet<Long> erentryidSet = new HashSet<>(10);
                            for (DynamicObject task : tasks) {
                                Long objinfoperentryid = task.getLong("objinfoperentryid");
                                erentryidSet.add(objinfoperentryid);
                            }
                            Set<String> fopers = new HashSet<>(10);
                            Set<String> samefopers = new HashSet<>(10);
                            for (DynamicObject object : removeFoper) {
                                if (erentryidSet.contains(object.getLong("id"))) {
                                    String pername = object.getString("pername");
                                    // Set.add returns false on a repeat, so samefopers collects
                                    // the names that occur more than once among those objects.
                                    if (!fopers.add(pername)) {
                                        samefopers.add(pername);
                                    }
                                }
                            }
                            StringJoiner evalObjString = new StringJoiner("，");
                            for (DynamicObject object : removeFoper) {
                                if (erentryidSet.contains(object.getLong("id"))) {
                                    String pername = object.getString("pername");
                                    String telephone = object.getString("telephone");
                                    // Repeated names get the phone appended as a second joiner
                                    // element, so "X" with phone 123 renders as “X，(123)”, while a
                                    // unique name renders as “X”.
                                    if (samefopers.contains(pername)) {
                                        evalObjString.add("“" + pername).add("(" + telephone + ")”");
                                    } else {
                                        evalObjString.add("“" + pername + "”");
                                    }
                                }
                            }

                            if (contentEntry.size() == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("被测评对象%s已被评价，不允许删除。", "EvalTrackObjectSetPlugin_3", "sihc-soeem-formplugin", evalObjString.toString()));
                                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                                        ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3", "sihc-soeem-formplugin"),
                                        ResManager.loadKDString("被测评对象%s已被评价，不允许删除。", "EvalTrackObjectSetPlugin_3", "sihc-soeem-formplugin", evalObjString.toString()),
                                        this.getView().getFormShowParameter().getAppId());
                                args.setCancel(true);
                            } else {
                                // The message names the content and the objects; the save is
                                // cancelled but the loop continues with the next content.
                                String contentname = content.getString("contentname");
                                this.getView().showTipNotification(ResManager.loadKDString("%1$s：被测评对象“%2$s”已被评价，不允许删除。", "EvalTrackObjectSetPlugin_5", "sihc-soeem-formplugin", contentname, evalObjString.toString()));
                                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                                        ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3", "sihc-soeem-formplugin"),
                                        ResManager.loadKDString("%1$s：被测评对象“%2$s”已被评价，不允许删除。", "EvalTrackObjectSetPlugin_5", "sihc-soeem-formplugin", contentname, evalObjString.toString()),
                                        this.getView().getFormShowParameter().getAppId());
                                args.setCancel(true);
                            }
                        }
                    }
                } else {
                    // Organisation branch: the same steps as the person branch, using
                    // objinfoorgsubentry, subtasks linked by objinfoorgentryid, and the
                    // organisation number to tell repeated names apart.
                    DynamicObjectCollection objinfoorgsubentry = content.getDynamicObjectCollection("objinfoorgsubentry");
                    List<Long> nowIds = objinfoorgsubentry.stream().map(dot -> {
                        Long id = dot.getLong("id");
                        return id;
                    }).collect(Collectors.toList());
                    DynamicObjectCollection contententryentity = taskDot.getDynamicObjectCollection("contententryentity");
                    List<DynamicObject> removeFoper = new ArrayList<>(10);
                    for (DynamicObject contentDot : contententryentity) {
                        if (contentDot.get("id").equals(content.get("id"))) {
                            DynamicObjectCollection objinfoorgDoc = contentDot.getDynamicObjectCollection("objinfoorgsubentry");
                            for (DynamicObject objinfoorg : objinfoorgDoc) {
                                if (!nowIds.contains(objinfoorg.getLong("id"))) {
                                    removeFoper.add(objinfoorg);
                                }
                            }
                        }

                    }
                    List<Long> orgEntryIds = removeFoper.stream().map(dot -> {
                        Long id = dot.getLong("id");
                        return id;
                    }).collect(Collectors.toList());
                    QFilter orgQFilter = new QFilter("objinfoorgentryid", "in", orgEntryIds);
                    DynamicObject[] evalsubtask = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(orgQFilter.toArray());
                    HashSet<Long> finishFoperEntryId = new HashSet<>(10);
                    List<Long> isFinishFoperEntryId = new ArrayList<>(10);
                    if (evalsubtask.length != 0) {
                        List<DynamicObject> taskSus = new ArrayList<>(10);
                        for (DynamicObject object : evalsubtask) {
                            Object taskstatus = object.get("taskstatus");
                            if (!HRObjectUtils.equals(taskstatus, "B")) {
                                taskSus.add(object);
                            }
                            Long objinfoperentryid = object.getLong("objinfoorgentryid");
                            finishFoperEntryId.add(objinfoperentryid);
                        }
                        for (Long orgEntryId : orgEntryIds) {
                            if (!finishFoperEntryId.contains(orgEntryId)) {
                                isFinishFoperEntryId.add(orgEntryId);
                            }
                        }
                        List<DynamicObject> isFinishDot = new ArrayList<>(10);
                        //存放所有被评对象
                        List<DynamicObject> foperDot = new ArrayList<>(10);
                        //存放评价者
                        List<DynamicObject> evaluatorDot = new ArrayList<>(10);
                        //存放外部评价人
                        List<DynamicObject> realoutsiderDot = new ArrayList<>(10);
                        for (DynamicObject contentDot : contententryentity) {
                            if (contentDot.get("id").equals(content.get("id"))) {
                                DynamicObjectCollection objinfoperDoc = contentDot.getDynamicObjectCollection("objinfoorgsubentry");
                                for (DynamicObject foper : objinfoperDoc) {
                                    foperDot.add(foper);
                                    if (isFinishFoperEntryId.contains(foper.getLong("id"))) {
                                        isFinishDot.add(foper);
                                    }
                                }
                                DynamicObjectCollection evaluatorrealsubentry = contentDot.getDynamicObjectCollection("evaluatorrealsubentry");
                                for (DynamicObject evaluator : evaluatorrealsubentry) {
                                    evaluatorDot.add(evaluator);
                                }
                                DynamicObjectCollection realoutsidersubentry = contentDot.getDynamicObjectCollection("realoutsidersubentry");
                                for (DynamicObject realoutsider : realoutsidersubentry) {
                                    realoutsiderDot.add(realoutsider);
                                }
                            }

                        }
                        // As in the person branch, deleted organisations without subtasks are
                        // dropped, with their evaluator rows and any outsiders no remaining tag
                        // still names.
                        if (!isFinishDot.isEmpty()) {
                            //移除没有子任务的已删除被测评对象
                            foperDot.removeAll(isFinishDot);

                            //删除依附于被移除被测评对象的评价者
                            List<DynamicObject> evaluatorDelete = new ArrayList<>(10);
                            for (DynamicObject evaluator : evaluatorDot) {
                                if (isFinishFoperEntryId.contains(evaluator.getLong("evaledobj"))) {
                                    evaluatorDelete.add(evaluator);
                                }
                            }
                            evaluatorDot.removeAll(evaluatorDelete);

                            //删除不再被剩余评价者引用的外部评价人
                            List<DynamicObject> realoutsiderDelete = new ArrayList<>(10);
                            Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
                            for (DynamicObject evaluatorReal : evaluatorDot) {
                                String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                                if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                                    String[] evaluatorOuters = evaluatorOuter.split(",");
                                    for (String evaluatorOuterId : evaluatorOuters) {
                                        if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {
                                            evaluatorOuterSet.add(evaluatorOuterId.trim());
                                        }
                                    }
                                }
                            }
                            for (DynamicObject realoutside : realoutsiderDot) {
                                if (!evaluatorOuterSet.contains(realoutside.getString("id"))) {
                                    realoutsiderDelete.add(realoutside);
                                }
                            }
                            realoutsiderDot.removeAll(realoutsiderDelete);
                        }
                        // Rebuilds the content's organisation, evaluator and outsider subentries
                        // from the stored lists when any deleted organisation has a subtask not in
                        // status "B".
                        if (!taskSus.isEmpty()) {
                            objinfoorgsubentry.clear();
                            int index = 0;
                            for (DynamicObject foorg : foperDot) {
                                //被删除的重新添加
                                DynamicObjectType foorgType = objinfoorgsubentry.getDynamicObjectType();
                                DynamicObject foorDot = new DynamicObject(foorgType);
                                foorDot.set("orgnumber", foorg.get("orgnumber"));
                                foorDot.set("orgname", foorg.get("orgname"));
                                foorDot.set("institutionaltype", foorg.get("institutionaltype"));
                                foorDot.set("parmanageorg", foorg.get("parmanageorg"));
                                foorDot.set("registerdate", foorg.getDate("registerdate"));
                                foorDot.set("subcompany", foorg.get("subcompany"));
                                foorDot.set("admorg", foorg.get("admorg"));
                                foorDot.set("admorgfid", foorg.get("admorgfid"));
                                foorDot.set("id", foorg.get("id"));
                                foorDot.set("seq", index);
                                objinfoorgsubentry.add(foorDot);
                                index += 1;
                            }
                            DynamicObjectCollection evaluatorrealsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                            evaluatorrealsubentry.clear();
                            for (DynamicObject evaluatorreal : evaluatorDot) {
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id", evaluatorreal.get("id"));
                                evaluator.set("evaledobj", evaluatorreal.get("evaledobj"));
                                evaluator.set("evaledobjtypereal", evaluatorreal.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid", evaluatorreal.get("evalrelaevalobjid"));
                                evaluator.set("evalbody", evaluatorreal.getDynamicObject("evalbody"));
                                evaluator.set("evalbodyweightreal", evaluatorreal.get("evalbodyweightreal"));
                                evaluator.set("evalbodydesreal", evaluatorreal.get("evalbodydesreal"));
                                evaluator.set("inevaluator", evaluatorreal.getDynamicObjectCollection("inevaluator"));
                                evaluator.set("outevaluator_tag", evaluatorreal.get("outevaluator_tag"));
                                evaluatorrealsubentry.add(evaluator);
                            }
                            DynamicObjectCollection realoutsidersubentry = content.getDynamicObjectCollection("realoutsidersubentry");
                            realoutsidersubentry.clear();
                            for (DynamicObject realoutsider : realoutsiderDot) {
                                DynamicObjectType realoutsiderType = realoutsidersubentry.getDynamicObjectType();
                                DynamicObject realout = new DynamicObject(realoutsiderType);
                                realout.set("id", realoutsider.get("id"));
                                realout.set("evaloroutname", realoutsider.get("evaloroutname"));
                                realout.set("evalorouttel", realoutsider.get("evalorouttel"));
                                realout.set("evaloroutemail", realoutsider.get("evaloroutemail"));
                                realout.set("evaloroutcompany", realoutsider.get("evaloroutcompany"));
                                realout.set("evaloroutadminorg", realoutsider.get("evaloroutadminorg"));
                                realout.set("evaloroutpos", realoutsider.get("evaloroutpos"));
                                realout.set("evaloroutstdpos", realoutsider.get("evaloroutstdpos"));
                                realout.set("evaloroutjob", realoutsider.get("evaloroutjob"));
                                realoutsidersubentry.add(realout);
                            }
                            HashSet<Long> erentryidSet = new HashSet<>(10);
                            for (DynamicObject task : taskSus) {
                                long objinfoperentryid = task.getLong("objinfoorgentryid");
                                erentryidSet.add(objinfoperentryid);
                            }
                            Set<String> foorgs = new HashSet<>(10);
                            Set<String> samefoorgs = new HashSet<>(10);
                            for (DynamicObject object : removeFoper) {
                                if (erentryidSet.contains(object.getLong("id"))) {
                                    String orgName = object.getString("orgname");
                                    if (!foorgs.add(orgName)) {
                                        samefoorgs.add(orgName);
                                    }
                                }

                            }
                            StringJoiner evalObjString = new StringJoiner("，");
                            for (DynamicObject objinfoorg : removeFoper) {
                                if (erentryidSet.contains(objinfoorg.getLong("id"))) {
                                    if (samefoorgs.contains(objinfoorg.getString("orgname"))) {
                                        // Repeated organisation names get the organisation number
                                        // as a second joiner element, rendering “X，(001)” for name
                                        // X and number 001.
                                        evalObjString.add("“" + objinfoorg.getString("orgname")).add("(" + objinfoorg.getString("orgnumber") + ")”");
                                    } else {
                                        evalObjString.add("“" + objinfoorg.getString("orgname") + "”");
                                    }
                                }
                            }

                            if (contentEntry.size() == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("被测评对象%s已被评价，不允许删除。", "EvalTrackObjectSetPlugin_3", "sihc-soeem-formplugin", evalObjString.toString()));
                                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                                        ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3", "sihc-soeem-formplugin"),
                                        ResManager.loadKDString("被测评对象%s已被评价，不允许删除。", "EvalTrackObjectSetPlugin_3", "sihc-soeem-formplugin", evalObjString.toString()),
                                        this.getView().getFormShowParameter().getAppId());
                                args.setCancel(true);

                            } else {
                                String contentname = content.getString("contentname");
                                this.getView().showTipNotification(ResManager.loadKDString("%1$s：被测评对象“%2$s”已被评价，不允许删除。", "EvalTrackObjectSetPlugin_5", "sihc-soeem-formplugin", contentname, evalObjString.toString()));
                                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                                        ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3", "sihc-soeem-formplugin"),
                                        ResManager.loadKDString("%1$s：被测评对象“%2$s”已被评价，不允许删除。", "EvalTrackObjectSetPlugin_5", "sihc-soeem-formplugin", contentname, evalObjString.toString()),
                                        this.getView().getFormShowParameter().getAppId());
                                args.setCancel(true);

                            }
                        }
                    }
                }
            }
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            String anonymousFlag = dataEntity.getString("realorcryptonym");
            // 匿名评价者校验
            if (HRStringUtils.equals(anonymousFlag, "1")) {
                // This anonymous check runs on the whole view before the diff; on failure the
                // method returns, so the diff does not run and no new JSON is written to the page
                // cache.
                CheckValidateMsg checkValidateMsg = AdjustEvalRelationCheckHelper.evaluatorSaveCheck(this.getView());
                List<String> msgList = checkValidateMsg.getMsgList();
                if (!msgList.isEmpty()) {
                    String msgString = String.join(", ", msgList);
                    this.getView().showTipNotification(msgString);
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                            ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3", "sihc-soeem-formplugin"),
                            msgString, this.getView().getFormShowParameter().getAppId());
                    args.setCancel(true);
                    return;
                }
            }
            DynamicObject taskDy = this.getModel().getDataEntity();
            Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
            try {
                // The stored task is the baseline for both passes; additions are collected first,
                // then deletions are merged into the same contentBackDataMap.
                DynamicObject oldTask = BES_EVALTASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskId));

                //新增评价者执行
                handleAddEvaluator(taskDy, oldTask, contentBackDataMap);

                //删除评价者后执行
                handleDeleteEvaluator(taskDy, oldTask, delEvaluatedMap, contentBackDataMap);

                // A non-empty map means at least one removed evaluator was put back because its
                // subtask was "C" or "D", so the save is cancelled with the listing tip.
                if (!delEvaluatedMap.isEmpty()) {
                    showTipMessage(args, delEvaluatedMap);
                }

                handleObjectNoEvaluator(args);

                // Runs after the restores so the outer-evaluator setting matches the outsider rows
                // now in the model.
                setIsNeedOuterField(taskDy);

                // The collected ids are saved as JSON for afterDoOperation even when the save was
                // cancelled above.
                this.getView().getPageCache().put("contentbackdatamap", SerializationUtils.toJsonString(contentBackDataMap, true));
            } catch (Exception e) {
                // Errors during the diff are logged and cancel the save.
                LOGGER.error("An exception occurred: ", e);
                args.setCancel(true);
            }

            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Keeps setouterevaluator in line with the outsider rows: "20" with outsiders present becomes
     * "10", and "10" with none becomes "20". A content set to "20" that has two outsider rows is
     * switched to "10".
     */
    private void setIsNeedOuterField(DynamicObject taskDy) {
        DynamicObjectCollection contentCol = taskDy.getDynamicObjectCollection("contententryentity");
        for (int index = 0; index < contentCol.size(); index++) {
            DynamicObjectCollection realOutsiderSubEntry = contentCol.get(index).getDynamicObjectCollection("realoutsidersubentry");
            if (HRStringUtils.equals(contentCol.get(index).getString("setouterevaluator"), "20") && !realOutsiderSubEntry.isEmpty()) {
                this.getModel().setValue("setouterevaluator", "10", index);
            }
            if (HRStringUtils.equals(contentCol.get(index).getString("setouterevaluator"), "10") && realOutsiderSubEntry.isEmpty()) {
                this.getModel().setValue("setouterevaluator", "20", index);
            }
        }
    }

    /**
     * Messages go out only when the service reports BEGIN messages are needed for this task and
     * the task status equals the in-progress code. Only added evaluators are notified; the del_
     * entries are ignored.
     */
    private void sendMsg(DynamicObject taskDy, Map<Long, Map<String, Map<Long, List<Long>>>> contentBackDataMap) {
        List<Long> taskIds = Lists.newArrayListWithExpectedSize(10);
        taskIds.add(taskDy.getLong("id"));
        if (EVAL_MSG_SEND_DOMAIN_SERVICE.isNeedSendMsg(taskIds, EvalMsgOpEnum.BEGIN) && HRStringUtils.equals(taskDy.getString("evaltaskstatus"), EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            // 内部有效评价者
            Set<Long> needSendInner = getNeedSendInner(contentBackDataMap);
            Set<Long> needSendOuter = getNeedSendOuter(contentBackDataMap);
            Set<Long> needSendContentIds = getNeedSendContentIds(contentBackDataMap);
            // Nothing is sent when neither added inner nor added outer evaluators exist, even if
            // content ids were found.
            if (!needSendInner.isEmpty() || !needSendOuter.isEmpty()) {
                EVAL_MSG_SEND_DOMAIN_SERVICE.send(taskIds, EvalMsgOpEnum.BEGIN, needSendOuter, needSendInner, needSendContentIds);
            }
        }
    }

    /**
     * 新增了评价者的评价内容id
     */
    public Set<Long> getNeedSendContentIds(Map<Long, Map<String, Map<Long, List<Long>>>> contentBackDataMap) {
        // Serialises and re-parses the map so its content keys are strings in every case, then
        // parses them with Long.valueOf. A content counts when it has a non-null add_employee or
        // add_out_evaluator_entry_id map.
        Set<Long> contentIds = new HashSet<>();
        String contentBackData = SerializationUtils.toJsonString(contentBackDataMap, true);
        Map<String, Map<String, Map<Long, List<Long>>>> contentBackDataMapStr = (Map<String, Map<String, Map<Long, List<Long>>>>) SerializationUtils.fromJsonString(contentBackData, Map.class);

        for (Map.Entry<String, Map<String, Map<Long, List<Long>>>> entry : contentBackDataMapStr.entrySet()) {
            Long contentId = Long.valueOf(entry.getKey());
            Map<String, Map<Long, List<Long>>> secondLayerMap = entry.getValue();

            if (secondLayerMap != null && secondLayerMap.containsKey("add_employee")) {
                Map<Long, List<Long>> thirdLayerMap = secondLayerMap.get("add_employee");

                if (thirdLayerMap != null) {
                    contentIds.add(contentId);
                }
            }

            if (secondLayerMap != null && secondLayerMap.containsKey("add_out_evaluator_entry_id")) {
                Map<Long, List<Long>> thirdLayerMap = secondLayerMap.get("add_out_evaluator_entry_id");

                if (thirdLayerMap != null) {
                    contentIds.add(contentId);
                }
            }
        }
        return contentIds;
    }

    /**
     * Merges the employee ids of all rows under add_employee across all contents; the set removes
     * an employee added to several rows or contents.
     */
    private Set<Long> getNeedSendInner(Map<Long, Map<String, Map<Long, List<Long>>>> contentBackDataMap) {
        Set<Long> employeeSet = Sets.newHashSetWithExpectedSize(16);
        for (Map<String, Map<Long, List<Long>>> contentMapEntry : contentBackDataMap.values()) {
            if (contentMapEntry.containsKey("add_employee")) {
                Map<Long, List<Long>> thirdLayerMap = contentMapEntry.get("add_employee");
                for (List<Long> value : thirdLayerMap.values()) {
                    employeeSet.addAll(value);
                }
            }
        }
        return employeeSet;
    }

    /**
     * Merges the outsider ids under add_out_evaluator_entry_id across contents; contents without
     * that key are skipped by the null check.
     */
    private Set<Long> getNeedSendOuter(Map<Long, Map<String, Map<Long, List<Long>>>> contentBackDataMap) {
        Set<Long> outerSet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, Map<String, Map<Long, List<Long>>>> entry : contentBackDataMap.entrySet()) {
            Map<String, Map<Long, List<Long>>> secondLayerMap = entry.getValue();
            Map<Long, List<Long>> thirdLayerMap = secondLayerMap.get("add_out_evaluator_entry_id");
            if (thirdLayerMap != null) {
                for (List<Long> value : thirdLayerMap.values()) {
                    outerSet.addAll(value);
                }
            }
        }
        return outerSet;
    }

    /**
     * Outer ids in the stored tag but not the current one are the removed evaluators; stored
     * "101,102," and current "101," give ["102"]. They are looked up in the stored outsider rows,
     * since the current entry may no longer hold them.
     */
    private List<DynamicObject> getOriEvalObjectDelOuter(List<DynamicObject> newDelOuterList, DynamicObjectCollection oldRealOutEvaluatorInfo, String newOutEvaluatorColString, DynamicObject oldRealEvaluator) {
        String oldOutEvaluatorCol = oldRealEvaluator.getString("outevaluator_tag");
        List<String> oldOutEvaluatorList = getOutEvaluatorList(oldOutEvaluatorCol);
        List<String> newOutEvaluatorList = getOutEvaluatorList(newOutEvaluatorColString);

        List<String> newDelOutEvaluators = oldOutEvaluatorList.stream()
                .filter(oldOutEvaluator -> !newOutEvaluatorList.contains(oldOutEvaluator))
                .collect(Collectors.toList());

        addNewOuterList(newDelOutEvaluators, oldRealOutEvaluatorInfo, newDelOuterList);

        return newDelOuterList;

    }

    /**
     * The reverse difference: ids in the current tag but not the stored one, looked up in the
     * current outsider rows.
     */
    private List<DynamicObject> getOriEvalObjectAddOuter(List<DynamicObject> newAddOuterList, DynamicObjectCollection newRealOutEvaluatorInfo, String newOutEvaluatorCol, DynamicObject oldRealEvaluator) {
        String oldOutEvaluatorCol = oldRealEvaluator.getString("outevaluator_tag");
        List<String> oldOutEvaluatorList = getOutEvaluatorList(oldOutEvaluatorCol);
        List<String> newOutEvaluatorList = getOutEvaluatorList(newOutEvaluatorCol);

        List<String> newAddOutEvaluators = newOutEvaluatorList.stream()
                .filter(newOutEvaluator -> !oldOutEvaluatorList.contains(newOutEvaluator))
                .collect(Collectors.toList());
        addNewOuterList(newAddOutEvaluators, newRealOutEvaluatorInfo, newAddOuterList);
        return newAddOuterList;
    }

    /**
     * Appends one object per id string. The id match uses equals against a boxed long, and when no
     * row matches, an empty DynamicObject is added in its place, so the output always grows by one
     * per id.
     */
    private void addNewOuterList(List<String> newAddOutEvaluators, DynamicObjectCollection newRealOutEvaluatorInfo, List<DynamicObject> newAddOuterList) {
        for (String newAddOutEvaluator : newAddOutEvaluators) {
            long outsiderId = Long.parseLong(newAddOutEvaluator);
            DynamicObject newRealOutEvaluatorDy = newRealOutEvaluatorInfo.stream()
                    .filter(newRealOutEvaluator -> newRealOutEvaluator.get("id").equals(outsiderId))
                    .findFirst()
                    .orElseGet(() -> new DynamicObject());
            newAddOuterList.add(newRealOutEvaluatorDy);
        }
    }

    private List<String> getOutEvaluatorList(String outEvaluatorCol) {
        // Splits a comma-separated tag and drops blank pieces: "101,102," gives ["101", "102"] and
        // an empty tag gives an empty list.
        return Arrays.stream(outEvaluatorCol.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * Stored inner evaluators whose employee id appears nowhere in the current collection are the
     * removed ones; each stored entry is compared with every current one.
     */
    private List<DynamicObject> getOriEvalObjectDeleteInner(List<DynamicObject> newDelInnerList, DynamicObjectCollection newInEvaluatorCol, DynamicObject oldRealEvaluator) {
        DynamicObjectCollection oldInEvaluatorCol = oldRealEvaluator.getDynamicObjectCollection("inevaluator");
        oldInEvaluatorCol.stream()
                .filter(oldInEvaluator -> newInEvaluatorCol.stream()
                        .noneMatch(newInEvaluator -> oldInEvaluator.get("fbasedataid.id").equals(newInEvaluator.get("fbasedataid.id"))))
                .forEach(newDelInnerList::add);

        return newDelInnerList;
    }

    /**
     * Current inner evaluators whose employee id is missing from the stored row are added ones;
     * their ids also go into objectAddEmployeList for messaging.
     */
    private List<DynamicObject> getOriEvalObjectAddInner(List<DynamicObject> newAddInnerList, DynamicObjectCollection newInEvaluatorCol, DynamicObject oldRealEvaluator, List<Long> objectAddEmployeList) {
        Set<Long> existingIds = Sets.newHashSetWithExpectedSize(10);
        DynamicObjectCollection oldInEvaluatorCol = oldRealEvaluator.getDynamicObjectCollection("inevaluator");
        for (DynamicObject oldInEvaluator : oldInEvaluatorCol) {
            Long newInEvaluatorId = oldInEvaluator.getLong("fbasedataid.id");
            existingIds.add(newInEvaluatorId);
        }

        for (DynamicObject newInEvaluator : newInEvaluatorCol) {
            Long newInEvaluatorId = newInEvaluator.getLong("fbasedataid.id");
            if (!existingIds.contains(newInEvaluatorId)) {
                objectAddEmployeList.add(newInEvaluatorId);
                newAddInnerList.add(newInEvaluator);
            }
        }

        return newAddInnerList;
    }

    /**
     * Matches content rows by id; null means the content is not in the stored task, and both diff
     * passes stop on it.
     */
    private DynamicObject findMatchingOldContent(DynamicObject newContentDy, DynamicObjectCollection oldContentCol) {
        return oldContentCol.stream()
                .filter(oldContent -> newContentDy.get("id").equals(oldContent.get("id")))
                .findFirst()
                .orElseGet(() -> null);
    }

    /**
     * Matches real evaluator rows by id; null marks a row created during this edit.
     */
    private DynamicObject findMatchingOldRealEvaluator(DynamicObject newRealEvaluator, DynamicObjectCollection oldRealEvaluatorInfo) {
        return oldRealEvaluatorInfo.stream()
                .filter(oldRealEvaluator -> newRealEvaluator.get("id").equals(oldRealEvaluator.get("id")))
                .findFirst()
                .orElse(null);
    }
}
