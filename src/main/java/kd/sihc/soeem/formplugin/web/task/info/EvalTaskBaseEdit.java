/*
 * Drives a five-step wizard for creating, editing and viewing an evaluation task: base info,
 * evaluation content, evaluated objects, evaluators, then preview and finish. A static
 * EvalTaskGuide holds the steps. Each step has a function that runs when its tab activates: it
 * rebuilds that tab's card list from the content entry rows and embeds a child form for the
 * selected card. beforeDoOperation checks the prevstep, nextstep and finish operations, and
 * afterDoOperation moves the tab. Several checks cancel the operation and ask for confirmation. On
 * Yes they set a page-cache flag and re-invoke the operation, so the second pass sees the flag and
 * clears it.
 */
package kd.sihc.soeem.formplugin.web.task.info;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskAnonymousReviewerCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskContCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskEvaluatorRealCheckHelper;
import kd.hrmp.bes.business.domain.config.EvalParamConfigService;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetGroupHelper;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.hrmp.bes.business.domain.setindicator.EvalSubOptsSeqService;
import kd.hrmp.bes.business.domain.setindicator.ISetIndicatorGroupSeqService;
import kd.hrmp.bes.business.domain.setindicator.SetIndicatorGroupSeqServiceImpl;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalTaskStartTypeEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.fun.KdBiFunction;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.business.domain.servicehelper.SoeemServiceFactory;
import kd.sihc.soeem.business.domain.setanonevaluator.SetAnonEvaluatorHelper;
import kd.sihc.soeem.common.constants.task.info.EvalTaskInfoConstants;
import kd.sihc.soeem.formplugin.web.task.helper.AnonEvaluatorHelper;
import kd.sihc.soeem.formplugin.web.task.helper.RealEvaluatorHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description :测评任务创建页面plugin类
 * @packageName: kd.sihc.soeem.formplugin.web.task.info
 */
public class EvalTaskBaseEdit extends HRDataBaseEdit implements EvalTaskInfoConstants, RowClickEventListener {

    /**
     * Page-cache key that holds the page id of the child form last embedded by the content or
     * evaluator step. saveValidateCertAssessment and showFieldTip read it back to reach that child
     * view.
     */
    public static final String CUR_SHOW_PAGE_ID = "cur_show_page_id";
    private static final Log LOG = LogFactory.getLog(EvalTaskBaseEdit.class);
    /**
     * Callback id of the confirm box raised when the content check fails with note type 2.
     * confirmCallBack matches on it to let nextstep go ahead after Yes.
     */
    private static final String SCOREINDICATORSETSAVECHECKCONFRIM = "scoreindicatorsetsavecheckconfrim";
    /**
     * Page-cache keys for the Base64-serialized callback and its parameter map returned by the
     * content check. They are kept until the user answers the confirm box, then applied to the
     * data entity in confirmCallBack.
     */
    private static final String CALLBACKFUN = "callbackfun";
    private static final String CALLBACKFUNPARAM = "callbackfunparam";
    /**
     * One guide shared by every instance of this plugin; the static block fills it once with the
     * five wizard steps.
     */
    private static final EvalTaskGuide GUIDE = new EvalTaskGuide("tabap_guide");
    /**
     * Used only so the static block can obtain the activation functions. Those functions read and
     * write the form only through the IFormView passed to them, not through this instance's own
     * view, so one shared instance serves every open form.
     */
    private static final EvalTaskBaseEdit INSTANCE = new EvalTaskBaseEdit();
    /**
     * Both services are used when leaving the content step, to renumber content options and
     * indicator groups on the current view.
     */
    private static final EvalSubOptsSeqService EVAL_SUBOPTSSEQSERVICE = new EvalSubOptsSeqService();
    private static final ISetIndicatorGroupSeqService SET_INDICATOR_GROUP_SEQ_SERVICE = new SetIndicatorGroupSeqServiceImpl();

    static {
        // Each addGuideNode call pairs a step's tab key with its index and title controls and with
        // the function that prepares the tab when it is activated. The steps are registered as
        // base info, content, objects, evaluators, preview/finish.
        GUIDE.clear();
        GUIDE.addGuideNode("tab_baseinfo", "guideindex_baseinfo", "guidetitle_baseinfo", INSTANCE.activeBaseInfoFun());
        GUIDE.addGuideNode("tab_certassessment", "guideindex_certass", "guidetitle_certass", INSTANCE.activeCertAssFun());
        GUIDE.addGuideNode("tab_setassessper", "guideindex_setobj", "guidetitle_setobj", INSTANCE.activeSetAssObjFun());
        GUIDE.addGuideNode("tab_setevalper", "guideindex_seteval", "guidetitle_seteval", INSTANCE.activeSetEvalFun());
        GUIDE.addGuideNode("tab_previewandfinish", "guideindex_prevfin", "guidetitle_prevfin", INSTANCE.activeFinishAndPreviewFun());
    }

    /**
     * Reacts to three fields. Setting autostart to "0" empties and locks startdate, and for an
     * edited task in PENDING_START moves it back to ON_HOLD; "1" unlocks startdate. A
     * realorcryptonym change is recorded only if nothing is cached yet, so the first recorded
     * value is kept. In edit mode activeBaseInfoFun caches the saved value first; in a new task
     * the first choice made becomes the reference. responsemode "1" enables allow and sets it to
     * "1"; any other value locks it at "0".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals("autostart")) {
            Object autostart = getView().getModel().getValue("autostart");
            if (autostart.equals("0")) {
                getView().getModel().setValue("startdate", null);
                getView().setEnable(false, "startdate");
                // Only an edited task has its status moved back; a new task keeps whatever status
                // it has.
                if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
                    String taskStatus = String.valueOf(getModel().getValue("evaltaskstatus"));
                    if (HRStringUtils.equals(taskStatus, EvalTaskStatusEnum.PENDING_START.getCode())) {
                        getModel().setValue("evaltaskstatus", EvalTaskStatusEnum.ON_HOLD.getCode());
                    }
                }
            } else if (autostart.equals("1")) {
                getView().setEnable(true, "startdate");
            }
        }
        if (HRStringUtils.equals(name, "realorcryptonym")) {
            // Only the first entry of the change set is read, and a null new value leaves the
            // cache untouched.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (newValue != null) {
                putRealOrCryptonOldValueToCache(newValue.toString());
            }
        }
        if ("responsemode".equals(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            if ("1".equals(newValue)) {
                getView().setEnable(Boolean.TRUE, "allow");
                this.getModel().setValue("allow", "1");
            } else {
                getView().setEnable(Boolean.FALSE, "allow");
                this.getModel().setValue("allow", "0");
            }
        }
    }

    /**
     * Write-once: the value is stored only while the key is empty, so later calls cannot replace
     * the reference until cleanRealOrCryptonOldValueToCache empties it. The cache is a parameter
     * so the shared activation function can pass the form's own cache.
     */
    private void putRealOrCryptonOldValueToCache(IPageCache pageCache, String oldValue) {
        String oldVal = pageCache.get("realorcrypton_oldvalue");
        if (HRStringUtils.isEmpty(oldVal)) {
            pageCache.put("realorcrypton_oldvalue", oldValue);
        }
    }

    /**
     * Overload bound to this plugin's own page cache, used from propertyChanged.
     */
    private void putRealOrCryptonOldValueToCache(String oldValue) {
        IPageCache pageCache = getPageCache();
        putRealOrCryptonOldValueToCache(pageCache, oldValue);
    }

    /**
     * Called after the user confirms a mode switch and the evaluators are deleted, so the next
     * recorded value becomes the new reference.
     */
    private void cleanRealOrCryptonOldValueToCache() {
        getPageCache().put("realorcrypton_oldvalue", null);
    }

    /**
     * True only when a reference exists and differs from the current realorcryptonym. For example,
     * cached "1" with current "2" gives true. An empty cache always gives false, so a task with no
     * recorded value never raises the switch confirmation.
     */
    private boolean isRealOrCryptonChange() {
        String oldValue = getPageCache().get("realorcrypton_oldvalue");
        if (HRStringUtils.isEmpty(oldValue)) {
            return false;
        }
        return !HRStringUtils.equals(oldValue, getModelValStr("realorcryptonym"));
    }

    /**
     * Locks startdate when autostart is "0", matching the lock propertyChanged applies on a
     * change, so a loaded task opens in the same state.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object autostart = getView().getModel().getValue("autostart");
        if (autostart.equals("0")) {
            getView().setEnable(false, "startdate");
        }
    }

    /**
     * Activation for the base-info step. In view mode only modify and close show; otherwise next
     * and cancel show. Previous, finish and save are always hidden on this step. org, adminorg and
     * evalscen are locked only in edit mode. In edit mode the saved realorcryptonym is written to
     * the write-once cache, so a later switch can be detected against it.
     */
    private Function<IFormView, Boolean> activeBaseInfoFun() {
        return formView -> {
            OperationStatus status = formView.getFormShowParameter().getStatus();
            //设置按钮是否可见
            formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
            formView.setVisible(status != OperationStatus.VIEW, "btn_nextstep", "btn_cancel");
            formView.setVisible(false, "btn_prevstep", "btn_finish", "btn_save");
            // Runs after the generic visibility lines so the task status has the last word on the
            // modify button.
            setModifyVisibleByTaskStatus(formView);
            //测评任务信息设置分录是否可编辑
            formView.setEnable(status != OperationStatus.VIEW, "advconap");
            // 非修改态时组织、行政组织和测评场景可编辑
            formView.setEnable(status != OperationStatus.EDIT, "org", "adminorg", "evalscen");
            if (status == OperationStatus.EDIT) {
                //记录一下“实名/匿名”原先值
                Object realOrCryptonFlag = formView.getModel().getValue("realorcryptonym");
                if (Objects.nonNull(realOrCryptonFlag)) {
                    putRealOrCryptonOldValueToCache(formView.getPageCache(), String.valueOf(realOrCryptonFlag));
                }
            }
            return Boolean.TRUE;
        };
    }

    /**
     * Activation for the content step. It inserts a default content row when there is none, so
     * there is always at least one. Then it mirrors the content rows into the certass cards and
     * selects the first card, which embeds its content form. In view mode with exactly one content
     * row the flexpanelap1 container is hidden.
     */
    private Function<IFormView, Boolean> activeCertAssFun() {
        return formView -> {
            AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
            if (CollectionUtils.isEmpty(model.getEntryEntity("contententryentity"))) {
                insertContentRow(formView, 1);
            }
            renderCardEntryCertAssessment(formView);
            doSelectCardEntryCertAssessment(formView, 0);
            //设置按钮是否可见
            OperationStatus status = formView.getFormShowParameter().getStatus();
            formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
            formView.setVisible(status != OperationStatus.VIEW, "btn_nextstep", "btn_prevstep", "btn_cancel");
            formView.setVisible(false, "btn_finish", "btn_save");
            if (OperationStatus.VIEW == status && model.getEntityEntity("contententryentity").size() == 1) {
                //隐藏测评内容
                formView.setVisible(Boolean.FALSE, "flexpanelap1");
            } else {
                formView.setVisible(Boolean.TRUE, "flexpanelap1");
            }
            setModifyVisibleByTaskStatus(formView);
            return Boolean.TRUE;
        };
    }

    /**
     * Activation for the evaluated-object step. In view mode the content check must pass, or fail
     * only with a confirmable note, before the tab opens; otherwise a tip is shown and false is
     * returned. The object cards are rebuilt from the content rows, each reusing its content row's
     * id, so a click can pass that id to the child form.
     */
    private Function<IFormView, Boolean> activeSetAssObjFun() {
        return formView -> {
            OperationStatus status = formView.getFormShowParameter().getStatus();
            if (status == OperationStatus.VIEW) {
                DynamicObject dataEntity = formView.getModel().getDataEntity(true);
                CheckValidateMsg checkValidateMsg = EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(dataEntity);
                if (!checkIsPass(checkValidateMsg)) {
                    formView.showTipNotification(ResManager.loadKDString("测评任务创建还未到该步骤，请点击“修改”完善信息。", "EvalTaskBaseEdit_11", "sihc-soeem-formplugin"));
                    return Boolean.FALSE;
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
            DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
            if (!CollectionUtils.isEmpty(contentEntry)) {
                // The old cards are deleted before the batch create, so revisiting the tab does
                // not append a second copy of the cards.
                model.deleteEntryData("cardentry_setevalobj");
                TableValueSetter cardEntryTVS = new TableValueSetter();
                for (DynamicObject contentDO : contentEntry) {
                    cardEntryTVS.addField("id", contentDO.get("id"))
                            .addField("select_setevalobj", contentDO.getString("contentname"))
                            .addField("notselect_setevalobj", contentDO.getString("contentname"));
                }
                model.batchCreateNewEntryRow("cardentry_setevalobj", cardEntryTVS);
            }

            doSelectCardEntrySetEvalObj(formView, 0);

            formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
            formView.setVisible(status != OperationStatus.VIEW, "btn_nextstep", "btn_prevstep", "btn_cancel");
            formView.setVisible(false, "btn_finish", "btn_save");
            setModifyVisibleByTaskStatus(formView);
            // The isEmpty guard means an empty content list shows the panel; only exactly one row
            // hides it.
            if (!CollectionUtils.isEmpty(contentEntry) && contentEntry.size() == 1) {
                //隐藏测评内容
                formView.setVisible(Boolean.FALSE, "flexpanelap15");
            } else {
                formView.setVisible(Boolean.TRUE, "flexpanelap15");
            }
            return Boolean.TRUE;
        };
    }

    /**
     * Highlights the card at rowIndex by swapping its selected and unselected panels and resets
     * all other cards. It then embeds soeem_setbyevalobject in show_setevalobj for the chosen
     * content row. If rowIndex matches no row, the id passed stays 0. firstAccess comes from the
     * page cache for the focused tab and defaults to true.
     */
    private void doSelectCardEntrySetEvalObj(IFormView formView, int rowIndex) {
        CardEntry cardEntry = formView.getControl("cardentry_setevalobj");
        Object entryRowId = 0;
        DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
        for (int row = 0; row < entryRows.length; row++) {
            if (row == rowIndex) {// 高亮
                cardEntry.setChildVisible(false, row, "notselectflex_setassobj");
                cardEntry.setChildVisible(true, row, "selectflex_setassobj");
                entryRowId = entryRows[row].get("id");
            } else {
                cardEntry.setChildVisible(false, row, "selectflex_setassobj");
                cardEntry.setChildVisible(true, row, "notselectflex_setassobj");
            }
        }
        boolean firstAccess = isFirstAccessTab(formView);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("show_setevalobj");
        showParameter.setFormId("soeem_setbyevalobject");
        showParameter.setStatus(formView.getFormShowParameter().getStatus());
        showParameter.setCustomParam("contententryentityid", entryRowId);
        showParameter.setCustomParam("firstAccess", firstAccess);
        showParameter.setCustomParam("evalTaskId", formView.getModel().getValue("id"));
        formView.showForm(showParameter);
    }

    /**
     * Activation for the evaluator step. In view mode the content check runs first, and the object
     * check runs only if it passed; the tab opens only if both pass. Evaluator cards are rebuilt
     * from the content rows the same way as on the object step.
     */
    private Function<IFormView, Boolean> activeSetEvalFun() {
        return formView -> {
            OperationStatus status = formView.getFormShowParameter().getStatus();
            if (status == OperationStatus.VIEW) {
                DynamicObject dataEntity = formView.getModel().getDataEntity(true);
                CheckValidateMsg checkValidateMsg = EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(dataEntity);
                if (checkIsPass(checkValidateMsg)) {
                    checkValidateMsg = EvalTaskSetObHelper.setObInfoIsEmpty(dataEntity);
                }
                if (!checkIsPass(checkValidateMsg)) {
                    formView.showTipNotification(ResManager.loadKDString("测评任务创建还未到该步骤，请点击“修改”完善信息。", "EvalTaskBaseEdit_11", "sihc-soeem-formplugin"));
                    return Boolean.FALSE;
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
            DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
            if (!CollectionUtils.isEmpty(contentEntry)) {
                model.deleteEntryData("cardentry_setevaltor");
                TableValueSetter cardEntryTVS = new TableValueSetter();
                for (DynamicObject contentDO : contentEntry) {
                    cardEntryTVS.addField("id", contentDO.get("id"))
                            .addField("select_setevaltor", contentDO.getString("contentname"))
                            .addField("notselect_setevaltor", contentDO.getString("contentname"));
                }
                model.batchCreateNewEntryRow("cardentry_setevaltor", cardEntryTVS);
            }
            doSelectCardEntrySetEvaltor(formView, 0);
            formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
            formView.setVisible(status != OperationStatus.VIEW, "btn_nextstep", "btn_prevstep", "btn_cancel");
            formView.setVisible(false, "btn_finish", "btn_save");
            setModifyVisibleByTaskStatus(formView);
            if (!CollectionUtils.isEmpty(contentEntry) && contentEntry.size() == 1) {
                //隐藏测评内容
                formView.setVisible(Boolean.FALSE, "flexpanelap151");
            } else {
                formView.setVisible(Boolean.TRUE, "flexpanelap151");
            }
            return Boolean.TRUE;
        };
    }

    /**
     * Chooses the embedded evaluator form by realorcryptonym: "2" or a null value means anonymous,
     * and any other value goes to the real-name form. Anonymous mode hides the card list and hands
     * the child every content row id at once, for example [11, 12, 13]. Real-name mode shows the
     * cards and passes only the selected row's id.
     */
    private void doSelectCardEntrySetEvaltor(IFormView formView, int rowIndex) {
        //判断匿名还是实名
        Object value = formView.getModel().getValue("realorcryptonym");
        boolean isAnonymous = true;
        if (value != null) {
            isAnonymous = HRStringUtils.equals(String.valueOf(value), "2");
        }
        CardEntry cardEntry = formView.getControl("cardentry_setevaltor");
        Object entryRowId = 0;
        DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
        List<Long> entryRowIdList = new ArrayList<>(entryRows.length);
        for (int row = 0; row < entryRows.length; row++) {
            if (row == rowIndex) {// 高亮
                cardEntry.setChildVisible(false, row, "notselectflex_setevaltor");
                cardEntry.setChildVisible(true, row, "selectflex_setevaltor");
                entryRowId = entryRows[row].getLong("id");
            } else {
                cardEntry.setChildVisible(false, row, "selectflex_setevaltor");
                cardEntry.setChildVisible(true, row, "notselectflex_setevaltor");
            }
            // Ids are collected for every row, selected or not, because the anonymous form
            // receives the whole list.
            entryRowIdList.add(entryRows[row].getLong("id"));
        }
        boolean firstAccess = isFirstAccessTab(formView);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("show_setevaltor");
        if (isAnonymous) {
            formView.setVisible(Boolean.FALSE, "cardentry_setevaltor");
            showParameter.setFormId("soeem_setanonyevaluator");
            showParameter.setCustomParam("contententryentityids", entryRowIdList);
        } else {
            formView.setVisible(Boolean.TRUE, "cardentry_setevaltor");
            showParameter.setCustomParam("contententryentityid", entryRowId);
            showParameter.setFormId("soeem_evaluatorreal");
        }
        showParameter.setStatus(formView.getFormShowParameter().getStatus());
        showParameter.setCustomParam("firstAccess", firstAccess);
        showParameter.setCustomParam("evalTaskId", formView.getModel().getValue("id"));
        // Recorded before showForm so showFieldTip can later find this child view and check its
        // evaluatornummax.
        formView.getPageCache().put(CUR_SHOW_PAGE_ID, showParameter.getPageId());
        formView.showForm(showParameter);
    }

    /**
     * Activation for the preview/finish step. In view mode the checks form a chain, each running
     * only if the previous one passed: content, then objects, then the evaluator checks for the
     * chosen mode. Mode "1" runs three real-name checks and mode "2" runs one anonymous check.
     * Save, previous and cancel show outside view mode. Finish is first shown unconditionally,
     * then narrowed by task status.
     */
    private Function<IFormView, Boolean> activeFinishAndPreviewFun() {
        return formView -> {
            OperationStatus status = formView.getFormShowParameter().getStatus();
            if (status == OperationStatus.VIEW) {
                DynamicObject dataEntity = formView.getModel().getDataEntity(true);
                CheckValidateMsg checkValidateMsg = EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(dataEntity);
                if (checkIsPass(checkValidateMsg)) {
                    checkValidateMsg = EvalTaskSetObHelper.setObInfoIsEmpty(dataEntity);
                }
                if (checkIsPass(checkValidateMsg)) {
                    //设置评价者实名校验
                    String anonymousFlag = dataEntity.getString("realorcryptonym");
                    if (HRStringUtils.equals(anonymousFlag, "1")) {
                        checkValidateMsg = EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(dataEntity);
                        if (checkIsPass(checkValidateMsg)) {
                            checkValidateMsg = EvalTaskEvaluatorRealCheckHelper.outEvaluatorSaveValid(dataEntity);
                        }
                        if (checkIsPass(checkValidateMsg)) {
                            checkValidateMsg = EvalTaskEvaluatorRealCheckHelper.specificEvaluatorValid(dataEntity);
                        }
                    }
                    // For "2" this replaces checkValidateMsg. For values other than "1" and "2"
                    // neither branch runs, and the object-check result stands.
                    if (HRStringUtils.equals(anonymousFlag, "2")) {
                        checkValidateMsg = EvalTaskAnonymousReviewerCheckHelper.setAnonymousReviewerSaveCheck(dataEntity);
                    }
                }
                if (!checkIsPass(checkValidateMsg)) {
                    formView.showTipNotification(ResManager.loadKDString("测评任务创建还未到该步骤，请点击“修改”完善信息。", "EvalTaskBaseEdit_11", "sihc-soeem-formplugin"));
                    return Boolean.FALSE;
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
            DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
            if (!CollectionUtils.isEmpty(contentEntry)) {
                model.deleteEntryData("cardentry_previewfinish");
                TableValueSetter cardEntryTVS = new TableValueSetter();
                for (DynamicObject contentDO : contentEntry) {
                    cardEntryTVS.addField("id", contentDO.get("id"))
                            .addField("select_previewfinish", contentDO.getString("contentname"))
                            .addField("notselect_previewfinish", contentDO.getString("contentname"));
                }
                model.batchCreateNewEntryRow("cardentry_previewfinish", cardEntryTVS);
            }
            doSelectCardEntryPreviewAndFinish(formView, 0);
            formView.setVisible(status == OperationStatus.VIEW, "btn_modify", "btn_close");
            formView.setVisible(status != OperationStatus.VIEW, "btn_save", "btn_prevstep", "btn_cancel");
            formView.setVisible(false, "btn_nextstep");
            formView.setVisible(true, "btn_finish");
            setModifyVisibleByTaskStatus(formView);
            String taskStatus = String.valueOf(formView.getModel().getValue("evaltaskstatus"));
            EvalTaskStatusEnum taskStatusEnum = EvalTaskStatusEnum.getEnumByCode(taskStatus);
            //只有ON_HOLD状态显示完成按钮
            formView.setVisible(taskStatusEnum == EvalTaskStatusEnum.ON_HOLD, "btn_finish");
            if (!CollectionUtils.isEmpty(contentEntry) && contentEntry.size() == 1) {
                //隐藏测评内容
                formView.setVisible(Boolean.FALSE, "flexpanelap152");
            } else {
                formView.setVisible(Boolean.TRUE, "flexpanelap152");
            }
            return Boolean.TRUE;
        };
    }

    /**
     * A result counts as passed when it passes outright or fails only with note type 2, the type
     * that saveValidateCertAssessment turns into a confirm box instead of a hard stop. The
     * view-mode activation checks therefore let confirmable problems through.
     */
    private boolean checkIsPass(CheckValidateMsg checkValidateMsg) {
        return checkValidateMsg.getPass() || (!checkValidateMsg.getPass() && checkValidateMsg.getNoteType() == 2);
    }

    /**
     * Same highlight-and-embed pattern as the other steps: it embeds soeem_evaltaskpreview in
     * show_previewfinish for the chosen content row. The unselected panel key is
     * notselectflex_previewfini, a different spelling from the selected one.
     */
    private void doSelectCardEntryPreviewAndFinish(IFormView formView, int rowIndex) {
        CardEntry cardEntry = formView.getControl("cardentry_previewfinish");
        Object entryRowId = 0;
        DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
        for (int row = 0; row < entryRows.length; row++) {
            if (row == rowIndex) {// 高亮
                cardEntry.setChildVisible(false, row, "notselectflex_previewfini");
                cardEntry.setChildVisible(true, row, "selectflex_previewfinish");
                entryRowId = entryRows[row].get("id");
            } else {
                cardEntry.setChildVisible(false, row, "selectflex_previewfinish");
                cardEntry.setChildVisible(true, row, "notselectflex_previewfini");
            }
        }
        boolean firstAccess = isFirstAccessTab(formView);
        //页签
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("show_previewfinish");
        showParameter.setFormId("soeem_evaltaskpreview");
        showParameter.setStatus(formView.getFormShowParameter().getStatus());
        showParameter.setCustomParam("contententryentityid", entryRowId);
        showParameter.setCustomParam("firstAccess", firstAccess);
        showParameter.setCustomParam("evalTaskId", formView.getModel().getValue("id"));
        formView.showForm(showParameter);
    }

    /**
     * Looks up "accessTab" plus the focused tab key of the given view, for example
     * accessTabtab_setevalper. A missing or empty entry means first access (true). Otherwise the
     * cached text is parsed with Boolean.parseBoolean, so anything but "true" in any letter case
     * reads as false.
     */
    private boolean isFirstAccessTab(IFormView formView) {
        String firstAccessStr = formView.getPageCache().get("accessTab" + this.getFocusGuideTab(formView));
        boolean firstAccess = true;
        if (HRStringUtils.isNotEmpty(firstAccessStr)) {
            firstAccess = Boolean.parseBoolean(firstAccessStr);
        }
        return firstAccess;
    }

    /**
     * Rebuilds the certass cards from the content rows, giving each card its content row's id and
     * the name in both its selected and unselected label. With no content rows it does nothing,
     * and any old cards stay in place.
     */
    private void renderCardEntryCertAssessment(IFormView formView) {
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
        DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
        if (!CollectionUtils.isEmpty(contentEntry)) {
            model.deleteEntryData("cardentry_certass");
            TableValueSetter cardEntryTVS = new TableValueSetter();
            for (DynamicObject contentDO : contentEntry) {
                cardEntryTVS.addField("id", contentDO.get("id"))
                        .addField("select_certass_name", contentDO.getString("contentname"))
                        .addField("notselect_certass_name", contentDO.getString("contentname"));
            }
            model.batchCreateNewEntryRow("cardentry_certass", cardEntryTVS);
        }
    }

    /**
     * Acts only in view mode and only when a status value exists. modify is shown for ON_HOLD,
     * PENDING_START and PAUSED, and hidden for any other status or an unknown code.
     */
    private void setModifyVisibleByTaskStatus(IFormView formView) {
        OperationStatus status = formView.getFormShowParameter().getStatus();
        if (status != OperationStatus.VIEW) {
            return;
        }
        Object value = formView.getModel().getValue("evaltaskstatus");
        if (value == null) {
            return;
        }
        EvalTaskStatusEnum enumByCode = EvalTaskStatusEnum.getEnumByCode(String.valueOf(value));
        boolean visible =
                enumByCode == EvalTaskStatusEnum.ON_HOLD || enumByCode == EvalTaskStatusEnum.PENDING_START || enumByCode == EvalTaskStatusEnum.PAUSED;
        formView.setVisible(visible, "btn_modify");
    }

    /**
     * Appends row new content rows and returns their indices from batchCreateNewEntryRow. Without
     * a parameter configuration only id, code and name are set. With a configuration, a task's
     * first row takes its account, password, login and display settings from the configuration.
     * Any later row copies those settings from the first existing content row, plus
     * specificevaluator and evalmainbody in anonymous mode ("2"). Callers in this class pass 1.
     */
    private int[] insertContentRow(IFormView formView, int row) {
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
        TableValueSetter tableValueSetter = new TableValueSetter();
        DynamicObjectCollection contentEntry = formView.getModel().getEntryEntity("contententryentity");
        String evalWay = formView.getModel().getDataEntity().getString("realorcryptonym");
        for (int index = 0; index < row; index++) {
            // The configuration is read inside the loop, once per inserted row.
            DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
            if (configDyn == null) {
                tableValueSetter.addField("id", ID.genLongId())
                        .addField("contentcode", getContentDefaultNumber(contentEntry))
                        .addField("contentname", getContentDefaultName());
            } else {
                //如果已存在测评内容,取第一条
                if (CollectionUtils.isEmpty(contentEntry)) {
                    tableValueSetter.addField("id", ID.genLongId())
                            .addField("contentcode", getContentDefaultNumber(contentEntry))
                            .addField("contentname", getContentDefaultName())
                            //参数配置默认值
                            .addField("anonmode", configDyn.getString("anonmode"))
                            .addField("accountletter", configDyn.getString("accountletter"))
                            .addField("accountnumdigit", configDyn.getInt("accountnumdigit"))
                            .addField("pwdletter", configDyn.getString("pwdletter"))
                            .addField("pwdspecialsymbol", configDyn.getString("pwdspecialsymbol"))
                            .addField("pwdnumdigit", configDyn.getInt("pwdnumdigit"))
                            .addField("nologinsetting", configDyn.getString("nologinsetting"))
                            .addField("displayversion", configDyn.getString("displayversion"))
                            .addField("wordlength", configDyn.getInt("wordlength"));
                } else {
                    DynamicObject copyFromDO = contentEntry.get(0);
                    if (HRStringUtils.equals("2", evalWay)) {
                        //如果是匿名评价，匿名相关设置从列表里面获取
                        tableValueSetter.addField("id", ID.genLongId())
                                .addField("contentcode", getContentDefaultNumber(contentEntry))
                                .addField("contentname", getContentDefaultName())
                                //从第一条测评内容复制
                                .addField("anonmode", copyFromDO.getString("anonmode"))
                                .addField("accountletter", copyFromDO.getString("accountletter"))
                                .addField("accountnumdigit", copyFromDO.getInt("accountnumdigit"))
                                .addField("pwdletter", copyFromDO.getString("pwdletter"))
                                .addField("pwdspecialsymbol", copyFromDO.getString("pwdspecialsymbol"))
                                .addField("pwdnumdigit", copyFromDO.getInt("pwdnumdigit"))
                                .addField("specificevaluator", copyFromDO.getString("specificevaluator"))
                                .addField("evalmainbody", copyFromDO.getString("evalmainbody"))
                                .addField("nologinsetting", copyFromDO.getString("nologinsetting"))
                                .addField("displayversion", copyFromDO.getString("displayversion"))
                                .addField("wordlength", copyFromDO.getInt("wordlength"));
                    } else {
                        tableValueSetter.addField("id", ID.genLongId())
                                .addField("contentcode", getContentDefaultNumber(contentEntry))
                                .addField("contentname", getContentDefaultName())
                                //从第一条测评内容复制
                                .addField("anonmode", copyFromDO.getString("anonmode"))
                                .addField("accountletter", copyFromDO.getString("accountletter"))
                                .addField("accountnumdigit", copyFromDO.getInt("accountnumdigit"))
                                .addField("pwdletter", copyFromDO.getString("pwdletter"))
                                .addField("pwdspecialsymbol", copyFromDO.getString("pwdspecialsymbol"))
                                .addField("pwdnumdigit", copyFromDO.getInt("pwdnumdigit"))
                                .addField("nologinsetting", copyFromDO.getString("nologinsetting"))
                                .addField("displayversion", copyFromDO.getString("displayversion"))
                                .addField("wordlength", copyFromDO.getInt("wordlength"));
                    }

                }
            }
        }
        return model.batchCreateNewEntryRow("contententryentity", tableValueSetter);
    }

    /**
     * Selects card rowIndex and highlights it. Outside view mode it shows a delete icon on every
     * card and the new and copy buttons. It then embeds soeem_evalcontent in show_certass for that
     * content row and records the child page id. The card visibility changes run between beginInit
     * and endInit on the model.
     */
    private void doSelectCardEntryCertAssessment(IFormView formView, int rowIndex) {
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
        CardEntry cardEntry = formView.getControl("cardentry_certass");
        cardEntry.selectCard(rowIndex);
        Object entryRowId = 0;
        DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
        OperationStatus status = formView.getFormShowParameter().getStatus();
        //查看的时候新增复制按钮不可见
        if (status == OperationStatus.VIEW) {
            formView.setVisible(Boolean.FALSE, "newcontent", "copycontent");
        } else {
            formView.setVisible(Boolean.TRUE, "newcontent", "copycontent");
        }
        model.beginInit();
        for (int row = 0; row < entryRows.length; row++) {
            if (row == rowIndex) {// 高亮
                cardEntry.setChildVisible(false, row, "notselectflex_certass");
                cardEntry.setChildVisible(true, row, "selectflex_certass");
                entryRowId = entryRows[row].get("id");
                //查看状态不显示删除按钮
                cardEntry.setChildVisible(status != OperationStatus.VIEW, row, "close_certass_select");
            } else {
                cardEntry.setChildVisible(false, row, "selectflex_certass");
                cardEntry.setChildVisible(true, row, "notselectflex_certass");
                //查看状态不显示删除按钮
                cardEntry.setChildVisible(status != OperationStatus.VIEW, row, "close_certass_notselect");
            }
        }
        model.endInit();
        boolean firstAccess = isFirstAccessTab(formView);
        //页签
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("show_certass");
        showParameter.setFormId("soeem_evalcontent");
        showParameter.setStatus(formView.getFormShowParameter().getStatus());
        showParameter.setCustomParam("contententryentityid", entryRowId);
        showParameter.setCustomParam("firstAccess", firstAccess);
        showParameter.setCustomParam("evalTaskId", formView.getModel().getValue("id"));
        formView.getPageCache().put(CUR_SHOW_PAGE_ID, showParameter.getPageId());
        formView.showForm(showParameter);
    }

    /**
     * Any status other than ADDNEW is forced to VIEW, so an existing task always opens read-only.
     * The caption carries the task name when a record with that id is found.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter showParameter = (BaseShowParameter) e.getFormShowParameter();
        if (showParameter.getStatus() != OperationStatus.ADDNEW) {
            showParameter.setStatus(OperationStatus.VIEW);//强制设置页面状态为查看
            DynamicObject dynamicObject = HRBaseServiceHelper.create(showParameter.getFormId()).queryOne("name", showParameter.getPkId());
            if (dynamicObject != null) {
                showParameter.setCaption(String.format(ResManager.loadKDString("测评任务-%s", "EvalTaskBaseEdit_5", "sihc-soeem-formplugin"), dynamicObject.getString("name")));
            }
        }
    }

    /**
     * Routes row clicks of all four card lists to entryRowClick and clicks on both delete icons to
     * click. The shared static GUIDE also gets this instance as its node-click listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //测评内容界面
        CardEntry cardEntryCertAss = this.getControl("cardentry_certass");
        cardEntryCertAss.addRowClickListener(this);
        this.addClickListeners("close_certass_select", "close_certass_notselect");
        this.addItemClickListeners("close_certass_select", "close_certass_notselect");
        //设置评价对象界面
        CardEntry cardEntrySetEvalObj = this.getControl("cardentry_setevalobj");
        cardEntrySetEvalObj.addRowClickListener(this);
        //设置评价人界面
        CardEntry cardEntrySetEvaltor = this.getControl("cardentry_setevaltor");
        cardEntrySetEvaltor.addRowClickListener(this);
        //预览/完成界面
        CardEntry cardEntryPreviewFinish = this.getControl("cardentry_previewfinish");
        cardEntryPreviewFinish.addRowClickListener(this);
        //配置指引节点点击事件
        GUIDE.registerNodeClickListener(this);
    }

    /**
     * Styles the guide nodes and activates the tab cached as current, which is base info when none
     * is cached. Then it hides modify unless tasksource is "1", marks view-mode data as unchanged,
     * and locks allow when responsemode is "2", matching the rule in propertyChanged.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        GUIDE.initGuideNodeStyle(this.getView(), this.getFocusGuideTab(), this.getView().getFormShowParameter().getStatus());
        GUIDE.activityTab(this.getView(), this.getFocusGuideTab());
        Object taskSource = this.getView().getModel().getValue("tasksource");
        if (!HRStringUtils.equals(taskSource.toString(), "1")) {
            this.getView().setVisible(false, "btn_modify");
        }
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().getModel().setDataChanged(false);
        }
        // 是否允许修改响应结果
        String responseMode = (String) getModel().getValue("responsemode");
        if ("2".equals(responseMode)) {
            getView().setEnable(Boolean.FALSE, new String[]{"allow"});
        }
    }

    /**
     * A delete icon refuses when only one card remains; otherwise it asks for confirmation, and
     * the deletion itself happens in confirmCallBack under deleteContentConfirm. Every click,
     * delete or not, is also offered to the guide. When the guide reports it handled a node click,
     * the tab key it returns becomes the cached current tab.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        if (button.getKey().equals("close_certass_select") || button.getKey().equals("close_certass_notselect")) {
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("cardentry_certass");
            if (dynamicObjects.size() <= 1) {
                this.getView().showTipNotification(ResManager.loadKDString("最少需要包含1套测评内容。", "EvalTaskBaseEdit_0", "sihc-soeem-formplugin"));
                return;
            }
            this.getView()
                    .showConfirm(ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", "EvalTaskBaseEdit_1", "sihc-soeem-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteContentConfirm", this));
        }
        Pair<Boolean, String> pair = GUIDE.invokeNodeClick(this.getView(), button.getKey());
        if (pair.getLeft()) {
            this.setNewFocusGuideTab(pair.getRight());
        }
    }

    /**
     * Handles four confirmation ids, each acting only on Yes. For the content check, it sets the
     * one-shot flag, runs the stored callback on the full data entity and re-invokes nextstep,
     * which then skips the check. For the mode switch, it sets its flag, deletes both anonymous
     * and real evaluators, clears the reference value and re-invokes nextstep. For finish, it sets
     * the finish flag and re-invokes finish.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (HRStringUtils.equals(callBackId, "deleteContentConfirm") && result == MessageBoxResult.Yes) {
            deleteContentEntryRow();
        }
        if (HRStringUtils.equals(callBackId, SCOREINDICATORSETSAVECHECKCONFRIM)
                && result == MessageBoxResult.Yes) {
            this.setCertAssNextStepFlag();
            if (HRStringUtils.isNotEmpty(this.getPageCache().get(CALLBACKFUN))) {
                KdBiFunction<DynamicObject, Map<String, Object>, Object> biFunction = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CALLBACKFUN));
                // Defaults to an empty map, so the callback always receives a non-null parameter
                // map even when none was cached.
                Map<String, Object> callBackFunParam = Maps.newHashMapWithExpectedSize(16);
                if (HRStringUtils.isNotEmpty(this.getPageCache().get(CALLBACKFUNPARAM))) {
                    callBackFunParam = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CALLBACKFUNPARAM));
                }
                biFunction.apply(this.getModel().getDataEntity(true), callBackFunParam);
            }
            this.getView().invokeOperation("nextstep");
        }
        if (HRStringUtils.equals(callBackId, "realorcryptonymChangeConfirm")
                && result == MessageBoxResult.Yes) {
            setRealOrCryptonConfirmYesFlag();
            // 删除匿名评价人
            AnonEvaluatorHelper.deleteAnonEvaluatorInfo(this.getView());
            // 删除实名评价人
            RealEvaluatorHelper.deleteRealEvaluatorInfo(this.getView());
            // Clearing the reference lets the next value recorded for realorcryptonym become the
            // new baseline.
            cleanRealOrCryptonOldValueToCache();
            this.getView().invokeOperation("nextstep");
        }
        if (HRStringUtils.equals(callBackId, "finishconfirm")
                && result == MessageBoxResult.Yes) {
            this.setConfirmFinishYesFlag();
            this.getView().invokeOperation("finish");
        }
    }

    /**
     * Finish confirmation is a one-shot flag. It is set on Yes, read by beforeDoOperation to let
     * finish through once, and reset there.
     */
    private void setConfirmFinishYesFlag() {
        this.getPageCache().put("finishConfirmYes", "1");
    }

    private void resetConfirmFinishYesFlag() {
        this.getPageCache().put("finishConfirmYes", null);
    }

    private boolean isConfirmFinish() {
        String finishConfirmYes = this.getPageCache().get("finishConfirmYes");
        return HRStringUtils.equals(finishConfirmYes, "1");
    }


    /**
     * Deletes the content card cached as selected, then picks the card to select next. The same
     * index is kept when rows remain after it; otherwise the new last row is chosen. For example,
     * with three cards, deleting index 2 leaves two and selects index 1. Deleting index 0 selects
     * the card that moved into index 0.
     */
    private void deleteContentEntryRow() {
        //测评内容需要刷新
        int deleteRowIndex = getCertAssessmentSelectRow();
        this.doDeleteContentEntryRow(getView(), new int[]{deleteRowIndex});
        //如果删除的是末尾行，则获取新末尾行（最后一条）
        int selectRow = deleteRowIndex;
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("cardentry_certass");
        if (deleteRowIndex >= dynamicObjects.size()) {
            dynamicObjects = this.getModel().getEntryEntity("cardentry_certass");
            selectRow = dynamicObjects.size() - 1;
        }

        this.putCertAssSelectRow(getView(), String.valueOf(selectRow));
        this.doSelectCardEntryCertAssessment(getView(), selectRow);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EvalTaskBaseEdit_4", "sihc-soeem-formplugin"));
    }

    /**
     * 删除选中的测评内容
     *
     * @param row 删除的内容行号
     */
    private void doDeleteContentEntryRow(IFormView formView, int[] row) {
        // The same indices are removed from the card list and the content entry, because the cards
        // mirror the content rows position by position.
        formView.getModel().deleteEntryRows("cardentry_certass", row);
        formView.getModel().deleteEntryRows("contententryentity", row);
    }

    /**
     * For the content cards, a click on the already selected row is ignored; a new row is cached
     * as selected and its content form embedded. For the other three card lists every click
     * re-embeds the child form without caching a selection.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        CardEntry cardEntry = (CardEntry) evt.getSource();
        if (cardEntry.getEntryKey().equals("cardentry_certass")
                && evt.getRow() != getCertAssessmentSelectRow()) {
            this.putCertAssSelectRow(getView(), String.valueOf(evt.getRow()));
            this.doSelectCardEntryCertAssessment(getView(), evt.getRow());
        }
        if (cardEntry.getEntryKey().equals("cardentry_setevalobj")) {
            this.doSelectCardEntrySetEvalObj(getView(), evt.getRow());
        }
        if (cardEntry.getEntryKey().equals("cardentry_setevaltor")) {
            this.doSelectCardEntrySetEvaltor(getView(), evt.getRow());
        }
        if (cardEntry.getEntryKey().equals("cardentry_previewfinish")) {
            this.doSelectCardEntryPreviewAndFinish(getView(), evt.getRow());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 设置评价指标的序列号
     *
     * @param entryEntity 指标列表
     */
    private void setIndicatorSeq(DynamicObjectCollection entryEntity) {
        // Writes a 0-based seq by current position; for example, three indicators get 0, 1 and 2
        // whatever their former seq.
        for (int index = 0; index < entryEntity.size(); index++) {
            entryEntity.get(index).set("seq", index);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        //上一步
        if (HRStringUtils.equals(operate.getOperateKey(), "prevstep")) {
            String focusGuideTab = this.getFocusGuideTab();
            if (!GUIDE.havePrevNodeByTabKey(focusGuideTab)) {
                args.setCancel(true);
            }
        }
        //下一步
        if (HRStringUtils.equals(operate.getOperateKey(), "nextstep")) {
            String focusGuideTab = this.getFocusGuideTab();
            if (!GUIDE.haveNextTabByTabKey(focusGuideTab)) {
                args.setCancel(true);
            }
            // Leaving the content step on a first pass: the content is validated (which may
            // cancel), fields are refreshed, and indicators, groups and options are renumbered.
            // The deleteGroupIdListCache key is also cleared. On the pass re-invoked after a
            // confirmation the flag is only reset, so none of this runs again.
            if (HRStringUtils.equals(focusGuideTab, "tab_certassessment")) {
                if (!certAssAlreadyDoNextStep()) {
                    saveValidateCertAssessment(args);
                    EvalTaskSetGroupHelper.refreshField(this.getView());
                    DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("contententryentity");
                    if (entryEntity != null && entryEntity.size() > 0) {
                        for (DynamicObject entry : entryEntity) {
                            DynamicObjectCollection indicatorSubEntry = entry.getDynamicObjectCollection("indicatorsubentry");
                            this.setIndicatorSeq(indicatorSubEntry);
                        }
                    }
                    SET_INDICATOR_GROUP_SEQ_SERVICE.setEvalTaskIndicatorGroupSeq(this.getView());
                    EVAL_SUBOPTSSEQSERVICE.refreshEvalContentOptsSeq(this.getView());
                    this.getPageCache().put("deleteGroupIdListCache", null);
                } else {
                    this.resetCertAssDoNextStepFlag();
                }
            }
            // Leaving base info: if evaluators exist and the mode differs from the reference
            // value, nextstep is cancelled and the user is warned that evaluator data will be
            // cleared. On the pass that follows a Yes to that warning, only the flag is cleared.
            if (HRStringUtils.equals(focusGuideTab, "tab_baseinfo")) {
                if (!isRealOrCryptonConfirm()) {
                    if (haveEvaltor() && isRealOrCryptonChange()) {
                        args.setCancel(true);
                        this.getView().showConfirm(
                                ResManager.loadKDString("切换后，“设置评价者”步骤下数据将会清空，需要重新进行设置评价者，确定继续？", "EvalTaskBaseEdit_6", "sihc-soeem-formplugin"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("realorcryptonymChangeConfirm", this));
                    }
                } else {
                    // 还原实名/匿名确认标记
                    cleanRealOrCryptonConfirmYesFlag();
                }
            }
            if (HRStringUtils.equals(focusGuideTab, "tab_setassessper")) {
                // 保存测评人员对象个数
                EvalTaskSetObHelper.setEvalObjNum(this.getView());
            }
            // Stores the real-name evaluator count, then lets SetAnonEvaluatorHelper store its own
            // count.
            if (HRStringUtils.equals(focusGuideTab, "tab_setevalper")) {
                setEvalEvaluatorNum(this.getView());
                SetAnonEvaluatorHelper.setEvalNum(this.getView());
            }
            // Passes the tab being left to the operation under the guidenode variable.
            operate.getOption().setVariableValue("guidenode", focusGuideTab);
            // After a failed tab switch in doNextStep, the model is reloaded from the stored task
            // before this nextstep continues.
            if (isNextStepFail()) {
                resetModelData();
            }
        }
        //完成
        if (HRStringUtils.equals(operate.getOperateKey(), "finish")) {
            // finish is always cancelled on its first pass and a confirm box is shown, worded by
            // start type. AUTO shows the start date as yyyy-MM-dd, or an empty string when there
            // is none. MANUAL says the task starts at once. Any other start type cancels without a
            // box. After Yes, confirmCallBack re-invokes finish, and the flag lets it through and
            // is reset.
            if (!this.isConfirmFinish()) {
                args.setCancel(true);
                String autoStart = String.valueOf(this.getModel().getValue("autostart"));
                EvalTaskStartTypeEnum startType = EvalTaskStartTypeEnum.getEnumByCode(autoStart);
                if (startType == EvalTaskStartTypeEnum.AUTO) {
                    Date date = this.getModel().getDataEntity(true).getDate("startdate");
                    String dateStr = "";
                    if (date != null) {
                        dateStr = HRDateTimeUtils.format(date, "yyyy-MM-dd");
                    }
                    this.getView()
                            .showConfirm(String.format(ResManager.loadKDString("当前为“定时任务启动”模式，任务将在%s启动，确定继续？", "EvalTaskBaseEdit_8", "sihc-soeem-formplugin"),
                                    dateStr), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("finishconfirm", this));

                }
                if (startType == EvalTaskStartTypeEnum.MANUAL) {
                    this.getView()
                            .showConfirm(ResManager.loadKDString("任务将立即启动，确定启动？", "EvalTaskBaseEdit_7", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener("finishconfirm", this));
                }
            } else {
                this.resetConfirmFinishYesFlag();
            }
        }

    }

    /**
     * Counts evaluators over all content rows. For each content it takes the distinct internal
     * evaluator ids across its real sub-entries, adds its outsider rows, and sums the results. For
     * example, sub-entries with evaluators {5,6} and {6,7} plus 2 outsiders give 3+2=5. A second
     * content with {5} and no outsiders adds 1, so evalnum is 6, and the same person in two
     * contents counts twice.
     */
    private void setEvalEvaluatorNum(IFormView view) {
        DynamicObjectCollection contententryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        int evalEvaluatornum = 0;
        for (DynamicObject content : contententryentity) {
            DynamicObjectCollection realsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
            Set<Long> innerEvaluatorSet = new HashSet<>();
            for (DynamicObject realsubDy : realsubentry) {
                DynamicObjectCollection innerEvaluatorCol = realsubDy.getDynamicObjectCollection("inevaluator");
                innerEvaluatorCol.forEach(innerEvaluator -> innerEvaluatorSet.add(innerEvaluator.getLong("fbasedataid.id")));
            }
            int outNum = content.getDynamicObjectCollection("realoutsidersubentry").size();
            evalEvaluatornum += innerEvaluatorSet.size() + outNum;
        }
        view.getModel().setValue("evalnum", evalEvaluatornum);
    }

    /**
     * One-shot flag set when the user agrees to switch mode; beforeDoOperation clears it on the
     * re-invoked nextstep.
     */
    private void setRealOrCryptonConfirmYesFlag() {
        getPageCache().put("realorcryptonymChangeConfirmYes", "1");
    }

    private boolean isRealOrCryptonConfirm() {
        String confirmYes = getPageCache().get("realorcryptonymChangeConfirmYes");
        return HRStringUtils.equals(confirmYes, "1");
    }

    private void cleanRealOrCryptonConfirmYesFlag() {
        getPageCache().put("realorcryptonymChangeConfirmYes", null);
    }

    /**
     * One-shot flag set when the user accepts the content-check confirmation. The re-invoked
     * nextstep reads it through certAssAlreadyDoNextStep to skip re-validation, then resets it.
     */
    private void setCertAssNextStepFlag() {
        getPageCache().put("certAssConfirmDoNextStep", "1");
    }

    private void resetCertAssDoNextStepFlag() {
        getPageCache().put("certAssConfirmDoNextStep", null);
    }

    private boolean certAssAlreadyDoNextStep() {
        String doNextStepFlag = getPageCache().get("certAssConfirmDoNextStep");
        return HRStringUtils.equals(doNextStepFlag, "1");
    }

    /**
     * Replaces the model's data with the task loaded by its id and clears the failure flag. With
     * no id, or id 0, nothing is reloaded and the flag stays set.
     */
    private void resetModelData() {
        Object value = getModel().getValue("id");
        if (value != null && Long.parseLong(value.toString()) != 0) {
            DynamicObject dynamicObject = HRBaseServiceHelper.create(getView().getEntityId()).loadSingle(value);
            getModel().createNewData(dynamicObject);
            removeNextStepFailFlag();
        }
    }

    /**
     * True if either anonymous or real evaluator info is present; only then does a mode switch
     * need confirmation.
     */
    private boolean haveEvaltor() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        return AnonEvaluatorHelper.hasAnonEvaluatorInfo(dataEntity) || RealEvaluatorHelper.hasRealEvaluatorInfo(dataEntity);
    }

    /**
     * Puts field tips on the embedded content page, found through CUR_SHOW_PAGE_ID, then runs the
     * content check. On failure nextstep is cancelled and the note type picks the presentation.
     * Type 0 shows the first message as a tip, or "error" when there are none. Type 1 shows every
     * message, one per line, under a failure title. Type 2 caches the callback and asks for
     * confirmation, and Yes re-runs nextstep. Other types cancel with no message.
     */
    private void saveValidateCertAssessment(BeforeDoOperationEventArgs args) {
        String curShowPageId = getView().getPageCache().get(CUR_SHOW_PAGE_ID);
        IFormView curShowPageView = getView().getView(curShowPageId);
        EvalTaskContCheckHelper.showContPageFieldTip(getView(), curShowPageView, "soeem_evalcontent");
        CheckValidateMsg checkValidateMsg = EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(getModel().getDataEntity(true));
        if (!checkValidateMsg.getPass()) {
            args.setCancel(true);
            StringJoiner msgJoiner = new StringJoiner("\r\n");
            List<String> msgList = checkValidateMsg.getMsgList();
            for (String msg : msgList) {
                msgJoiner.add(msg);
            }
            switch (checkValidateMsg.getNoteType()) {
                case 0:
                    getView().showTipNotification(CollectionUtils.isEmpty(msgList) ? "error" : msgList.get(0));
                    break;
                case 1:
                    String msgTitle = ResManager.loadKDString("下一步失败", "EvalTaskBaseEdit_12", "sihc-soeem-formplugin");
                    getView().showMessage(msgTitle, msgJoiner.toString(), MessageTypes.Default);
                    break;
                case 2:
                    this.getPageCache().put(CALLBACKFUN, null);
                    this.getPageCache().put(CALLBACKFUNPARAM, null);
                    // The function and its parameters are Base64-serialized because the page cache
                    // stores strings, and they are needed again only when confirmCallBack receives
                    // the answer.
                    if (Objects.nonNull(checkValidateMsg.getCallBackFun())) {
                        this.getPageCache().put(CALLBACKFUN,
                                SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFun()));
                        if (Objects.nonNull(checkValidateMsg.getCallBackFunParam())) {
                            this.getPageCache().put(CALLBACKFUNPARAM,
                                    SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFunParam()));
                        }
                    }
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(SCOREINDICATORSETSAVECHECKCONFRIM, this);
                    getView().showConfirm(msgJoiner.toString(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * For nextstep, whether or not it succeeded, a PENDING_START task in MANUAL start mode is
     * moved to ON_HOLD and the anonymous-evaluator field tip is refreshed. The remaining branches
     * run only for a successful result: step moves, new or copied content, save, and finish.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (HRStringUtils.equals(operateKey, "nextstep")) {
            String autoStart = String.valueOf(this.getModel().getValue("autostart"));
            String taskStatus = String.valueOf(this.getModel().getValue("evaltaskstatus"));
            EvalTaskStartTypeEnum startType = EvalTaskStartTypeEnum.getEnumByCode(autoStart);
            if (EvalTaskStatusEnum.PENDING_START.getCode().equals(taskStatus) && startType == EvalTaskStartTypeEnum.MANUAL) {
                getModel().setValue("evaltaskstatus", EvalTaskStatusEnum.ON_HOLD.getCode());
            }
            showFieldTip();
        }
        if (operationResult != null && operationResult.isSuccess()) {
            if (HRStringUtils.equals(operateKey, "prevstep")) {
                doPrevStep();
            }
            if (HRStringUtils.equals(operateKey, "nextstep")) {
                doNextStep();
            }
            if (HRStringUtils.equals(operateKey, "newcardentry")) {
                doCreateEvalContent();
            }
            if (HRStringUtils.equals(operateKey, "copycardentry")) {
                doCopyEvalContent();
            }
            // A successful save returns the form to view mode and reloads it.
            if (HRStringUtils.equals(operateKey, "save")) {
                getView().setStatus(OperationStatus.VIEW);
                getView().invokeOperation("refresh");
            }
            if (HRStringUtils.equals(operateKey, "finish")) {
                String autoStart = String.valueOf(this.getModel().getValue("autostart"));
                EvalTaskStartTypeEnum startType = EvalTaskStartTypeEnum.getEnumByCode(autoStart);
                // Auto start only returns to a refreshed view; the date was already shown to the
                // user in the finish confirmation.
                if (startType == EvalTaskStartTypeEnum.AUTO) {
                    getView().setStatus(OperationStatus.VIEW);
                    getView().invokeOperation("refresh");
                }
                // Manual start opens the tracking list for this task in a new main tab and sends
                // the BEGIN message for its id. It then closes the wizard; the id is read before
                // the close.
                if (startType == EvalTaskStartTypeEnum.MANUAL) {
                    long id = (Long) this.getView().getModel().getDataEntity().getPkValue();
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("soeem_evaltracklist");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setCustomParam("taskid", id);
                    parameter.setCustomParam("tasksource", getView().getModel().getValue("tasksource"));
                    getView().showForm(parameter);
                    EvalMsgSendDomainService evalMsgSendDomainService = (EvalMsgSendDomainService) SoeemServiceFactory.getService(EvalMsgSendDomainService.class);
                    evalMsgSendDomainService.send(Lists.newArrayList(id), EvalMsgOpEnum.BEGIN);
                    this.getView().close();
                }
            }

        }
    }

    /**
     * Finds the child view whose page id was last recorded; setAnonEvalPage does nothing when that
     * view is null.
     */
    private void showFieldTip() {
        String curShowPageId = getView().getPageCache().get(CUR_SHOW_PAGE_ID);
        IFormView curShowPageView = getView().getView(curShowPageId);
        setAnonEvalPage(getView(), curShowPageView);
    }

    /**
     * Acts only on the anonymous evaluator form. When evaluatornummax is 0, it shows a
     * required-value tip on that field, removed once the field changes. The child's pending
     * actions are sent through the parent view.
     */
    private void setAnonEvalPage(IFormView parentView, IFormView curShowPageView) {
        if (curShowPageView != null && curShowPageView.getFormShowParameter().getFormId().equals("soeem_setanonyevaluator")) {
            int evaluatorNumMax = curShowPageView.getModel().getDataEntity().getInt("evaluatornummax");
            if (evaluatorNumMax == 0) {
                FieldTip fieldTip = new FieldTip();
                fieldTip.setFieldKey("evaluatornummax");
                fieldTip.setTip(ResManager.loadKDString("值不能为空", "EvalTaskBaseEdit_13", "sihc-soeem-formplugin"));
                DeleteRule deleteRule = new DeleteRule();
                deleteRule.setAction("isChange");
                deleteRule.setFields(Collections.singletonList("evaluatornummax"));
                fieldTip.setDeleteRule(deleteRule);
                curShowPageView.showFieldTip(fieldTip);
                parentView.sendFormAction(curShowPageView);
            }
        }
    }

    /**
     * Copies the selected content card into a new row, within the 15-row limit, then rebuilds the
     * cards and selects and caches the new row.
     */
    private void doCopyEvalContent() {
        Pair<Boolean, String> result = validateContentEntrySize(getView());
        if (!result.getLeft()) {
            getView().showTipNotification(result.getRight());
            return;
        }
        int[] rows = copyContentRow(getView(), getCertAssessmentSelectRow());
        renderCardEntryCertAssessment(getView());
        doSelectCardEntryCertAssessment(getView(), rows[rows.length - 1]);
        putCertAssSelectRow(getView(), String.valueOf(rows[rows.length - 1]));
    }

    /**
     * Adds a default content row within the 15-row limit and syncs the task's anonymous evaluator
     * info into it. Then it rebuilds the cards and selects and caches the new row.
     */
    private void doCreateEvalContent() {
        Pair<Boolean, String> result = validateContentEntrySize(getView());
        if (!result.getLeft()) {
            getView().showTipNotification(result.getRight());
            return;
        }
        int[] rows = insertContentRow(getView(), 1);
        //增加测评内容同步匿名信息
        DynamicObject evalContentDO = (DynamicObject) this.getModel().getEntryEntity("contententryentity").get(rows[0]);
        SetAnonEvaluatorHelper.syncAnonEvaluatorInfoToContent(getView(), evalContentDO);
        renderCardEntryCertAssessment(getView());
        doSelectCardEntryCertAssessment(getView(), rows[rows.length - 1]);
        putCertAssSelectRow(getView(), String.valueOf(rows[rows.length - 1]));
    }

    /**
     * Moves the focus to the next tab, activates it and restyles the old and new nodes; leaving
     * the content step also resets the cached card selection to 0. If any of this throws, the
     * error is logged and the old focus is restored. The failure flag is set so the next nextstep
     * reloads saved data, and a generic business error is raised.
     */
    private void doNextStep() {
        String oldFocusKey = this.getFocusGuideTab();
        String newFocusTab = GUIDE.getNextTabByTabKey(this.getFocusGuideTab());
        try {
            this.setNewFocusGuideTab(newFocusTab);
            GUIDE.activityTab(this.getView(), newFocusTab);
            GUIDE.setGuideNodeStyle(this.getView(), oldFocusKey, newFocusTab, this.getView().getFormShowParameter().getStatus());
            if (HRStringUtils.equals(oldFocusKey, "tab_certassessment")) {
                this.putCertAssSelectRow(getView(), String.valueOf(0));
            }
        } catch (Exception exception) {
            LOG.error("EvalTaskBaseEdit.doNextStep error: ", exception);
            this.setNewFocusGuideTab(oldFocusKey);
            this.setNextStepFailFlag();
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员。", "EvalTaskBaseEdit_14", "sihc-soeem-formplugin"));
        }
    }

    private void setNextStepFailFlag() {
        getPageCache().put("nextStepFail", "1");
    }

    private void removeNextStepFailFlag() {
        getPageCache().put("nextStepFail", null);
    }

    private boolean isNextStepFail() {
        String nextStepFail = getPageCache().get("nextStepFail");
        return HRStringUtils.equals(nextStepFail, "1");
    }

    /**
     * Same tab move as doNextStep but backwards and without failure handling; it also writes "A"
     * into the status field.
     */
    private void doPrevStep() {
        String oldFocusTab = this.getFocusGuideTab();
        String newFocusTab = GUIDE.getPrevNodeByTabKey(this.getFocusGuideTab());
        this.setNewFocusGuideTab(newFocusTab);
        GUIDE.activityTab(this.getView(), newFocusTab);
        GUIDE.setGuideNodeStyle(this.getView(), oldFocusTab, newFocusTab, this.getView().getFormShowParameter().getStatus());
        getModel().setValue("status","A");
    }

    /**
     * Adding is allowed while fewer than 15 rows exist: at 14 a new row is accepted, and at 15 the
     * message with 15 filled in is returned.
     */
    private Pair<Boolean, String> validateContentEntrySize(IFormView formView) {
        DynamicObjectCollection contentEntry = formView.getModel().getEntryEntity("contententryentity");
        int maxSize = 15;
        if (contentEntry.size() >= maxSize) {
            return Pair.of(Boolean.FALSE,
                    String.format(ResManager.loadKDString("最多支持%s套测评内容。", "EvalTaskBaseEdit_3", "sihc-soeem-formplugin"), maxSize));
        }
        return Pair.of(Boolean.TRUE, "");
    }

    private String getContentDefaultName() {
        return ResManager.loadKDString("测评内容", "EvalTaskBaseEdit_2", "sihc-soeem-formplugin");
    }

    /**
     * 生成测评内容对应编码
     *
     * @return 编码
     */
    private String getContentDefaultNumber(DynamicObjectCollection contentEntry) {
        // Derives the next code from the last row, not the highest one. "CPNR07" splits into ["",
        // "07"], 7 becomes 8, giving "CPNR08"; "CPNR12" gives "CPNR13". Indices below 10 get a
        // leading 0. A code without the prefix splits into one part and counts as 01, giving
        // "CPNR02". An empty list gives "CPNR01".
        String prefix = "CPNR";
        if (CollectionUtils.isEmpty(contentEntry)) {
            return prefix + "01";
        }
        DynamicObject dynamicObject = (DynamicObject) contentEntry.get(contentEntry.size() - 1);
        String contentCode = dynamicObject.getString("contentcode");
        String[] split = contentCode.split(prefix);
        String seq = split.length < 2 ? "01" : split[1];
        int index = Integer.parseInt(seq);
        if (++index < 10) {
            return prefix + 0 + index;
        }
        return prefix + index;
    }

    /**
     * 复制测评内容行
     *
     * @param formView 当前视图
     * @param row      复制源行
     * @return 复制后的行（新增行）
     */
    private int[] copyContentRow(IFormView formView, int row) {
        // Copies the content row at row into a new row with a fresh id, the next code and the
        // default name, then copies its sub-entries. Areas and groups get new ids, recorded in
        // old-to-new maps. Indicators point at the new area and group ids, and options point at
        // the new indicator ids. For example, area 100 copied as 501 makes an indicator with area
        // 100 point to 501. An id missing from a map yields null.
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
        TableValueSetter contentTVS = new TableValueSetter();
        DynamicObjectCollection contentEntry = formView.getModel().getEntryEntity("contententryentity");
        DynamicObject copyFromDO = contentEntry.get(row);
        contentTVS.addField("id", ID.genLongId())
                .addField("contentcode", getContentDefaultNumber(contentEntry))
                .addField("contentname", getContentDefaultName())
                .addField("evaledobjtype", copyFromDO.get("evaledobjtype"))
                .addField("evaltemp", copyFromDO.getLong("evaltemp.id"))
                .addField("anonmode", copyFromDO.getString("anonmode"))
                .addField("accountletter", copyFromDO.getString("accountletter"))
                .addField("accountnumdigit", copyFromDO.getInt("accountnumdigit"))
                .addField("pwdletter", copyFromDO.getString("pwdletter"))
                .addField("pwdspecialsymbol", copyFromDO.getString("pwdspecialsymbol"))
                .addField("pwdnumdigit", copyFromDO.getInt("pwdnumdigit"))
                .addField("indicatorevaltype", copyFromDO.get("indicatorevaltype"))
                .addField("score", copyFromDO.get("score"))
                .addField("scoreaccuracy", copyFromDO.get("scoreaccuracy"))
                .addField("carrytype", copyFromDO.get("carrytype"))
                .addField("calcmethod", copyFromDO.get("calcmethod"))
                .addField("needtotal", copyFromDO.get("needtotal"))
                .addField("specificevaluator", copyFromDO.getString("specificevaluator"))
                .addField("evalmainbody", copyFromDO.getString("evalmainbody"))
                .addField("nologinsetting", copyFromDO.getString("nologinsetting"));
        int[] rows = model.batchCreateNewEntryRow("contententryentity", contentTVS);
        // 复制分录
        int rowIndex = rows.length > 0 ? rows[0] : 0;
        // The entry is re-read from the model after creation so that it includes the new row.
        contentEntry = this.getModel().getEntryEntity("contententryentity");
        DynamicObject contentDO = contentEntry.get(rowIndex);
        // 复制评价区域
        DynamicObjectCollection areaSubEntry = contentDO.getDynamicObjectCollection("areasubentry");
        // Cleared before filling so the new row holds only the copied entries.
        areaSubEntry.clear();
        DynamicObjectCollection copyFromAreaEntry = copyFromDO.getDynamicObjectCollection("areasubentry");
        Map<Long, Long> areaOldNewIdMap = Maps.newHashMapWithExpectedSize(copyFromAreaEntry.size());
        for (DynamicObject copyFromAreaDO : copyFromAreaEntry) {
            DynamicObject areaDO = areaSubEntry.addNew();
            long id = ID.genLongId();
            areaOldNewIdMap.put(copyFromAreaDO.getLong("id"), id);
            areaDO.set("id", id);
            areaDO.set("areaname", copyFromAreaDO.get("areaname"));
            areaDO.set("acode", copyFromAreaDO.get("acode"));
        }
        // 复制分组
        DynamicObjectCollection groupSubEntry = contentDO.getDynamicObjectCollection("groupsubentry");
        groupSubEntry.clear();
        DynamicObjectCollection copyFromGroupEntry = copyFromDO.getDynamicObjectCollection("groupsubentry");
        Map<Long, Long> groupOldNewIdMap = Maps.newHashMapWithExpectedSize(copyFromGroupEntry.size());
        for (DynamicObject copyFromGroupDO : copyFromGroupEntry) {
            DynamicObject groupDO = groupSubEntry.addNew();
            long id = ID.genLongId();
            groupOldNewIdMap.put(copyFromGroupDO.getLong("id"), id);
            groupDO.set("id", id);
            groupDO.set("groupareacode", copyFromGroupDO.get("groupareacode"));
            groupDO.set("groupareaseq", copyFromGroupDO.get("groupareaseq"));
            groupDO.set("groupname", copyFromGroupDO.get("groupname"));
            groupDO.set("groupdescription", copyFromGroupDO.get("groupdescription"));

        }
        // 复制指标
        DynamicObjectCollection indicatorSubEntry = contentDO.getDynamicObjectCollection("indicatorsubentry");
        indicatorSubEntry.clear();
        DynamicObjectCollection copyFromIndicatorEntry = copyFromDO.getDynamicObjectCollection("indicatorsubentry");
        Map<Long, Long> indicatorOldNewIdMap = Maps.newHashMapWithExpectedSize(copyFromIndicatorEntry.size());
        for (DynamicObject copyFromIndicatorDO : copyFromIndicatorEntry) {
            DynamicObject indicatorDO = indicatorSubEntry.addNew();
            long id = ID.genLongId();
            indicatorOldNewIdMap.put(copyFromIndicatorDO.getLong("id"), id);
            indicatorDO.set("id", id);
            // The area and group maps must be complete before indicators are copied, so areas and
            // groups are copied first.
            indicatorDO.set("area", areaOldNewIdMap.get(copyFromIndicatorDO.getLong("area")));
            indicatorDO.set("areacode", copyFromIndicatorDO.get("areacode"));
            indicatorDO.set("group", groupOldNewIdMap.get(copyFromIndicatorDO.getLong("group")));
            indicatorDO.set("istemporary", copyFromIndicatorDO.get("istemporary"));
            indicatorDO.set("indicatorbase", copyFromIndicatorDO.get("indicatorbase"));
            indicatorDO.set("indicatortype", copyFromIndicatorDO.get("indicatortype"));
            indicatorDO.set("indicatorname", copyFromIndicatorDO.get("indicatorname"));
            indicatorDO.set("indicatordescription", copyFromIndicatorDO.get("indicatordescription"));
            indicatorDO.set("weight", copyFromIndicatorDO.get("weight"));
            indicatorDO.set("maximum", copyFromIndicatorDO.get("maximum"));
            indicatorDO.set("minimum", copyFromIndicatorDO.get("minimum"));
            indicatorDO.set("defaultmum", copyFromIndicatorDO.get("defaultmum"));
            indicatorDO.set("isrequired", copyFromIndicatorDO.get("isrequired"));
            indicatorDO.set("needresscorebelow", copyFromIndicatorDO.get("needresscorebelow"));
            indicatorDO.set("needresscorehigh", copyFromIndicatorDO.get("needresscorehigh"));
            indicatorDO.set("isresrequired", copyFromIndicatorDO.get("isresrequired"));
            indicatorDO.set("eval", copyFromIndicatorDO.get("eval"));
            indicatorDO.set("pclayout", copyFromIndicatorDO.get("pclayout"));
            indicatorDO.set("moblayout", copyFromIndicatorDO.get("moblayout"));
            indicatorDO.set("indicatorclassify", copyFromIndicatorDO.get("indicatorclassify"));
        }
        // 复制选项
        DynamicObjectCollection optEntryEntry = contentDO.getDynamicObjectCollection("optsubentry");
        optEntryEntry.clear();
        DynamicObjectCollection copyFromOptEntry = copyFromDO.getDynamicObjectCollection("optsubentry");
        for (DynamicObject copyFromOptDO : copyFromOptEntry) {
            DynamicObject optDO = optEntryEntry.addNew();
            long id = ID.genLongId();
            optDO.set("id", id);
            // Option links go through the indicator map, so indicators must be copied before
            // options.
            optDO.set("indicator", indicatorOldNewIdMap.get(copyFromOptDO.getLong("indicator")));
            optDO.set("istemporaryopt", copyFromOptDO.get("istemporaryopt"));
            optDO.set("indoptentryentityid", copyFromOptDO.get("indoptentryentityid"));
            optDO.set("groupoptentryentityid", copyFromOptDO.get("groupoptentryentityid"));
            optDO.set("optname", copyFromOptDO.get("optname"));
            optDO.set("isrequiredopt", copyFromOptDO.get("isrequiredopt"));
            optDO.set("isneedresopt", copyFromOptDO.get("isneedresopt"));
            optDO.set("isresrequiredopt", copyFromOptDO.get("isresrequiredopt"));
            optDO.set("isscoredisplayopt", copyFromOptDO.get("isscoredisplayopt"));
            optDO.set("optscore", copyFromOptDO.get("optscore"));
            optDO.set("optindicatortype", copyFromOptDO.get("optindicatortype"));

        }
        //增加测评内容同步匿名信息
        SetAnonEvaluatorHelper.syncAnonEvaluatorInfoToContent(getView(), contentDO);
        return rows;
    }

    /**
     * Index of the selected content card, 0 when nothing is cached; it assumes the cached text is
     * a number.
     */
    private int getCertAssessmentSelectRow() {
        String clickCertAssRow = getPageCache().get("clickCertAssRow");
        if (HRStringUtils.isEmpty(clickCertAssRow)) {
            return 0;
        }
        return Integer.parseInt(clickCertAssRow);
    }

    private void putCertAssSelectRow(IFormView formView, String rowIndex) {
        IPageCache pageCache = formView.getPageCache();
        pageCache.put("clickCertAssRow", rowIndex);
    }

    /**
     * Current step's tab key; getFocusGuideTab falls back to tab_baseinfo when none is cached.
     */
    private void setNewFocusGuideTab(String newTabKey) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put("currguidetab", newTabKey);
    }

    private String getFocusGuideTab() {
        return getFocusGuideTab(this.getView());
    }

    private String getFocusGuideTab(IFormView formView) {
        IPageCache pageCache = formView.getPageCache();
        String tab = pageCache.get("currguidetab");
        if (HRStringUtils.isEmpty(tab)) {
            return "tab_baseinfo";
        }
        return tab;
    }
}
