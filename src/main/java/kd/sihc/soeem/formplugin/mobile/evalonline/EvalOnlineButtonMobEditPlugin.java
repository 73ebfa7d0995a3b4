/*
 * Drives the buttons of a mobile online-evaluation form: it checks save, submit, submit-all and
 * waiver operations before they run, shows confirm dialogs after they succeed, and does the real
 * submit work when the user answers those dialogs. beforeDoOperation validates and cancels failing
 * operations through their event args. afterDoOperation opens confirm dialogs with a callback id,
 * and confirmCallBack routes on that id, revalidates and persists. State is shared through the
 * view's page cache (current object id, tab page ids, current indicator id, evaluator kind) and
 * through the evaluation-view cache service, which holds cached answers, object and content
 * statuses, and per-content must-fill results. Responsemode "1" works per evaluation object on tab
 * pages; other values work per indicator.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.EvalSubTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobEditFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 评估按钮插件
 */
public class EvalOnlineButtonMobEditPlugin extends AbstractMobBillPlugIn implements EvalPreviewConstants {
    /**
     * Resolves indicator names inside a content and runs the per-object must-fill check whose
     * result feeds the "incomplete" messages built below.
     */
    private final EvalOnlineValidServiceImpl evalOnlineValidService = new EvalOnlineValidServiceImpl();
    private final EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();
    private final EvalOnlineMobFormService evalOnlineMobFormService = new EvalOnlineMobFormService();
    private final EvalOnlineButtonFormService evalOnlineButtonFormService = new EvalOnlineButtonFormService();
    private final EvalSubTaskDomainServiceImpl evalSubTaskDomainServiceImpl = new EvalSubTaskDomainServiceImpl();
    /**
     * Instance-held task service used for the no-login setting lookup, the submit path taken for
     * evaluator kinds "1" and "4", and the refresh of task results after a full submit.
     */
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    private final EvalOnlineMobEditFormService evalOnlineMobEditFormService = new EvalOnlineMobEditFormService();
    //评估视图缓存服务
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    /**
     * Helper bound to the "bes_evalsubtask" entity; used only to batch-save the sub-task objects
     * gathered during a full submit when the evaluator kind is neither "1" nor "4".
     */
    private static final HRBaseServiceHelper BES_EVALSUBTASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");
    /**
     * Shared logger; most branches log elapsed milliseconds so slow validation or submit steps can
     * be found in the logs.
     */
    private static final Log LOGGER = LogFactory.getLog(EvalOnlineButtonMobEditPlugin.class);

    //ORM实体DTO获取服务
    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_GET_DTO_SERVICE = new EvalOnlineViewDateModelService();


    /**
     * Registers this plugin as click listener of btn_submit; without it beforeClick would never
     * see that button.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        final Button submitbutton = this.getControl("btn_submit");
        // The listener lets beforeClick record the current object's answers before the submit
        // operation's own validation reads them.
        submitbutton.addClickListener(this);
    }

    /**
     * Runs before every form operation and picks a validator by operation key; a failing validator
     * cancels the operation through args, so afterDoOperation then sees a failed result.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Score recalculation needs no validation, so it returns before any content or task
        // lookup; its work is done in afterDoOperation.
        if (HRStringUtils.equals(operateKey, "caltolscore")) {
            return;
        }
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        // The concombo field holds the selected content id as text; an empty value makes
        // Long.parseLong throw NumberFormatException, so a content must be selected before any
        // non-score operation.
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        //获取评估内容信息，根据ID
        DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentById(this.getView(), evalContentId);
        //获取评估任务的信息，根据ID
        DynamicObject evalTask = this.getView().getModel().getDataEntity().getDynamicObject("evaltask");
        DynamicObject evalTaskWithAllContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithAllContent(this.getView());
        //响应方式
        String responseMode = evalTask.getString("responsemode");
        // Single submit only checks the current object or page; persisting waits for the confirm
        // dialog opened in afterDoOperation.
        if (HRStringUtils.equals(operateKey, "dosubmit")) {
            long start = System.currentTimeMillis();
            this.doSubmitValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonMobEditPlugin.doSubmitValid end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (HRStringUtils.equals(operateKey, "dosubmitall")) {
            long start = System.currentTimeMillis();
            String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTaskId, evalContentId);
            // With setting "1" or "3" the object-add check runs as a second step, and only after
            // the full must-fill check passed; for any other value only the must-fill check runs.
            if (HRStringUtils.equals(noLoginSettingParam, "1") || HRStringUtils.equals(noLoginSettingParam, "3")) {
                // doSubmitAllValid cancels args itself when it fails, so no cancel is needed here.
                if (this.doSubmitAllValid(evalTask, content, args)) {
                    evalOnlineButtonFormService.doObjAddValid(this.getView(), evalTaskWithAllContent, this);
                }
            } else {
                this.doSubmitAllValid(evalTask, content, args);
            }
            LOGGER.info("EvalOnlineButtonMobEditPlugin.doSubmitAllValid end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (HRStringUtils.equals(operateKey, "dowaiver") || HRStringUtils.equals(operateKey, "muldosubmit")) {
            long start = System.currentTimeMillis();
            this.doWaiverValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonMobEditPlugin. doWaiverValid end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (HRStringUtils.equals(operateKey, "dosave")) {
            long start = System.currentTimeMillis();
            this.saveOperationValid(args, evalTask, content);
            LOGGER.info("EvalOnlineButtonMobEditPlugin.saveOperationValid end. time is: {} ms.", System.currentTimeMillis() - start);
        }
    }


    /**
     * Runs after every operation; only successful submit, score-calculation and next-content
     * operations get extra handling here, and the shared afterDoOp always runs last.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //获取操作标识
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentById(this.getView(), evalContentId);
        //获取评估任务的信息，根据ID
        DynamicObject evalTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithContent(this.getView(), evalContentId);
        //响应方式
        String responseMode = evalTask.getString("responsemode");
        //评价对象类型
        String evalObjType = content.getString("evaledobjtype");
        // A successful submit operation only opens a confirm dialog; the real submit happens in
        // confirmCallBack under the callback id chosen here.
        if ("dosubmit".equals(operateKey) && operationResult.isSuccess()) {
            Map<Long, String> subTaskStatusMap = evalOnlineMobFormService.getSubTaskStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType);
            List<Long> objIdList = getPageDyIdList();
            // Returns a list of page indexes for the objects on this content; confirmCallBack
            // later uses the same values as indexes into the cached tab page ids.
            List<Integer> bStatusList = evalOnlineButtonFormService.getEvalPageList(subTaskStatusMap, objIdList);
            // With exactly one page left the choice depends on how many contents are unfinished: 0
            // or 1 confirms a plain "dosubmit", any other count, e.g. 3, confirms
            // "donextconandsubmit" so the next content opens after submit.
            if (bStatusList.size() == 1) {
                int noFinishContentCount = evalOnlineButtonFormService.getNoFinishContentCount(this.getView());
                if (noFinishContentCount == 0 || noFinishContentCount == 1) {
                    String submitTipInfo = ResManager.loadKDString("提交后将不再允许修改，确定提交？", "EvalOnlineButtonMobEditPlugin_0",
                            "sihc-soeem-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmit", this);
                    this.getView().showConfirm(submitTipInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                } else {
                    String submitTipInfo = ResManager.loadKDString("提交后将不再允许修改，将进入下一套内容，确定提交？", "EvalOnlineButtonMobEditPlugin_12",
                            "sihc-soeem-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("donextconandsubmit", this);
                    this.getView().showConfirm(submitTipInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
            } else {
                // With several pages the "dosubmitsucess" callback submits this object and then
                // moves to another pending tab.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmitsucess", this);
                this.getView().showConfirm(ResManager.loadKDString("提交后不再允许修改，将进入下一个评价，确定提交？", "EvalOnlineButtonMobEditPlugin_8",
                        "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }
        // Score recalculation applies only when indicatorevaltype is not "10" and the task
        // responds per object ("1"); otherwise only the log lines and afterDoOp run.
        if ("caltolscore".equals(operateKey) && operationResult.isSuccess()) {
            LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore start");
            //指标评价类型
            String indicatorEvalType = content.getString("indicatorevaltype");
            if (!HRStringUtils.equals("10", indicatorEvalType) && HRStringUtils.equals("1", responseMode)) {
                LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 1");
                Long objId = getObjId();
                // The page cache keeps an entry under the object id as a string; when it is empty
                // the page's data is saved first so the total is calculated from stored answers.
                String evalObjMapStr = this.getView().getPageCache().get(String.valueOf(objId));
                if (StringUtils.isEmpty(evalObjMapStr)) {
                    LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 2");
                    String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
                    String curPageIdStr = this.getView().getPageCache().get(curTabPageId);
                    // 缓存数据或者保存数据
                    evalOnlineMobFormService.saveData(getView(), loginParam, objId, evalContentId);
                    LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore.cacheDataOrSave");
                }
                LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 3");
                // A null score leaves the labels untouched.
                BigDecimal score = evalOnlineButtonFormService.deFocusCalcTotalScore(this.getView(), objId, evalTask, content);
                LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 4");
                if (Objects.nonNull(score)) {
                    LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore  score is not null start");
                    String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
                    String curPageIdStr = this.getView().getPageCache().get(curTabPageId);
                    // The page cache entry under the current tab page id holds a JSON list of
                    // sub-view page ids; its first id is the view that shows the total, so an
                    // empty list would throw IndexOutOfBoundsException.
                    List<String> pageIdAll = (List<String>) SerializationUtils.fromJsonString(curPageIdStr, List.class);
                    String s = pageIdAll.get(0);
                    // Evaluated-object type "10" shows the total in the "perscore" label, any
                    // other type in "orgscore"; the text is the score followed by the localized
                    // points suffix.
                    if (HRStringUtils.equals(evalObjType, "10")) {
                        LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 5");
                        Label totalLab = this.getView().getView(s).getControl("perscore");
                        totalLab.setText(score + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0",
                                "sihc-soeem-formplugin", new Object[0]));
                    } else {
                        LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 6");
                        Label totalLab = this.getView().getView(s).getControl("orgscore");
                        totalLab.setText(score + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0",
                                "sihc-soeem-formplugin", new Object[0]));
                    }
                    // The label belongs to another view, so its changes are sent to the client
                    // explicitly.
                    this.getView().sendFormAction(this.getView().getView(s));
                    LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore  score is not null end");
                }
            }
            LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore end");
        } else if (HRStringUtils.equals(operateKey, "nextcon") && operationResult.isSuccess()) {
            evalOnlineButtonFormService.doNextContentOp(this.getView(), evalContentId);
        }
        // Runs for every operation key and also for failed results, after the branch-specific
        // handling above.
        evalOnlineButtonFormService.afterDoOp(this.getView(), operateKey, operationResult, this);
    }

    /**
     * For btn_submit in per-object mode ("1") the answers on the current page are recorded into
     * the model before the submit operation starts; in per-indicator mode nothing is recorded
     * here.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control operate = (Control) evt.getSource();
        String clickKey = operate.getKey();
        if (HRStringUtils.equals(clickKey, "btn_submit")) {
            Long evalContentId = Long.parseLong(this.getModel().getDataEntity().getString("concombo"));
            DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(this.getView(), evalContentId);
            DynamicObject evalTask = this.getModel().getDataEntity().getDynamicObject("evaltask");
            String responseMode = evalTask.getString("responsemode");
            if ("1".equals(responseMode)) {
                // getObjId yields 0 when no current object id is cached.
                long evnLonObjId = getObjId();
                PaperPageHelper.recordResultByEvalObjForButton(evnLonObjId, content, this.getView());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String fieldName = evt.getProperty().getName();
        if ("concombo".equals(fieldName)) {
        }
    }


    /**
     * 放弃标签页
     */
    private void doWaiver(DynamicObject evalTask, DynamicObject content) {
        // Waiver is delegated to the button form service with the current object id and a null
        // fourth argument; afterwards the waiver button is hidden so it cannot be pressed twice.
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        String evalObjType = content.getString("evaledobjtype");
        Long objId = getObjId();
        evalOnlineButtonFormService.doWaiver(getView(), evalTask, content, null, objId, evalObjType, loginParam);
        this.getView().setVisible(false, "btn_annowaiver");
    }


    /**
     * 提交校验
     *
     * @description: 提交校验
     */
    private boolean doSubmitValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        // Two-stage check: the must-fill check runs only when the common check passes, and the
        // result is true only when both pass.
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        //获取数据所属对象Id
        long objId = getObjId();
        // The final false marks a single-object check; doSubmitAllValid passes true for the same
        // service call.
        Boolean validPass = evalOnlineButtonFormService.evalOnlineSubComValid(getView(), loginParam, objId,
                evalTask, content, this, args, false);
        if (validPass) {
            // The trailing "1" is passed as given to the service's must-fill check; its cancel of
            // args happens inside the service.
            return evalOnlineButtonFormService.doSubmitMustFillValid(getView(), objId, evalTask, content, args, "1");
        }
        return false;

    }


    /**
     * Validates a full submit over every content of the task: the common check, a fresh must-fill
     * check of the current content, then the cached must-fill results of the other contents. On
     * any message it shows a "submit failed" dialog with all messages, cancels args when given and
     * returns false.
     */
    private boolean doSubmitAllValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long objId = getObjId();
        Boolean validPass = evalOnlineButtonFormService.evalOnlineSubComValid(getView(), loginParam, objId, evalTask,
                content, this, args, true);
        if (validPass) {
            // The boolean result is not used here; its outcome reaches this method through the
            // cache entry it writes for the current content.
            this.doSubmitAllMustFillValid(evalTask, content, args);
            //汇总所有评估内容的必填校验结果
            Map<Long, String> mustFillByCache = EVAL_VIEW_CACHE_SERVICE.getMustFillByCache(this.getView());
            List<String> mustFillList = new ArrayList<>(mustFillByCache.size());
            List<DynamicObject> evalContentList = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalAllContentByTask(this.getView());
            DynamicObject evalTaskWithAllContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithAllContent(this.getView());
            List<DynamicObject> contentByTask = evalOnlineMobFormService.getEvalContentByTask(this.getView(), evalTaskWithAllContent, loginParam);
            for (int num = 0; num < evalContentList.size(); num++) {
                Long evalContentId = evalContentList.get(num).getLong("id");
                // A content without a cached result is checked again from cached answers, but only
                // if it is in the login-filtered content list; a content missing from that list
                // adds nothing.
                if (HRStringUtils.isEmpty(mustFillByCache.get(evalContentId))) {
                    //缓存中无校验结果时按内容重新校验
                    String[] contentMustFill = {""};
                    contentByTask.stream().filter(dy -> dy.getLong("id") == evalContentId.longValue()).findFirst()
                            .ifPresent(curContent -> contentMustFill[0] = this.doSubmitAllMustFillValidByContent(evalTask, curContent));
                    if (HRStringUtils.isNotEmpty(contentMustFill[0])) {
                        mustFillList.add(contentMustFill[0]);
                    }
                } else if (!HRStringUtils.equals(mustFillByCache.get(evalContentId), "SUCCESS")) {
                    mustFillList.add(mustFillByCache.get(evalContentId));
                }
            }
            // Messages are joined with CRLF; two failing contents give a two-block text, and no
            // failures give an empty string, which passes.
            String mustFill = String.join("\r\n", mustFillList);
            if (HRStringUtils.isNotEmpty(mustFill)) {
                String msgTitle = ResManager.loadKDString("提交失败", "EvalOnlineButtonMobEditPlugin_5",
                        "sihc-soeem-formplugin", new Object[0]);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("errorshow", this);
                this.getView().showConfirm(msgTitle, mustFill, MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBacks);
                // args is null when called from confirmCallBack; the dialog is still shown but
                // there is no operation to cancel.
                if (args != null) {
                    args.setCancel(Boolean.TRUE);
                }
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Must-fill check of the current content: it first writes the page's answers into the model
     * and saves them, then checks every object or indicator on the page and stores either
     * "SUCCESS" or an incomplete message in the view cache. The true or false result matches that
     * cached value.
     */
    private boolean doSubmitAllMustFillValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        DynamicObject currentContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(this.getView(), content.getLong("id"));
        String responseMode = evalTask.getString("responsemode");
        List<Long> dyIdList = getPageDyIdList();
        // Each content row of the data entity gets its result indicator info prepared before
        // answers are recorded into it.
        DynamicObjectCollection evalContentDy = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        for (DynamicObject entry : evalContentDy) {
            PaperPageHelper.initResultIndicatorInfo(entry, this.getView());
        }
        // Per-object mode records by the object id in "cache_evalobjid", per-indicator mode by
        // "cache_many_indicatorid"; a missing cache value makes Long.valueOf throw
        // NumberFormatException.
        if (HRStringUtils.equals("1", responseMode)) {
            Long objId = Long.valueOf(this.getView().getPageCache().get("cache_evalobjid"));
            PaperPageHelper.recordResultByEvalObjForButton(objId, currentContent, this.getView());
        } else {
            Long indicatorId = Long.valueOf(this.getView().getPageCache().get("cache_many_indicatorid"));
            PaperPageHelper.recordResultByIndicatorForButton(indicatorId, currentContent, this.getView());
        }
        // Saving uses the content's "contentId" field, not its row id, so the check below reads
        // the answers just entered.
        evalOnlineMobFormService.saveData(this.getView(), loginParam, getObjId(), Long.valueOf(currentContent.getLong("contentId")));
        // Result DTOs keyed by page ids: object ids in mode "1", indicator ids otherwise.
        Map<Long, List<ResultObjectDTO>> resultMap = evalOnlineButtonFormService.doSubmitAllValid(this.getView(), responseMode,
                dyIdList, loginParam, content);
        // In per-object mode the indicator order is taken from the cached results of the current
        // object, so that object must have a cached entry.
        List<Long> indIdList = dyIdList;
        if (HRStringUtils.equals("1", responseMode)) {
            Long objId = getObjId();
            Map<Long, List<ResultObjectDTO>> cacheResultObjectDTOMap = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMap(this.getView(), Long.valueOf(content.getLong("id")), objId);
            indIdList = cacheResultObjectDTOMap.get(objId).stream().map(ResultObjectDTO::getIndicatorId).collect(Collectors.toList());
        }
        // Indicator name to 1-based position; e.g. the third indicator "Attitude" maps to 3. Equal
        // names keep the last position.
        Map<String, Integer> indicatorNameIndexMap = new HashMap<>(16);
        //获取指标名称
        for (int indIndex = 0; indIndex < indIdList.size(); indIndex++) {
            Long indId = indIdList.get(indIndex);
            String indicatorName = evalOnlineValidService.getIndicatorNameByContent(indId, content);
            indicatorNameIndexMap.put(indicatorName, indIndex + 1);
        }
        // Objects already waived or evaluated are removed, so their answers are not reported as
        // incomplete.
        if (HRStringUtils.equals("1", responseMode)) {
            for (Long objId : dyIdList) {
                String objStatus = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), content.getLong("id"), objId);
                if (EvalOnlineStatusEnum.WAIVER.getCode().equals(objStatus) || EvalOnlineStatusEnum.EVALED.getCode().equals(objStatus)) {
                    resultMap.remove(objId);
                }
            }
        }

        //校验该对象所有指标是否都完整必填
        Map<String, List<String>> stringListMap = evalOnlineValidService.mulPerIndicatorMustFillValid(this.getView(), resultMap, content);
        // Per-object mode reorders the result into page order; ids without cached object info are
        // left out.
        if (HRStringUtils.equals("1", responseMode)) {
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(this.getView(), content.getString("contentname"));
            for (Long evalObjId : dyIdList) {
                if (evalObjListMap.get(evalObjId) == null) {
                    continue;
                }
                String evalObjName = evalObjListMap.get(evalObjId).getKey();
                if (stringListMap.get(evalObjName) != null) {
                    sortStringListMap.put(evalObjName, stringListMap.get(evalObjName));
                }
            }
            stringListMap = sortStringListMap;
        } else {
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(this.getView(), content.getString("contentname"));
            for (Map.Entry<Long, Pair<String, String>> evalObj : evalObjListMap.entrySet()) {
                if (stringListMap.get(evalObj.getValue().getKey()) != null) {
                    sortStringListMap.put(evalObj.getValue().getKey(), stringListMap.get(evalObj.getValue().getKey()));
                }
            }
            stringListMap = sortStringListMap;
        }
        //所有指标Map输出为字符串
        Set<Map.Entry<String, List<String>>> tipStringEntries = stringListMap.entrySet();
        StringBuilder mulTipMes = new StringBuilder();
        for (Map.Entry<String, List<String>> tipStringEntry : tipStringEntries) {
            // Each line starts with the object name and a full-width colon.
            String indKey = tipStringEntry.getKey() + "：";
            List<String> indicatorNameList = new ArrayList<>();
            for (String indicatorName : tipStringEntry.getValue()) {
                // In per-indicator mode a label is the indicator name in curly quotes; it is
                // matched against the name map and replaced by the localized "indicator N" text,
                // e.g. "“Attitude”" at position 3 becomes the text for 3. Unmatched labels are
                // dropped.
                if (HRStringUtils.equals("2", responseMode)) {
                    indicatorNameIndexMap.entrySet().stream().filter(entry -> HRStringUtils.equals("“" + entry.getKey() + "”", indicatorName))
                            .map(entry -> String.format(Locale.ROOT, ResManager.loadKDString("指标%s", "EvalOnlineButtonMobEditPlugin_3",
                                    "sihc-soeem-formplugin", new Object[0]), entry.getValue())).forEach(indicatorNameList::add);
                } else {
                    indicatorNameList.add(indicatorName);
                }
            }
            // Labels are joined with the Chinese enumeration comma.
            String objTipString = indicatorNameList.stream().collect(Collectors.joining("、", "", ""));
            // Only the first block carries the content name, a colon and CRLF; later objects
            // follow on their own CRLF lines.
            if (HRStringUtils.isEmpty(mulTipMes.toString())) {
                mulTipMes.append(content.getString("contentname")).append(":").append("\r\n").append(indKey)
                        .append(objTipString).append(ResManager.loadKDString("评价信息不完整。", "EvalOnlineButtonMobEditPlugin_4",
                                "sihc-soeem-formplugin", new Object[0]));
            } else {
                mulTipMes.append("\r\n").append(indKey).append(objTipString).append(ResManager.loadKDString("评价信息不完整。",
                        "EvalOnlineButtonMobEditPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            }
        }
        // Storing the message or "SUCCESS" is what doSubmitAllValid reads back through
        // getMustFillByCache.
        if (mulTipMes.length() > 0) {
            //根据必填校验情况，存入评估视图缓存服务
            EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), mulTipMes.toString());
            return false;
        } else {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), "SUCCESS");
            return true;
        }
    }


    /**
     * 编辑界面必填提交全部校验
     *
     * @description: 编辑界面必填提交全部校验
     */
    private String doSubmitAllMustFillValidByContent(DynamicObject evalTask, DynamicObject content) {
        // Same check as doSubmitAllMustFillValid but for a content that is not on screen: it works
        // only from cached answers, records and saves nothing, and returns the message text, or ""
        // when everything is complete.
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        String responseMode = evalTask.getString("responsemode");
        Map<Long, List<ResultObjectDTO>> cacheResultObjectDTOMap = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMap(this.getView(), Long.valueOf(content.getLong("id")));
        // With no cached answers the method returns "" and leaves the cache untouched, so the
        // caller treats the content as complete.
        if (cacheResultObjectDTOMap == null || cacheResultObjectDTOMap.isEmpty()) {
            return "";
        }
        // Ids come from the cached result keys; per-indicator mode replaces them with every
        // indicator id of the content.
        List<Long> dyIdList = new ArrayList<>(cacheResultObjectDTOMap.keySet());
        List<DynamicObject> indicatorIdListByContent = evalOnlineValidService.getIndicatorIdListByContent(content);
        if (HRStringUtils.equals("2", responseMode)) {
            dyIdList = indicatorIdListByContent.stream().map(indicator -> indicator.getLong("id")).collect(Collectors.toList());
        }
        Map<Long, List<ResultObjectDTO>> resultMap = evalOnlineButtonFormService.doSubmitAllValid(this.getView(), responseMode, dyIdList, loginParam, content);
        Map<String, Integer> indicatorNameIndexMap = new HashMap<>(16);
        //获取指标名称
        for (int indIndex = 0; indIndex < indicatorIdListByContent.size(); indIndex++) {
            Long indId = indicatorIdListByContent.get(indIndex).getLong("id");
            String indicatorName = evalOnlineValidService.getIndicatorNameByContent(indId, content);
            indicatorNameIndexMap.put(indicatorName, indIndex + 1);
        }
        // Waived and evaluated objects are dropped for the same reason as in
        // doSubmitAllMustFillValid.
        if (HRStringUtils.equals("1", responseMode)) {
            for (Long objId : dyIdList) {
                String objStatus = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), content.getLong("id"), objId);
                if (EvalOnlineStatusEnum.WAIVER.getCode().equals(objStatus) || EvalOnlineStatusEnum.EVALED.getCode().equals(objStatus)) {
                    resultMap.remove(objId);
                }
            }
        }

        //校验该对象所有指标是否都完整必填
        Map<String, List<String>> stringListMap = evalOnlineValidService.mulPerIndicatorMustFillValid(this.getView(), resultMap, content);
        // Reordering follows the cache key order in per-object mode and the cached object info
        // order otherwise.
        if (HRStringUtils.equals("1", responseMode)) {
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(this.getView(), content.getString("contentname"));
            for (Long evalObjId : dyIdList) {
                if (evalObjListMap.get(evalObjId) == null) {
                    continue;
                }
                String evalObjName = evalObjListMap.get(evalObjId).getKey();
                if (stringListMap.get(evalObjName) != null) {
                    sortStringListMap.put(evalObjName, stringListMap.get(evalObjName));
                }
            }
            stringListMap = sortStringListMap;
        } else {
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(this.getView(), content.getString("contentname"));
            for (Map.Entry<Long, Pair<String, String>> evalObj : evalObjListMap.entrySet()) {
                if (stringListMap.get(evalObj.getValue().getKey()) != null) {
                    sortStringListMap.put(evalObj.getValue().getKey(), stringListMap.get(evalObj.getValue().getKey()));
                }
            }
            stringListMap = sortStringListMap;
        }
        //所有指标Map输出为字符串
        Set<Map.Entry<String, List<String>>> tipStringEntries = stringListMap.entrySet();
        StringBuilder mulTipMes = new StringBuilder();
        for (Map.Entry<String, List<String>> tipStringEntry : tipStringEntries) {
            String indKey = tipStringEntry.getKey() + "：";
            List<String> indicatorNameList = new ArrayList<>();
            // The quoted-name to "indicator N" swap works as in doSubmitAllMustFillValid.
            for (String indicatorName : tipStringEntry.getValue()) {
                if (HRStringUtils.equals("2", responseMode)) {
                    indicatorNameIndexMap.entrySet().stream().filter(entry -> HRStringUtils.equals("“" + entry.getKey() + "”", indicatorName))
                            .map(entry -> String.format(Locale.ROOT, ResManager.loadKDString("指标%s", "EvalOnlineButtonMobEditPlugin_3",
                                    "sihc-soeem-formplugin", new Object[0]), entry.getValue())).forEach(indicatorNameList::add);
                } else {
                    indicatorNameList.add(indicatorName);
                }
            }
            // The generated labels are sorted as strings so each object's list shows indicators in
            // a fixed order.
            if (HRStringUtils.equals("2", responseMode)) {
                // 指标评价时对指标索引序号排序
                indicatorNameList = indicatorNameList.stream().sorted().collect(Collectors.toList());
            }
            String objTipString = indicatorNameList.stream().collect(Collectors.joining("、", "", ""));
            if (HRStringUtils.isEmpty(mulTipMes.toString())) {
                mulTipMes.append(content.getString("contentname")).append(":").append("\r\n").append(indKey)
                        .append(objTipString).append(ResManager.loadKDString("评价信息不完整。", "EvalOnlineButtonMobEditPlugin_4",
                                "sihc-soeem-formplugin", new Object[0]));
            } else {
                mulTipMes.append("\r\n").append(indKey).append(objTipString).append(ResManager.loadKDString("评价信息不完整。",
                        "EvalOnlineButtonMobEditPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            }
        }
        // The cache is updated either way; the return value is the same text, with "" meaning
        // success.
        if (mulTipMes.length() > 0) {
            //根据必填校验情况，存入评估视图缓存服务
            EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), mulTipMes.toString());
        } else {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), "SUCCESS");
        }
        return mulTipMes.toString();
    }


    /**
     * Save validation is only the common check; the service sets cancel on args when it fails.
     */
    private void saveOperationValid(BeforeDoOperationEventArgs args, DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long objId = getObjId();
        evalOnlineButtonFormService.evalOnlineComValidOp(getView(), loginParam, objId, evalTask, content, this, args);
    }

    /**
     * 提交成功后的操作
     *
     * @description: 提交成功后的操作
     */
    private void doSubmitValidSuccessOperation(DynamicObject evalTask, DynamicObject content) {
        // Submits the current object through the button form service after the user confirmed;
        // validation must already have passed.
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        String evalObjType = content.getString("evaledobjtype");
        Long objId = getObjId();
        evalOnlineButtonFormService.doSubmitOperation(this.getView(), objId, evalObjType, loginParam, evalTask, content);
    }

    //选择项分值取值
    public BigDecimal getJiFenNumerical(ResultObjectDTO evalResultDTO, DynamicObject content) {
        // Starts at zero. For a type "A" indicator when indicatorevaltype is not "10", the score
        // is the optscore of the option row whose indicator and sequence match the chosen option;
        // with several matches the last wins, with none it stays 0. Any other case returns the
        // DTO's own value unchanged.
        BigDecimal numerical = BigDecimal.valueOf(0);
        long indicatorId = evalResultDTO.getIndicatorId();
        String indicatorType = evalResultDTO.getIndicatorType();
        String indicatorevaltype = content.getString("indicatorevaltype");
        // Option scores are used only when the content is not of evaluation type "10".
        boolean isCordScore = !HRStringUtils.equals("10", indicatorevaltype);
        if (HRStringUtils.equals("A", indicatorType) && isCordScore) {
            DynamicObjectCollection optSubEntry = content.getDynamicObjectCollection("optsubentry");
            for (DynamicObject optDynamicObject : optSubEntry) {
                if (optDynamicObject.getLong("indicator") == indicatorId &&
                        HRStringUtils.equals(optDynamicObject.getString("optsindicaseq"), evalResultDTO.getSingleChoice())) {
                    numerical = optDynamicObject.getBigDecimal("optscore");
                    LOGGER.info("getJiFenNumerical indicatorId={},numerical={}", indicatorId, numerical);
                }
            }
        } else {
            numerical = evalResultDTO.getNumerical();
        }
        return numerical;
    }


    /**
     * Persists a full submit for every content of the task: it rewrites each cached answer's
     * score, sets object statuses, adds totals, builds sub-task result objects and then saves or
     * submits them all at once. Finally it locks the page, refreshes the task results and hides
     * the submit-all and waiver buttons.
     */
    private void doSubmitValidAllSuccessOperation(DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        DynamicObject evalTaskWithAllContent = evalViewDomainService.getEvalTaskWithAllContent(evalTaskId);
        // Only contents visible for the logged-in evaluator are persisted.
        List<DynamicObject> contentByTask = evalOnlineMobFormService.getEvalContentByTask(this.getView(), evalTaskWithAllContent, loginParam);
        String evaluatorEnum = this.getView().getPageCache().get("cache_evaluatorenum");
        String responseMode = evalTask.getString("responsemode");
        // Sub-task objects from all contents are gathered so one batch save covers them.
        DynamicObjectCollection subTaskDynamicObjectCollection = new DynamicObjectCollection();
        Map<Long, List<DynamicObject>> cordSubtaskMap = new HashMap<>(16);
        String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(Long.valueOf(evalTask.getLong("id")), Long.valueOf(content.getLong("id")));
        Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap = new HashMap<>(16);
        for (DynamicObject contentDynamicObject : contentByTask) {
            String evalObjType = contentDynamicObject.getString("evaledobjtype");
            Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
            Map<Long, String> statusMap = new HashMap<>(16);
            long contentId = contentDynamicObject.getLong("id");
            LOGGER.info("EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMap start");
            // Cached answers per object for this content.
            Map<Long, List<ResultObjectDTO>> oneConResMap = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMap(this.getView(), Long.valueOf(contentId));
            if (oneConResMap == null) {
                oneConResMap = new HashMap<>(16);
            }
            //选择项分值取值
            for (Map.Entry<Long, List<ResultObjectDTO>> oneConResMapEntry : oneConResMap.entrySet()) {
                for (ResultObjectDTO evalResultDTO : oneConResMapEntry.getValue()) {
                    LOGGER.info("EVAL_ONLINE_VIEW_GET_DTO_SERVICE.evalResultDTO.setNumerical(getJiFenNumerical start");
                    // Each cached DTO is changed in place, so the later result maps carry option
                    // scores instead of raw values.
                    evalResultDTO.setNumerical(this.getJiFenNumerical(evalResultDTO, contentDynamicObject));
                }
            }
            // Per-object mode: an object still to evaluate is marked evaluated in the cache and
            // gets "C", a waived object gets "D", and any other status gets "C".
            if (HRStringUtils.equals("1", responseMode)) {
                for (Map.Entry<Long, List<ResultObjectDTO>> oneConResMapEntry : oneConResMap.entrySet()) {
                    Long objId = oneConResMapEntry.getKey();
                    List<ResultObjectDTO> ResultObjectDTOList = oneConResMapEntry.getValue();
                    resultMap.put(objId, ResultObjectDTOList);
                    String status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), contentId, objId);
                    if (EvalOnlineStatusEnum.TOEVAL.getCode().equals(status)) {
                        EVAL_VIEW_CACHE_SERVICE.updateCacheByObjStatus(this.getView(), contentId, EvalOnlineStatusEnum.EVALED.getCode(), objId);
                        statusMap.put(objId, "C");
                    } else if (EvalOnlineStatusEnum.WAIVER.getCode().equals(status)) {
                        statusMap.put(objId, "D");
                    } else {
                        statusMap.put(objId, "C");
                    }
                }
            } else {
                // Per-indicator mode marks every cached object "C" and rebuilds the results from
                // all indicators of the content's groups.
                for (Long objId : oneConResMap.keySet()) {
                    statusMap.put(objId, "C");
                }
                List<Long> indicatorIdS = new ArrayList<>(10);
                List<Pair<String, List<DynamicObject>>> indList = evalViewDomainService.getEvalIndGroupByContent(contentDynamicObject);
                List<DynamicObject> indicatorEntryList = indList.stream().flatMap(ind -> ind.getValue().stream()).collect(Collectors.toList());
                for (DynamicObject dynamicObject : indicatorEntryList) {
                    indicatorIdS.add(dynamicObject.getLong("id"));
                }
                resultMap = evalOnlineMobFormService.mulSaveResDtoMap(this.getView(), indicatorIdS, loginParam, contentDynamicObject);
            }
            String indicatorEvalType = contentDynamicObject.getString("indicatorevaltype");
            // Totals are added only when indicatorevaltype is not "10": the per-object total DTOs
            // are merged into the results and also written to the cache.
            if (!HRStringUtils.equals("10", indicatorEvalType)) {
                // 获取总分
                Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = evalOnlineMobFormService.updateTotalScore(contentDynamicObject, resultMap);
                resultMap = evalOnlineMobFormService.reInstallSaveResultObjectDTOMap(resultMap, objIdTotalResultObjectDTOMap);
                EVAL_ONLINE_VIEW_GET_DTO_SERVICE.setTotalScore(this.getView(), contentId, objIdTotalResultObjectDTOMap);
            }
            // The content is marked evaluated in the cache whether or not it had answers.
            EVAL_VIEW_CACHE_SERVICE.updateCacheByContentStatus(this.getView(), Long.valueOf(contentId), EvalOnlineStatusEnum.EVALED.getCode());
            // 评价对象状态记录
            Map<Long, Map<Long, String>> contentStatusMap = new HashMap<>(1);
            contentStatusMap.put(contentId, statusMap);
            Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap<>(1);
            result.put(contentId, resultMap);
            LOGGER.info("FMKstart 021");
            // The returned sub-task objects are kept per content for deletion and evaluator-kind
            // submit, and also added to the batch collection.
            List<DynamicObject> dynamicObjects = evalViewDomainService.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, contentStatusMap, evalTask, contentDynamicObject, Boolean.FALSE);
            cordSubtaskMap.put(contentId, dynamicObjects);
            // 更新评价子任务结果单据
            subTaskDynamicObjectCollection.addAll(dynamicObjects);
            // With setting "2" the first sub-task of the content gets the IP information updated.
            if (HRStringUtils.equals(noLoginSettingParam, "2") && CollectionUtils.isNotEmpty(dynamicObjects)) {
                DynamicObject evalSubTask = dynamicObjects.get(0);
                TrackDomainServiceImpl trackDomainService = new TrackDomainServiceImpl();
                // 按评价子任务更新IP信息
                trackDomainService.updateIPInfoByEvalSubTask(evalSubTask);
            }
            contentIdEvalSubTaskMap.put(contentId, dynamicObjects);
        }
        DynamicObject currentContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(this.getView(), content.getLong("id"));
        List<DynamicObject> objList = currentContent.getDynamicObjectCollection("objsubentryentity");
        List<Long> objIdList = objList.stream().map(obj -> obj.getLong("evalobjid")).collect(Collectors.toList());
        // After all contents the task's status and score are set, the paper is made read-only and
        // the object entry grid is refreshed.
        evalOnlineMobFormService.setEvalTaskStatusAndScore(this.getView());
        // 修改原始数据(状态设置为不可编辑)
        PaperPageHelper.changStatusToNotEnable(this.getView());
        this.getView().updateView("objsubentryentity");
        // With setting "2" sub-tasks are deleted by the per-content map before the save or submit
        // below.
        if (HRStringUtils.equals(noLoginSettingParam, "2")) {
            evalSubTaskDomainServiceImpl.deleteEvalSubTaskByEvalSubTaskMap(cordSubtaskMap);
        }
        // Evaluator kinds "1" and "4" go through the task service with the per-content map; any
        // other kind batch-saves the collected sub-tasks.
        if (HRStringUtils.equals("1", evaluatorEnum) || HRStringUtils.equals("4", evaluatorEnum)) {
            EVAL_TASK_DOMAIN_SERVICE.noSpecificEvaluatorSubmit(contentIdEvalSubTaskMap, evaluatorEnum);
        } else {
            //批量提交
            BES_EVALSUBTASK_HELPER.save(subTaskDynamicObjectCollection);
        }
        // Task results are recalculated for this task id only after the sub-tasks are stored.
        EVAL_TASK_DOMAIN_SERVICE.refreshEvalResult(Collections.singletonList(evalTask.getLong("id")));
        this.getView().setVisible(false, "suballbutton");
        this.getView().setVisible(false, "btn_annowaiver");
    }

    /**
     * Waiver needs only the common check in single-object mode; no must-fill check runs.
     */
    private boolean doWaiverValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        //获取数据所属对象Id
        Long objId = getObjId();
        return evalOnlineButtonFormService.evalOnlineSubComValid(getView(), loginParam, objId, evalTask, content, this, args, false);
    }


    /**
     * Handles every confirm dialog of this form by callback id. Validation prompts from the enum
     * codes react to Cancel, user confirmations react to Yes, and any other id or result does
     * nothing. Submit branches validate again with null args before persisting, since data may
     * have changed while the dialog was open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        //获取评估任务的信息
        DynamicObject evalTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithContent(this.getView(), evalContentId);
        DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentById(this.getView(), evalContentId);
        String evalObjType = content.getString("evaledobjtype");
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        String realOrAnon = evalTask.getString("realorcryptonym");
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVAL_TASK_STATUS_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            //判断匿名还是记名
            if (HRStringUtils.equals(realOrAnon, "1") && HRStringUtils.equals(evalTaskStatus, "E")) {
                long start = System.currentTimeMillis();
                this.reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
                LOGGER.info("EvalOnlineButtonMobEditPlugin.reLoadPage end. time is: {} ms.", System.currentTimeMillis() - start);
            } else {
                this.evalTaskRollback(this.getView());
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            evalOnlineButtonFormService.evaluatorDelRollBack(this.getView());
            LOGGER.info("EvalOnlineButtonMobEditPlugin.evaluatorDelRollBack end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVALUATOR_CON_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            evalOnlineButtonFormService.evaluatorDelNextContent(this.getView());
            LOGGER.info("EvalOnlineButtonMobEditPlugin.evaluatorDelRollBack end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.OBJ_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            this.objDelRollback(evalTask);
            LOGGER.info("EvalOnlineButtonMobEditPlugin. objDelRollbackend end time is: {} ms.", System.currentTimeMillis() - start);
            evalOnlineMobEditFormService.reloadMobView(this.getView(), evalContentId, true);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVALUATOR_CON_OBJ_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            this.objTaskDelRollback(evalTask);
            LOGGER.info("EvalOnlineButtonMobEditPlugin. objDelRollbackend end time is: {} ms.", System.currentTimeMillis() - start);
            evalOnlineMobEditFormService.reloadMobView(this.getView(), evalContentId, true);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.SUBTASK_FINISH_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            this.reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmitall")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (!this.doSubmitAllValid(evalTask, content, null)) {
                return;
            }

            // Submission goes ahead unless setting "1" or "3" applies and the object-add check
            // reports false.
            boolean flag = true;
            String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTaskId, evalContentId);
            if (HRStringUtils.equals(noLoginSettingParam, "1") || HRStringUtils.equals(noLoginSettingParam, "3")) {
                DynamicObject evalTaskWithAllContent = evalViewDomainService.getEvalTaskWithAllContent(evalTaskId);
                flag = evalOnlineButtonFormService.doObjAddValid(this.getView(), evalTaskWithAllContent, this);
            }
            if (flag) {
                // The waiver flag is removed from the page cache before persisting.
                this.getView().getPageCache().remove("cache_dowaiver");
                long start = System.currentTimeMillis();
                this.doSubmitValidAllSuccessOperation(evalTask, content);
                reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
                LOGGER.info("EvalOnlineButtonMobEditPlugin.  doSubmitValidAllSuccessOperation end time is: {} ms.", System.currentTimeMillis() - start);
                // The "show" dialog's Cancel hides btn_submitall.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("show", this);
                this.getView().showConfirm(ResManager.loadKDString("提交成功，您已完成所有评价任务，感谢您的参与。", "EvalOnlineButtonMobEditPlugin_7",
                        "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dowaiver")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Waiver proceeds only when the common check still passes.
            if (doWaiverValid(evalTask, content, null)) {
                long start = System.currentTimeMillis();
                doWaiver(evalTask, content);
                LOGGER.info("EvalOnlineButtonMobEditPlugin.  doWaiver end time is: {} ms.", System.currentTimeMillis() - start);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmitsucess")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // After submitting one object, focus moves to another pending tab, or the page reloads
            // when none is left.
            if (doSubmitValid(evalTask, content, null)) {
                doSubmitValidSuccessOperation(evalTask, content);
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "EvalOnlineButtonMobEditPlugin_9",
                        "sihc-soeem-formplugin", new Object[0]));
                Map<Long, String> subTaskStatusMap = evalOnlineMobFormService.getSubTaskStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType);
                List<Long> objIdList = getPageDyIdList();
                List<Integer> bStatusList = evalOnlineButtonFormService.getEvalPageList(subTaskStatusMap, objIdList);
                if (bStatusList.size() != 0) {
                    String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
                    String tabPageIdStr = this.getView().getPageCache().get("cache_tabpageid");
                    List<String> tabPageIds = (List<String>) SerializationUtils.fromJsonString(tabPageIdStr, List.class);
                    int curNum = evalOnlineMobFormService.getCurNum(tabPageIds, curTabPageId);
                    Tab tabAp = this.getControl("tabap");
                    // Wraps to the first pending page when the current page is past the last one,
                    // e.g. pages [0, 3] with curNum 5 gives 5 > 4, so tab 0 opens. Otherwise the
                    // first page index greater than curNum - 1 opens, e.g. curNum 2 opens tab 3.
                    if (curNum > bStatusList.get(bStatusList.size() - 1) + 1) {
                        tabAp.activeTab(tabPageIds.get(bStatusList.get(0)));
                    } else {
                        for (Integer integer : bStatusList) {
                            if (integer > curNum - 1) {
                                tabAp.activeTab(tabPageIds.get(integer));
                                // Only the first matching tab is activated.
                                return;
                            }
                        }
                    }
                } else {
                    reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
                }
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "donextconandsubmit")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Submits the current object, then moves to the next content with status evaluated.
            if (doSubmitValid(evalTask, content, null)) {
                doSubmitValidSuccessOperation(evalTask, content);
                evalOnlineButtonFormService.turnNextBContent(this.getView(), evalTaskId, loginParam,
                        evalContentId, EvalOnlineStatusEnum.EVALED.getCode());
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "donextconandsubmitall")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Full submit of all contents, then move to the next content with status evaluated.
            if (doSubmitAllValid(evalTask, content, null)) {
                doSubmitValidAllSuccessOperation(evalTask, content);
                evalOnlineButtonFormService.turnNextBContent(this.getView(), evalTaskId, loginParam,
                        evalContentId, EvalOnlineStatusEnum.EVALED.getCode());
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "donextcon")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Moving on without submitting passes the complete status instead of evaluated.
            evalOnlineButtonFormService.turnNextBContent(this.getView(), evalTaskId, loginParam,
                    evalContentId, EvalOnlineStatusEnum.COMPLE.getCode());
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.CUR_OVER_EVALUATOR_NUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            // Closing the evaluator-limit prompt also moves to the next content with complete
            // status.
            evalOnlineButtonFormService.turnNextBContent(this.getView(), evalTaskId, loginParam,
                    evalContentId, EvalOnlineStatusEnum.COMPLE.getCode());
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "show")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            this.getView().setVisible(Boolean.FALSE, "btn_submitall");
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.QRCODE_FINISH_USE.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            //当码失效后，弹出该提示后在此处处理业务逻辑
            evalOnlineButtonFormService.handleQRCodeUse(this.getView());
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmit")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Last object on the last pending content: submit, thank the user, then reload.
            if (doSubmitValid(evalTask, content, null)) {
                doSubmitValidSuccessOperation(evalTask, content);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("show", this);
                this.getView().showConfirm(ResManager.loadKDString("提交成功，您已完成所有评价任务，感谢您的参与。", "EvalOnlineButtonMobEditPlugin_7",
                        "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
                reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "addnewobj")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            // Rebuilds the tabs after objects were added: every cached tab except "tabpageap_0" is
            // removed, then the flex panels "flexpan" + current tab id + index for each cached
            // sub-page id, e.g. "flexpan" + id + "0". Then the form refreshes, "cache_defalttab"
            // is set to "1" and the first tab opens.
            Tab tab = this.getControl("tabap");
            String tabPageIdStr = this.getView().getPageCache().get("cache_tabpageid");
            List<String> tabPageIds = (List<String>) SerializationUtils.fromJsonString(tabPageIdStr, List.class);
            tabPageIds.remove("tabpageap_0");
            for (String tabPageId : tabPageIds) {
                tab.deleteControls(tabPageId);
            }
            String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
            String pageIdStr = this.getView().getPageCache().get(curTabPageId);
            if (pageIdStr != null) {
                Container tabConFlex = this.getControl("groupflex");
                List<String> pageIds = (List<String>) SerializationUtils.fromJsonString(pageIdStr, List.class);
                for (int tabNum = 0; tabNum < pageIds.size(); tabNum++) {
                    tabConFlex.deleteControls("flexpan" + curTabPageId + tabNum);
                }
            }
            this.getView().invokeOperation("refresh");
            this.getView().getPageCache().put("cache_defalttab", "1");
            tab.activeTab("tabpageap_0");
        }
    }

    private void reLoadPage(Long evalTaskId, Long evalContentId, String evalObjType, LoginParamDTO loginParam, DynamicObject content) {
    }

    /**
     * Reloads the object list of the selected content into the view cache after an object
     * deletion; returns without change when the content or its object list is missing.
     */
    private void objDelRollback(DynamicObject evalTask) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
        if (content == null) {
            return;
        }
        String evalObjType = content.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        if (HRStringUtils.equals("1", responseMode)) {
            //当前子任务完成情况
            Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(this.getView(), evalTaskId,
                    evalContentId, evalObjType, loginParam);
            // Evaluator kind "1" loads all objects of the content; other kinds filter by the
            // current sub-task status map.
            String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
            List<DynamicObject> evalObjList;
            if ("1".equals(evaluateType)) {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, null);
            } else {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, evalSubStatusMap);
            }
            if (evalObjList == null || evalObjList.size() == 0) {
                return;
            }
            EVAL_VIEW_CACHE_SERVICE.updateCacheByObjInfo(this.getView(), evalObjList, evalObjType, evalContentId, content.getString("contentname"));
        }
        // Per-indicator mode refreshes the cache the same way as per-object mode.
        if (HRStringUtils.equals("2", responseMode)) {
            Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(this.getView(), evalTaskId,
                    evalContentId, evalObjType, loginParam);
            String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
            List<DynamicObject> evalObjList;
            if ("1".equals(evaluateType)) {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, null);
            } else {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, evalSubStatusMap);
            }
            if (evalObjList == null || evalObjList.size() == 0) {
                return;
            }
            EVAL_VIEW_CACHE_SERVICE.updateCacheByObjInfo(this.getView(), evalObjList, evalObjType, evalContentId, content.getString("contentname"));
        }
    }

    /**
     * Refreshes cached object info for every content of the task, matching each content row by id.
     * An empty object list ends the whole method, so contents after it keep their old cache
     * entries.
     */
    private void objTaskDelRollback(DynamicObject evalTask) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        List<DynamicObject> evalContentList = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalAllContentByTask(this.getView());
        DynamicObject evalTaskWithAllContent = evalViewDomainService.getEvalTaskWithAllContent(evalTaskId);
        for (int num = 0; num < evalContentList.size(); num++) {
            // The outer content id variable is reused as the loop's current content id.
            evalContentId = evalContentList.get(num).getLong("id");
            Long finalEvalContentId = evalContentId;
            DynamicObject curContent = evalTaskWithAllContent.getDynamicObjectCollection("contententryentity")
                    .stream().filter(task -> task.get("id").equals(finalEvalContentId)).findFirst().orElse(null);
            if (curContent != null) {
                String evalObjType = curContent.getString("evaledobjtype");
                Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(this.getView(), evalTaskId,
                        evalContentId, evalObjType, loginParam);
                String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
                List<DynamicObject> evalObjList;
                if ("1".equals(evaluateType)) {
                    evalObjList = evalViewDomainService.getEvalObjByEntryId(curContent, null);
                } else {
                    evalObjList = evalViewDomainService.getEvalObjByEntryId(curContent, evalSubStatusMap);
                }
                if (evalObjList == null || evalObjList.size() == 0) {
                    return;
                }
                EVAL_VIEW_CACHE_SERVICE.updateCacheByObjInfo(this.getView(), evalObjList, evalObjType, evalContentId, curContent.getString("contentname"));
            }
        }
    }

    /**
     * Adds newly assigned objects to the form: it compares every content's objects with the cache,
     * marks changed contents as to-evaluate, stores the new object info and, in per-object mode,
     * appends one tab per new object. It then sets the paging and submit buttons for the current
     * page.
     */
    public void doObjAdd(DynamicObject evalTask) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
        String evalObjType = content.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        //获取该评估任务下所有的评价内容
        DynamicObject evalTaskWithAllContent = evalViewDomainService.getEvalTaskWithAllContent(evalTaskId);
        //比对各评估内容下的评价对象
        Map<String, Map<Long, Pair<String, String>>> allEvalCompareObjByTask = new EvalViewFormService().getAllEvalCompareObjByTask(evalTaskWithAllContent);
        Map<String, Map<Long, Pair<String, String>>> objInfoByCompare = EVAL_VIEW_CACHE_SERVICE.getObjInfoByCompare(this.getView(), allEvalCompareObjByTask);
        //获取评价内容
        List<DynamicObject> contentByTask = evalOnlineMobFormService.getEvalContentByTask(this.getView(), evalTaskWithAllContent, loginParam);
        List<Long> contentIds = contentByTask.stream().map(con -> con.getLong("id")).collect(Collectors.toList());
        // Ids of the contents visible to the evaluator are cached as JSON for other handlers.
        this.getView().getPageCache().put("contentIds", SerializationUtils.toJsonString(contentIds));
        for (Map.Entry<String, Map<Long, Pair<String, String>>> objInfoMap : objInfoByCompare.entrySet()) {
            // Every content with added objects goes back to to-evaluate.
            EVAL_VIEW_CACHE_SERVICE.updateCacheByContentStatus(this.getView(), objInfoMap.getKey(), EvalOnlineStatusEnum.TOEVAL.getCode());
        }
        EVAL_VIEW_CACHE_SERVICE.updateCacheByObjChange(this.getView(), objInfoByCompare, "1");
        // Per-object mode refreshes the content combo and content cache, then appends a tab page
        // for each new object of the selected content.
        if (HRStringUtils.equals(responseMode, "1")) {
            new EvalViewFormService().setConCombo(this.getView(), contentByTask, evalContentId, false);
            EVAL_VIEW_CACHE_SERVICE.updateCacheByContentTask(this.getView(), contentByTask);
            Tab tab = this.getControl("tabap");
            List<Map<String, Object>> items = new ArrayList<>();
            if (objInfoByCompare.get(content.getString("contentname")) != null) {
                int index = 0;
                String tabPageIdStr = this.getView().getPageCache().get("cache_tabpageid");
                List<String> tabPageIds = (List<String>) SerializationUtils.fromJsonString(tabPageIdStr, List.class);
                for (Map.Entry<Long, Pair<String, String>> objInfo : objInfoByCompare.get(content.getString("contentname")).entrySet()) {
                    TabPageAp tabPageAp = new TabPageAp();
                    // Tab key is "evatabpage_" + object id + "_" + running index, e.g. object 88
                    // as the first new tab gives "evatabpage_88_0".
                    String tabPageId = "evatabpage_" + objInfo.getKey() + "_" + index;
                    tabPageAp.setKey(tabPageId);
                    tabPageIds.add(tabPageId);
                    tabPageAp.setName(new LocaleString(objInfo.getValue().getKey()));
                    Map<String, Object> tabPageMap = tabPageAp.createControl();
                    tabPageMap.put(tabPageId, tabPageAp);
                    items.add(tabPageMap);
                    index++;
                }
                // totalnum grows by the number of tabs added, e.g. 4 + 2 = 6.
                int totalNum = Integer.parseInt(this.getView().getModel().getValue("totalnum").toString());
                int total = totalNum + index;
                this.getView().getModel().setValue("totalnum", total);
                tab.addControls(items);
                String addTabPageIdStr = SerializationUtils.toJsonString(tabPageIds);
                this.getView().getPageCache().put("cache_tabpageid", addTabPageIdStr);
            }
        } else {
            //指标评价
            reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
        }
        // Button visibility by page: on the last page the next button hides and submit-all shows
        // only when the cache allows it; on the first page only next shows; in between previous
        // and next show.
        int curNum = Integer.parseInt(this.getView().getModel().getValue("curnum").toString());
        String tabPageIdStr = this.getView().getPageCache().get("cache_tabpageid");
        List<String> tabPageIds = (List<String>) SerializationUtils.fromJsonString(tabPageIdStr, List.class);
        if (curNum == tabPageIds.size()) {
            this.getView().setVisible(Boolean.FALSE, "btn_next");
            this.getView().setVisible(Boolean.TRUE, "btn_previous", "btn_nextcon");
            if (curNum == 1) {
                this.getView().setVisible(Boolean.FALSE, "btn_previous");
            }
            boolean isJudgeSubmitAll = EVAL_VIEW_CACHE_SERVICE.funcJudgeSubmitAll(this.getView(), evalContentId);
            if (isJudgeSubmitAll) {
                this.getView().setVisible(Boolean.TRUE, "btn_submitall");
            } else {
                this.getView().setVisible(Boolean.FALSE, "btn_submitall");
            }
            // Next-content shows only when more than one content is visible.
            if (contentIds.size() > 1) {
                this.getView().setVisible(Boolean.TRUE, "btn_nextcon");
            } else {
                this.getView().setVisible(Boolean.FALSE, "btn_nextcon");
            }
        } else if (curNum == 1) {
            this.getView().setVisible(Boolean.FALSE, "btn_previous", "btn_submitall", "btn_nextcon");
            this.getView().setVisible(Boolean.TRUE, "btn_next");
        } else {
            this.getView().setVisible(Boolean.TRUE, "btn_previous", "btn_next");
            this.getView().setVisible(Boolean.FALSE, "btn_submitall", "btn_nextcon");
        }
    }

    //获取当前页数据id（对象评价时为评价对象ID，指标评价时为该内容下指标ID）
    private List<Long> getPageDyIdList() {
        // Built from the selected content: object ids from its object entries in mode "1", else
        // indicator ids parsed from its indicator JSON.
        List<Long> dyIdList = new ArrayList<>(10);
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        //当前评估内容
        DynamicObject evalTaskContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(this.getView(), evalContentId);
        DynamicObject evalTask = this.getView().getModel().getDataEntity().getDynamicObject("evaltask");
        String responseMode = evalTask.getString("responsemode");
        if (HRStringUtils.equals(responseMode, "1")) {
            DynamicObjectCollection objsubentryentity = evalTaskContent.getDynamicObjectCollection("objsubentryentity");
            dyIdList = objsubentryentity.stream().map(obj -> obj.getLong("evalobjid")).collect(Collectors.toList());
        } else {
            List<EvalContentIndicatorDTO> evalContentIndicatorDTOList = getEvalIndGroupByContent(evalTaskContent);
            dyIdList = evalContentIndicatorDTOList.stream().map(EvalContentIndicatorDTO::getIndicatorId).collect(Collectors.toList());
        }
        return dyIdList;
    }

    /**
     * 评估内容下的指标信息
     *
     * @description: 评估内容下的指标信息
     */
    public List<EvalContentIndicatorDTO> getEvalIndGroupByContent(DynamicObject evalContent) {
        // A null content or empty indicator info yields a new empty list; otherwise the JSON array
        // is parsed into indicator DTOs.
        if (evalContent == null) {
            return new ArrayList<>(0);
        }
        String indicatorInfo = evalContent.getString("indicatorinfo");
        if (HRStringUtils.isEmpty(indicatorInfo)) {
            return new ArrayList<>(0);
        }
        return JSON.parseArray(indicatorInfo, EvalContentIndicatorDTO.class);
    }

    //获取评价对象id
    private Long getObjId() {
        // Returns 0 when no object id is cached, so callers never get null.
        String evalObjId = this.getView().getPageCache().get("cache_evalobjid");
        return StringUtils.isEmpty(evalObjId) ? 0L : Long.parseLong(evalObjId);
    }

    //任务状态校验
    public void evalTaskRollback(IFormView view) {
        // The status check reports through a callback: a non-empty message opens the login error
        // page inside "errorflex" and hides "contentflex"; an empty one shows the content again.
        LoginEvalInfoServiceHelper.handleTaskStatusValidate(view, (formView, errorMsg) -> {
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("soeem_loginerrorpage_m");
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("errorflex");
                showParameter.setCustomParam("errorMsg", errorMsg);
                view.showForm(showParameter);
                view.setVisible(Boolean.TRUE, "errorflex");
                view.setVisible(Boolean.FALSE, "contentflex");
            } else {
                view.setVisible(Boolean.FALSE, "errorflex");
                view.setVisible(Boolean.TRUE, "contentflex");
            }
        });

    }
}
