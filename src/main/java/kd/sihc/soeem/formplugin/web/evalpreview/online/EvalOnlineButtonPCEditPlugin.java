/*
 * Form plugin for the PC online evaluation page that checks and carries out the save, submit,
 * submit-all and waiver actions, and reacts to the confirm dialogs those actions open. beforeClick
 * records the selected row's answers, beforeDoOperation runs the check that matches the operation
 * key and can cancel it through the event args, afterDoOperation saves data, opens confirm dialogs
 * or caches recomputed total scores, and confirmCallBack does the real submit, waiver or rollback
 * once the user answers. The methods share state only through the view: the model field concombo
 * holds the current content id, and the page cache holds keys such as subentry,
 * cache_evaluatorenum, lastIndex plus content id and contentTotalScore plus content id. The cache
 * service also keeps each content's must-fill outcome and each object's status. Every dialog
 * answer runs its check again with null args, so those checks can only report problems at that
 * point.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.EvalSubTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Serves as click listener, operation listener and confirm callback target at once. Each
 * ConfirmCallBackListener built here names this plugin, so every dialog answer comes back through
 * confirmCallBack, keyed by the callback id given when the dialog opened.
 */
public class EvalOnlineButtonPCEditPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    /**
     * Used for the per-indicator must-fill check that turns result DTOs into per-name lists of
     * missing items.
     */
    private final EvalOnlineValidServiceImpl evalOnlineValidService = new EvalOnlineValidServiceImpl();
    /**
     * Supplies object lists, indicator groups, options and descriptions for a content, and builds
     * the sub-task result entries during submit-all.
     */
    private final EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();

    private final EvalOnlineMobFormService evalOnlineMobFormService = new EvalOnlineMobFormService();
    private final EvalOnlineButtonFormService evalOnlineButtonFormService = new EvalOnlineButtonFormService();
    private final EvalViewFormService evalViewFormService = new EvalViewFormService();
    private final EvalSubTaskDomainServiceImpl evalSubTaskDomainServiceImpl = new EvalSubTaskDomainServiceImpl();
    /**
     * Looks up the no-login setting for a task and content, submits for evaluator types "1" and
     * "4", and refreshes task results after submit-all.
     */
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    /**
     * Static, so every plugin instance shares it. It persists the sub-task objects that
     * doSubmitAllOperation collects when the evaluator type is not "1" or "4".
     */
    private static final HRBaseServiceHelper BES_EVALSUBTASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");
    private static final Log LOGGER = LogFactory.getLog(EvalOnlineButtonPCEditPlugin.class);
    /**
     * Reads tasks, contents and cached result DTOs through the view passed in on each call, so
     * sharing one static instance holds no per-page state in this class.
     */
    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_GET_DTO_SERVICE = new EvalOnlineViewDateModelService();
    /**
     * Holds the page-level caches read here: must-fill outcome per content, status and score per
     * object, content status and object name info per content name.
     */
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();

    /**
     * Without these registrations beforeClick would not run for the save and submit buttons, and
     * the current row's answers would not be recorded before their operations start.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Button click = this.getControl("savebutton");
        click.addClickListener(this);
        Button submitbutton = this.getControl("submitbutton");
        submitbutton.addClickListener(this);
    }

    /**
     * Runs before the buttons' operations, so the answers on the selected card are written into
     * the page state first and the save or submit check that follows sees them. Only response mode
     * "1" records here, because only that mode shows one card per evaluated object.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control operate = (Control) evt.getSource();
        String clickKey = operate.getKey();
        if (HRStringUtils.equals(clickKey, "savebutton") || HRStringUtils.equals(clickKey, "submitbutton")) {
            // concombo stores the content id as text. Long.parseLong throws on a blank value, so a
            // content must be selected before either button is used.
            Long evalContentId = Long.parseLong(this.getModel().getDataEntity().getString("concombo"));
            DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(this.getView(), evalContentId);
            DynamicObject evalTask = this.getModel().getDataEntity().getDynamicObject("evaltask");
            String responseMode = evalTask.getString("responsemode");
            if("1".equals(responseMode)) {
                // record the result of the currently selected evaluated object
                String evalObjType = content.getString("evaledobjtype");
                // Stays 0 when the object type is neither "10" nor "20", and 0 is then passed on
                // as the object id.
                long evnLonObjId = 0L;
                if("10".equals(evalObjType)) {
                    // Type "10" reads the perinfoentity entry and its perid field, and type "20"
                    // reads orginfoentity and orgid. The model's current row index picks the
                    // selected card.
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex("perinfoentity");
                    evnLonObjId = ((DynamicObject) (this.getModel().getDataEntity().getDynamicObjectCollection("perinfoentity").get(currentRowIndex))).getLong("perid");}
                else if("20".equals(evalObjType)) {
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex("orginfoentity");
                    evnLonObjId = ((DynamicObject) (this.getModel().getDataEntity().getDynamicObjectCollection("orginfoentity").get(currentRowIndex))).getLong("orgid");}
                PaperPageHelper.recordResultByEvalObjForButton(evnLonObjId, content, this.getView());
            }
        }
    }

    /**
     * Routes each operation key to its check. The checks receive args so they can cancel the
     * operation before it runs. The real submit happens later in confirmCallBack, after
     * afterDoOperation has asked the user to confirm.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // caltolscore needs no check here. Its work happens only in afterDoOperation, after the
        // operation succeeds.
        if(HRStringUtils.equals(operateKey, "caltolscore")) {
            return;
        }
        reStallLoginParamDTO(this.getView());

        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        DynamicObject evalTask = this.getView().getModel().getDataEntity().getDynamicObject("evaltask");
        Long evalTaskId = evalTask.getLong("id");
        // Reads the content through getEvalContentById, while beforeClick uses
        // getEvalContentDoById for the same id. Both give the evaledobjtype field used below.
        DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentById(this.getView(), evalContentId);
        DynamicObject evalTaskWithAllContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithAllContent(this.getView());
        // Times each check and logs the elapsed milliseconds, so slow checks show in the log with
        // their operation name.
        if (HRStringUtils.equals(operateKey, "dosubmit")) {
            long start = System.currentTimeMillis();
            doSubmitValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitValid end. time is: {} ms.", (System.currentTimeMillis() - start));
        } else if (HRStringUtils.equals(operateKey, "dosubmitall")) {
            long start = System.currentTimeMillis();
            String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTaskId, evalContentId);
            // For no-login settings "1" and "3", the object-addition check runs only after the
            // all-content must-fill check passes. For every other setting only the must-fill check
            // runs.
            if (HRStringUtils.equals(noLoginSettingParam, "1") || HRStringUtils.equals(noLoginSettingParam, "3")) {
                if (doSubmitAllValid(evalTask, content, args)) {
                    evalOnlineButtonFormService.doObjAddValid(this.getView(), evalTaskWithAllContent, this);
                }

            } else {
                doSubmitAllValid(evalTask, content, args);
            }
            LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitAllValid end. time is: {} ms.", (System.currentTimeMillis() - start));
        } else if (HRStringUtils.equals(operateKey, "dowaiver") || HRStringUtils.equals(operateKey, "muldosubmit")) {
            long start = System.currentTimeMillis();
            doWaiverValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.doWaiverValid end. time is: {} ms.", (System.currentTimeMillis() - start));
        } else if (HRStringUtils.equals(operateKey, "dosave")) {
            long start = System.currentTimeMillis();
            saveOperationValid(args, evalTask, content);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.saveOperationValid end. time is: {} ms.", (System.currentTimeMillis() - start));
        }
    }

    /**
     * Runs for every operation, successful or not. Only dosave, dosubmit and caltolscore get extra
     * handling here, guarded by isSuccess. Everything else goes only to afterDoOp in the button
     * service.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Builds the login parameters with the proxy-record override, so the evaluator id used for
        // the status lookup and saveData matches the one the checks used.
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());

        Long evalTaskId = loginParam.getEvalTaskId();

        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        DynamicObject evalTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithContent(this.getView(), evalContentId);
        DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentById(this.getView(), evalContentId);
        String responseMode = evalTask.getString("responsemode");
        String evalObjType = content.getString("evaledobjtype");
        // A successful save writes the page data through a new service instance rather than the
        // field. Both are EvalOnlineMobFormService.
        if ("dosave".equals(operateKey) && operationResult.isSuccess()) {
            EvalOnlineMobFormService evalOnlineMobFormService = new EvalOnlineMobFormService();
            evalOnlineMobFormService.saveData(this.getView(), loginParam);
        }

        if ("dosubmit".equals(operateKey) && operationResult.isSuccess()) {
            // getEvalPageList turns the sub-task statuses into the row indexes still to be
            // evaluated; confirmCallBack later uses these lists as row indexes. Exactly one left
            // means the current row is the last open one. For example statuses that leave [2] go
            // to the content-count branch, and [0, 2] goes to dosubmitsucess.
            Map<Long, String> subTaskStatusMap = this.evalOnlineMobFormService.getSubTaskStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType);
            List<Long> objIdList = getObjIdList(content);
            List<Integer> bStatusList = evalOnlineButtonFormService.getEvalPageList(subTaskStatusMap, objIdList);
            if(bStatusList.size() == 1) {
                int noFinishContentCount = evalOnlineButtonFormService.getNoFinishContentCount(this.getView());
                // With at most one unfinished content left, the dialog comes back as dosubmit and
                // ends the task. With more unfinished contents it comes back as
                // donextconandsubmit, which submits and then turns to the next content.
                if(noFinishContentCount == 0 || noFinishContentCount == 1) {
                    String submitTipInfo = ResManager.loadKDString("\u63d0\u4ea4\u540e\u5c06\u4e0d\u518d\u5141\u8bb8\u4fee\u6539\uff0c\u786e\u5b9a\u63d0\u4ea4\uff1f", "EvalOnlineButtonMobEditPlugin_0", "sihc-soeem-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmit", this);
                    this.getView().showConfirm(submitTipInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }else {
                    String submitTipInfo = ResManager.loadKDString("\u63d0\u4ea4\u540e\u5c06\u4e0d\u518d\u5141\u8bb8\u4fee\u6539\uff0c\u5c06\u8fdb\u5165\u4e0b\u4e00\u5957\u5185\u5bb9\uff0c\u786e\u5b9a\u63d0\u4ea4\uff1f", "EvalOnlineButtonMobEditPlugin_12", "sihc-soeem-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("donextconandsubmit", this);
                    this.getView().showConfirm(submitTipInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
            } else {
                // More than one open row: confirming goes to dosubmitsucess, which submits this
                // object and moves the card selection to the next open row.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmitsucess", this);
                this.getView().showConfirm(ResManager.loadKDString("\u63d0\u4ea4\u540e\u4e0d\u518d\u5141\u8bb8\u4fee\u6539\uff0c\u5c06\u8fdb\u5165\u4e0b\u4e00\u4e2a\u8bc4\u4ef7\uff0c\u786e\u5b9a\u63d0\u4ea4\uff1f", "EvalOnlineButtonMobEditPlugin_8", "sihc-soeem-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }

        // The button service gets every operation result, including failed ones and the keys
        // handled above.
        evalOnlineButtonFormService.afterDoOp(this.getView(), operateKey, operationResult, this);
        LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore operationResult.isSuccess() is :{}", operationResult.isSuccess());
        if ("caltolscore".equals(operateKey) && operationResult.isSuccess()){
            LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore start");
            String indicatorEvalType = content.getString("indicatorevaltype");
            // Total scores are cached only in response mode "1" and only when the indicator
            // evaluation type is not "10".
            if(!HRStringUtils.equals("10", indicatorEvalType) && HRStringUtils.equals("1", responseMode)) {
                LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 1");
                Long objId = this.getObjId(evalObjType);

                // The page cache key is the bare content id. Its value is a Base64-serialized map
                // from object id to that object's result DTOs, keyed by the inner Long.
                String evalObjMapStr = this.getView().getPageCache().get(content.getString("id"));
                Map<Long, ResultObjectDTO> resultObjectDTOMap = null;
                if (StringUtils.isNotEmpty(evalObjMapStr)) {
                    Map<Long, Map<Long, ResultObjectDTO>> evalObjMap = (Map<Long, Map<Long, ResultObjectDTO>>) SerializationUtils.deSerializeFromBase64(evalObjMapStr);
                    if (Objects.nonNull(evalObjMap)) {
                        resultObjectDTOMap = evalObjMap.get(objId);
                        LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 11");
                        LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 11");
                    }
                }
                LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 2");
                // nothing cached for this object yet, save the page data first
                if (resultObjectDTOMap == null) {
                    this.evalOnlineMobFormService.saveData(this.getView(), loginParam);
                    LOGGER.info("EvalOnlineButtonPCEditPlugin.caltolscore.resultObjectDTOMap is null");
                }
                LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 3");
                // The score comes from the button service, computed from the view for the selected
                // object under the task's and content's settings.
                BigDecimal score = evalOnlineButtonFormService.deFocusCalcTotalScore(this.getView(), objId, evalTask, content);
                LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 4");
                // cache the total score per object of this content
                String contentTotalScoreMapStr = this.getView().getPageCache().get("contentTotalScore" + content.getLong("id"));
                LOGGER.info("EvalOnlineButtonPCEditPlugin.caltolscore.contentTotalScoreMapStr:{}", contentTotalScoreMapStr);
                Map<Long, BigDecimal> objTotalScoreCache = new HashMap<>(16);
                if (Objects.nonNull(contentTotalScoreMapStr)) {
                    objTotalScoreCache = (Map<Long, BigDecimal>) SerializationUtils.deSerializeFromBase64(contentTotalScoreMapStr);
                }
                objTotalScoreCache.put(objId, score);
                String newContentTotalScoreMapStr = SerializationUtils.serializeToBase64(objTotalScoreCache);
                LOGGER.info("EvalOnlineButtonPCEditPlugin.caltolscore.newContentTotalScoreMapStr:{}", newContentTotalScoreMapStr);
                this.getView().getPageCache().put("contentTotalScore" + content.getLong("id"), newContentTotalScoreMapStr);
                // put only stages the value; saveChanges makes it stick for the next request,
                // where setContentOtherCard reads the same key.
                this.getView().getPageCache().saveChanges();
                LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore 5");
            }
            LOGGER.info("EvalOnlineButtonMobEditPlugin.caltolscore end");
        }
    }

    /**
     * Waives the object on the selected card through the button service, then hides annoabsbutton
     * so the same object cannot be waived again from this page. Called only after doWaiverValid
     * passes in confirmCallBack.
     */
    private void doWaiver(IFormView view, IDataModel model, DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(view);

        String evalObjType = content.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        evalOnlineButtonFormService.doWaiver(view, evalTask, content, null, objId, evalObjType, loginParam);
        this.getView().setVisible(false, "annoabsbutton");
    }

    /**
     * Two-stage check for submitting one object. The shared check runs first, with false as its
     * last flag, and the must-fill check with "2" runs only when it passes. The result is true
     * only if both pass. From beforeDoOperation both stages get the real args; from dialogs they
     * get null.
     */
    private boolean doSubmitValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        long start = System.currentTimeMillis();
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());

        String evalObjType = content.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        Boolean validPass = evalOnlineButtonFormService.evalOnlineSubComValid(this.getView(), loginParam, objId, evalTask, content, this, args, false);
        LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitValid.doSubmitMustFillValid.evalOnlineSubComValid end. time is: {} ms.", (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        if (validPass) {
            return evalOnlineButtonFormService.doSubmitMustFillValid(this.getView(), objId, evalTask, content, args, "2");
        }
        LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitValid.doSubmitMustFillValid end. time is: {} ms.", (System.currentTimeMillis() - start));
        return false;
    }

    /**
     * Checks a submit of every content at once. Passing true to the shared check marks the
     * all-content case. In response mode "1" the selected object's id is passed; in other modes
     * objId stays 0. Returns true only when the shared check passes and no content reports missing
     * must-fill items.
     */
    private boolean doSubmitAllValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        long start = System.currentTimeMillis();
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        Long objId = 0L;
        String responseMode = evalTask.getString("responsemode");
        if(HRStringUtils.equals(responseMode, "1")) {
            String evalObjType = content.getString("evaledobjtype");
            objId = this.getObjId(evalObjType);
        }

        Boolean validPass = evalOnlineButtonFormService.evalOnlineSubComValid(this.getView(), loginParam, objId, evalTask, content, this, args, true);
        LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitAllValid.evalOnlineSubComValid end. time is: {} ms.", (System.currentTimeMillis() - start));
        if (validPass) {
            // check the current content, then collect the must-fill results of all contents
            submitALLMustFill(evalTask, content, args, loginParam);
            // Maps content id to either "SUCCESS" or that content's complete problem message. A
            // content without an entry has not been checked during this page's life.
            Map<Long, String> mustFillByCache = EVAL_VIEW_CACHE_SERVICE.getMustFillByCache(this.getView());
            List<String> mustFillList = new ArrayList<>(mustFillByCache.size());
            List<DynamicObject> evalContentList = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalAllContentByTask(this.getView());
            DynamicObject evalTaskWithAllContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithAllContent(this.getView());
            // Holds only the contents returned for this evaluator's login parameters, so a task
            // content missing from this list adds no message.
            List<DynamicObject> contentByTask = evalOnlineMobFormService.getEvalContentByTask(this.getView(), evalTaskWithAllContent, loginParam);
            for (int num = 0; num < evalContentList.size(); num++) {
                Long evalContentId = evalContentList.get(num).getLong("id");
                if (HRStringUtils.isEmpty(mustFillByCache.get(evalContentId))) {
                    // content not checked yet
                    String[] mustFill = {""};
                    contentByTask.stream().filter(dy -> (dy.getLong("id")) == evalContentId).findFirst().ifPresent(
                            curContent -> {
                                mustFill[0] = submitALLMustFillByContent(evalTask, curContent, loginParam);
                            }

                    );
                    if (HRStringUtils.isNotEmpty(mustFill[0])) {
                        mustFillList.add(mustFill[0]);
                    }
                } else if (!HRStringUtils.equals(mustFillByCache.get(evalContentId), "SUCCESS")) {
                    mustFillList.add(mustFillByCache.get(evalContentId));
                }
            }
            // Joins every failing content's message with CRLF. For example contents A="SUCCESS", B
            // with a message and C checked now with no problems give only B's message.
            String mustFill = String.join("\r\n", mustFillList);
            if (HRStringUtils.isNotEmpty(mustFill)) {
                String msgTitle = ResManager.loadKDString("\u63d0\u4ea4\u5931\u8d25", "EvalOnlineButtonMobEditPlugin_5", "sihc-soeem-formplugin", new Object[0]);
                this.getView().showMessage(msgTitle, mustFill, MessageTypes.Default);
                // Dialog callbacks pass null args, so from there the message is shown and false is
                // returned without anything to cancel.
                if (args != null) {
                    args.setCancel(Boolean.TRUE);
                }
                return false;
            }
            return true;
        }
        LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitAllValid.mulPerIndicatorMustFillValid end. time is: {} ms.", (System.currentTimeMillis() - start));
        return false;
    }


    /**
     * Checks the must-fill items of the current content and caches the result.
     */
    public boolean submitALLMustFill(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args, LoginParamDTO loginParam) {
        // Loaded separately from the content parameter so the recording calls below work on the
        // page's own copy of the content.
        DynamicObject currentContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(this.getView(), content.getLong("id"));
        this.getView().getPageCache().get("subpages");
        // Loads the full data entity and runs initResultIndicatorInfo on every contententryentity
        // row before anything is recorded.
        DynamicObjectCollection evalContentDy = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
        for (DynamicObject entry : evalContentDy) {
            PaperPageHelper.initResultIndicatorInfo(entry, this.getView());
        }

        String responseMode = evalTask.getString("responsemode");
        List<Long> dyIdList;
        // Response mode "1" checks the object ids of the card rows and records the selected
        // object's answers. Any other mode checks the indicator ids from indinfoentity and records
        // the selected indicator's answers.
        if (HRStringUtils.equals("1", responseMode)) {
            dyIdList = getObjIdList(content);
            String evalObjType = content.getString("evaledobjtype");
            Long objId = this.getObjId(evalObjType);
            PaperPageHelper.recordResultByEvalObjForButton(objId, currentContent, this.getView());
        } else {
            dyIdList = this.getView().getModel().getEntryEntity("indinfoentity").stream().map(indInfo -> indInfo.getLong("indicatorid")).collect(Collectors.toList());
            Long indicatorId = getIndicatorId();
            PaperPageHelper.recordResultByIndicatorForButton(indicatorId, currentContent, this.getView());
        }
        // Saves before checking, so the must-fill check reads the answers just recorded and not
        // older stored ones.
        evalOnlineMobFormService.saveData(this.getView(), loginParam);

        // Returns result DTOs keyed by the same ids that were passed in, object ids or indicator
        // ids depending on the response mode.
        Map<Long, List<ResultObjectDTO>> resultMap = evalOnlineButtonFormService.doSubmitAllValid(this.getView(), responseMode, dyIdList, loginParam, content);
        StringBuilder mulTipMes = new StringBuilder();
        // waived objects are not checked
        if (HRStringUtils.equals("1", responseMode)) {
            for (Long objId : dyIdList) {
                String objStatus = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), content.getLong("id"), objId);
                if (EvalOnlineStatusEnum.WAIVER.getCode().equals(objStatus)) {
                    resultMap.remove(objId);
                }
            }
        }
        // Returns display names mapped to the items still missing for them. Removing waived
        // objects first keeps them out of this map.
        Map<String, List<String>> stringListMap = evalOnlineValidService.mulPerIndicatorMustFillValid(this.getView(), resultMap, content);
        // order the messages like the objects on the page
        if (HRStringUtils.equals("1", responseMode)) {
            // The LinkedHashMap keeps insertion order, so the message lists objects in card row
            // order. Ids without cached object info, or without missing items, are left out.
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());

            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(this.getView(), content.getString("contentname"));
            for (Long evalObjId : dyIdList) {
                if (evalObjListMap.get(evalObjId) == null) {
                    continue;
                }
                String evalObjName = evalObjListMap.get(evalObjId).getKey();
                if (stringListMap.get(evalObjName) == null) {
                    continue;
                }
                sortStringListMap.put(evalObjName, stringListMap.get(evalObjName));
            }
            stringListMap = sortStringListMap;
        } else {
            // Outside response mode "1" the order follows the cached object info map of this
            // content.
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(this.getView(), content.getString("contentname"));
            for (Map.Entry<Long, Pair<String, String>> evalObj : evalObjListMap.entrySet()) {
                if (stringListMap.get(evalObj.getValue().getKey()) == null) {
                    continue;
                }
                sortStringListMap.put(evalObj.getValue().getKey(), stringListMap.get(evalObj.getValue().getKey()));
            }
            stringListMap = sortStringListMap;
        }
        Set<Map.Entry<String, List<String>>> tipStringEntries = stringListMap.entrySet();
        // Each entry becomes its name, a colon, its items joined by the separator character, and
        // the localized suffix. Entries X=[a, b] and Y=[c] give the content name and colon, then
        // "X:a", separator, "b" plus suffix, then CRLF, then "Y:c" plus suffix.
        for (Map.Entry<String, List<String>> tipStringEntry : tipStringEntries) {
            String indKey = tipStringEntry.getKey();
            String indString = indKey + ":";
            String objTipString = String.join("\u3001", tipStringEntry.getValue());
            if (HRStringUtils.equals("", mulTipMes.toString())) {
                // the first message starts with the content name
                mulTipMes.append(content.getString("contentname")).append(":")
                        .append("\r\n").append(indString).append(objTipString).append(
                                ResManager.loadKDString("\u8bc4\u4ef7\u4fe1\u606f\u4e0d\u5b8c\u6574\u3002", "EvalOnlineButtonMobEditPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            } else {
                mulTipMes.append("\r\n").append(indString).append(objTipString).append(
                        ResManager.loadKDString("\u8bc4\u4ef7\u4fe1\u606f\u4e0d\u5b8c\u6574\u3002", "EvalOnlineButtonMobEditPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            }
        }
        // Either way the outcome is cached under the content id, and doSubmitAllValid then treats
        // the content as checked.
        if (mulTipMes.length() != 0) {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), mulTipMes.toString());
            return false;
        } else {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), "SUCCESS");
            return true;
        }
    }

    /**
     * Returns the first selected row of the card entry, or 0 when the control is missing or
     * nothing is selected. For example selection [3, 5] gives 3.
     */
    private int getCurrentIndex(String card) {
        CardEntry cardEntry = this.getControl(card);
        if(cardEntry != null) {
            int[] selectRows = cardEntry.getSelectRows();
            return ArrayUtils.isEmpty(selectRows) ? 0 : selectRows[0];
        } else {
            return 0;
        }
    }

    private long getIndicatorId() {
        int currentIndex = this.getCurrentIndex("indinfoentity");
        // Row 0 is read when there is no selection, so the indinfoentity entry needs at least one
        // row.
        return ((DynamicObject) this.getModel().getEntryEntity("indinfoentity").get(currentIndex)).getLong("indicatorid");
    }

    /**
     * Checks the must-fill items of the given content from the cached results and returns the tip message.
     */
    public String submitALLMustFillByContent(DynamicObject evalTask, DynamicObject content, LoginParamDTO loginParam) {
        // Works only from cached result DTOs, not from the page, so it covers contents that are
        // not on screen. It returns an empty message when nothing is cached, and in that case the
        // must-fill cache entry is not written.
        String responseMode = evalTask.getString("responsemode");
        Map<Long, List<ResultObjectDTO>> cacheResultObjectDTOMap = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMap(this.getView(), content.getLong("id"));
        if (cacheResultObjectDTOMap == null || cacheResultObjectDTOMap.isEmpty()) {
            return "";
        }
        // The ids start as the object ids of the cached results. Response mode "2" replaces them
        // with the content's indicator ids from the valid service.
        List<Long> dyIdList = new ArrayList<>(cacheResultObjectDTOMap.keySet());
        List<DynamicObject> indicatorIdListByContent = evalOnlineValidService.getIndicatorIdListByContent(content);
        if (HRStringUtils.equals("2", responseMode)) {
            dyIdList = indicatorIdListByContent.stream().map(indicator -> indicator.getLong("id")).collect(Collectors.toList());
        }
        // Uses the same button-service check as the current-content path, so both paths build
        // their messages from the same rules.
        Map<Long, List<ResultObjectDTO>> resultMap = evalOnlineButtonFormService.doSubmitAllValid(this.getView(), responseMode, dyIdList, loginParam, content);
        StringBuilder mulTipMes = new StringBuilder();
        // waived objects are not checked
        if (HRStringUtils.equals("1", responseMode)) {
            for (Long objId : dyIdList) {
                String objStatus = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), content.getLong("id"), objId);
                if (EvalOnlineStatusEnum.WAIVER.getCode().equals(objStatus)) {
                    resultMap.remove(objId);
                }
            }
        }

        // Waived objects have already been removed above, so only evaluated or open objects can
        // add missing items here.
        Map<String, List<String>> stringListMap = evalOnlineValidService.mulPerIndicatorMustFillValid(this.getView(), resultMap, content);

        // order the messages like the objects on the page
        if (HRStringUtils.equals("1", responseMode)) {
            // Orders names by the cached object ids, so the message follows cache key order and
            // not card row order.
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());

            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(this.getView(), content.getString("contentname"));
            for (Long evalObjId : dyIdList) {
                if (evalObjListMap.get(evalObjId) == null) {
                    continue;
                }
                String evalObjName = evalObjListMap.get(evalObjId).getKey();
                if (stringListMap.get(evalObjName) == null) {
                    continue;
                }
                sortStringListMap.put(evalObjName, stringListMap.get(evalObjName));
            }
            stringListMap = sortStringListMap;
        } else {
            Map<String, List<String>> sortStringListMap = new LinkedHashMap<>(stringListMap.size());

            // Outside response mode "1" the order follows the cached object info map of this
            // content, as in submitALLMustFill.
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(this.getView(), content.getString("contentname"));
            for (Map.Entry<Long, Pair<String, String>> evalObj : evalObjListMap.entrySet()) {
                if (stringListMap.get(evalObj.getValue().getKey()) == null) {
                    continue;
                }
                sortStringListMap.put(evalObj.getValue().getKey(), stringListMap.get(evalObj.getValue().getKey()));
            }
            stringListMap = sortStringListMap;
        }

        // Builds the message in the same shape as submitALLMustFill, content name first, then one
        // CRLF-separated line per name.
        Set<Map.Entry<String, List<String>>> tipStringEntries = stringListMap.entrySet();
        for (Map.Entry<String, List<String>> tipStringEntry : tipStringEntries) {
            String indKey = tipStringEntry.getKey();
            String indString = indKey + ":";
            String objTipString = String.join("\u3001", tipStringEntry.getValue());
            if (HRStringUtils.equals("", mulTipMes.toString())) {
                // the first message starts with the content name
                mulTipMes.append(content.getString("contentname")).append(":")
                        .append("\r\n").append(indString).append(objTipString).append(
                                ResManager.loadKDString("\u8bc4\u4ef7\u4fe1\u606f\u4e0d\u5b8c\u6574\u3002", "EvalOnlineButtonMobEditPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            } else {
                mulTipMes.append("\r\n").append(indString).append(objTipString).append(
                        ResManager.loadKDString("\u8bc4\u4ef7\u4fe1\u606f\u4e0d\u5b8c\u6574\u3002", "EvalOnlineButtonMobEditPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            }
        }
        // Caches the message or "SUCCESS" under the content id, so a later submit-all reads it and
        // does not check this content again.
        if (mulTipMes.length() != 0) {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), mulTipMes.toString());
        } else {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByMustFillInfo(this.getView(), content.getLong("id"), "SUCCESS");
        }
        return mulTipMes.toString();
    }

    /**
     * Handles every dialog answer by callback id and result. evalTaskValid, the task with only the
     * current content, goes to the checks; evalTask, the task with all contents, goes to the
     * operations and status reads. Each branch runs its check again because the page may have
     * changed while the dialog was open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentById(this.getView(), evalContentId);
        DynamicObject evalTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithAllContent(this.getView());
        DynamicObject evalTaskValid = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithContent(this.getView(), evalContentId);
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        String realOrAnon = evalTask.getString("realorcryptonym");
        String evalObjType = content.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");

        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVAL_TASK_STATUS_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            // A realorcryptonym of "1" with task status "E" reloads the page in place. Every other
            // case rolls the task back through the button service.
            if (HRStringUtils.equals(realOrAnon, "1") && HRStringUtils.equals(evalTaskStatus, "E")) {
                long start = System.currentTimeMillis();
                Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType, loginParam);

                if (HRStringUtils.equals("1", responseMode)) {
                    // remove the rows of objects that no longer have a sub task
                    List<Long> objIdList = getObjIdList(content);
                    // Walks backwards so deleting a row does not shift the rows still to be
                    // visited. For example ids [5, 6, 7] with statuses only for 5 and 7 delete row
                    // 1 and leave [5, 7].
                    for (int index = objIdList.size() - 1; index >= 0; index--) {
                        Long objId = objIdList.get(index);
                        if (!evalSubStatusMap.containsKey(objId)) {
                            // The entry name comes from the subentry page-cache key, which has to
                            // name the same entry getObjIdList read.
                            this.getModel().deleteEntryRow(this.getView().getPageCache().get("subentry"), index);
                            objIdList.remove(index);
                        }
                    }
                    // The flag is set and the last-row marker for this content cleared only if
                    // rows remain. If every row was removed, neither key changes.
                    if(objIdList.size() != 0) {
                        this.getView().getPageCache().put("listViewCon", String.valueOf("true"));
                        this.getView().getPageCache().put("lastIndex" + evalContentId, null);
                    }
                }else {
                    // Outside response mode "1" only the group panel is refreshed.
                    this.getView().updateView("groupflex");
                }
                LOGGER.info("EvalOnlineButtonPCEditPlugin.reLoadPage end. time is: {} ms.", (System.currentTimeMillis() - start));
            }else {
                evalOnlineButtonFormService.evalTaskRollback(this.getView());
            }

        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            evalOnlineButtonFormService.evaluatorDelRollBack(this.getView());
            LOGGER.info("EvalOnlineButtonPCEditPlugin.evaluatorDelRollBack end. time is: {} ms.", (System.currentTimeMillis() - start));
        }else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVALUATOR_CON_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            evalOnlineButtonFormService.evaluatorDelNextContent(this.getView());
            LOGGER.info("EvalOnlineButtonMobEditPlugin.evaluatorDelRollBack end. time is: {} ms.", (System.currentTimeMillis() - start));
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.OBJ_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            // After the objects are rolled back, the left panel is rebuilt and task status and
            // score are reset, so the page shows the refreshed object lists.
            this.evalObjDelRollBack(this.getView(), this.getModel(), evalTask, content);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.evalObjDelRollBack end. time is: {} ms.", (System.currentTimeMillis() - start));
            evalViewFormService.generateLeftFlex(this.getView());
            evalOnlineMobFormService.setEvalTaskStatusAndScore(this.getView());
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVALUATOR_CON_OBJ_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            this.evalTaskObjDelRollBack(this.getView(), this.getModel(), evalTask, content);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.evalObjDelRollBack end. time is: {} ms.", (System.currentTimeMillis() - start));
            evalViewFormService.generateLeftFlex(this.getView());
            evalOnlineMobFormService.setEvalTaskStatusAndScore(this.getView());
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.SUBTASK_FINISH_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            // nothing to do
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmitall") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Confirms submit-all: the all-content check runs again, then for no-login settings
            // "1" and "3" the object-addition check. Both must pass before every content is
            // submitted and the closing dialog opens with callback show.
            if (doSubmitAllValid(evalTaskValid, content, null)) {
                boolean flag = true;
                String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTaskId, evalContentId);
                if (HRStringUtils.equals(noLoginSettingParam, "1") || HRStringUtils.equals(noLoginSettingParam, "3")) {
                    DynamicObject evalTaskWithAllContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithAllContent(this.getView());
                    flag = evalOnlineButtonFormService.doObjAddValid(this.getView(), evalTaskWithAllContent, this);
                }
                if (flag) {
                    long start = System.currentTimeMillis();
                    doSubmitAllOperation(evalTask, content);
                    LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitAllOperation end. time is: {} ms.", (System.currentTimeMillis() - start));
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("show", this);
                    this.getView().showConfirm(ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\uff0c\u60a8\u5df2\u5b8c\u6210\u6240\u6709\u8bc4\u4ef7\u4efb\u52a1\uff0c\u611f\u8c22\u60a8\u7684\u53c2\u4e0e\u3002", "EvalOnlineButtonMobEditPlugin_7", "sihc-soeem-formplugin", new Object[0]),
                            MessageBoxOptions.OK, confirmCallBacks);
                }
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dowaiver") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The waiver is carried out only if the shared check still passes for the selected
            // object.
            if (doWaiverValid(evalTaskValid, content, null)) {
                long start = System.currentTimeMillis();
                doWaiver(this.getView(), this.getModel(), evalTask, content);
                LOGGER.info("EvalOnlineButtonPCEditPlugin.doWaiver end. time is: {} ms.", (System.currentTimeMillis() - start));
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmitsucess")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Submits one object and then moves the selection. If objects of this content were
            // deleted meanwhile, the left panel and status are rebuilt and no row is selected.
            if (doSubmitValid(evalTaskValid, content, null)) {
                doSubmitOperation(evalTask, content);
                this.getView().showSuccessNotification(ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\u3002", "EvalOnlineButtonMobEditPlugin_9", "sihc-soeem-formplugin", new Object[0]));
                boolean hasEvalObjDelete = this.hasEvalObjDelete(this.getView(), evalTask, content);
                if(hasEvalObjDelete) {
                    evalViewFormService.generateLeftFlex(this.getView());
                    evalOnlineMobFormService.setEvalTaskStatusAndScore(this.getView());
                    return;
                }
                Map<Long, String> subTaskStatusMap = this.evalOnlineMobFormService.getSubTaskStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType);
                List<Long> objIdList = getObjIdList(content);
                String responsemode = evalTask.getString("responsemode");
                String evaledobjtype = content.getString("evaledobjtype");
                String subEntryId = "";
                // The card entry is chosen by object type only in response mode "1". In every
                // other mode subEntryId stays empty.
                if(HRStringUtils.equals(responsemode, "1") && HRStringUtils.equals(evaledobjtype, "10")) {
                    subEntryId = "perinfoentity";
                } else if(HRStringUtils.equals(responsemode, "1") && HRStringUtils.equals(evaledobjtype, "20")) {
                    subEntryId = "orginfoentity";
                }
                // Holds the row indexes still to be evaluated after this submit.
                List<Integer> bStatusList = evalOnlineButtonFormService.getEvalPageList(subTaskStatusMap, objIdList);
                CardEntry cardEntry = this.getView().getControl(subEntryId);
                int curIndex = cardEntry.getSelectRows()[0];
                if(bStatusList.size() != 0) {
                    // jump to the next unfinished row after the current one, otherwise to the first unfinished row
                    int nextIndex = bStatusList.get(0);
                    if(bStatusList.stream().anyMatch(index -> index > curIndex)) {
                        nextIndex = bStatusList.stream().filter(index -> index > curIndex).findFirst().get();
                    }
                    cardEntry.selectRows(nextIndex);
                }else {
                    int[] selectRows = cardEntry.getSelectRows();
                    int rowIndex = selectRows[0];
                    // With no open rows left, the current row is selected again, which refreshes
                    // that card.
                    cardEntry.selectRows(rowIndex);
                }
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "donextconandsubmit")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Submits the current object, then turns to the next content and marks this one with
            // the EVALED code.
            if(doSubmitValid(evalTaskValid, content, null)){
                doSubmitOperation(evalTask, content);
                evalOnlineButtonFormService.turnNextBContent(this.getView(), evalTaskId, loginParam, evalContentId, EvalOnlineStatusEnum.EVALED.getCode());
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "donextconandsubmitall")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Submits every content, then turns to the next content with the EVALED code.
            if(doSubmitAllValid(evalTaskValid, content, null)){
                doSubmitAllOperation(evalTask, content);
                evalOnlineButtonFormService.turnNextBContent(this.getView(), evalTaskId, loginParam, evalContentId, EvalOnlineStatusEnum.EVALED.getCode());
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "donextcon")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            // Moves on without submitting and marks the content with the COMPLE code rather than
            // EVALED.
            evalOnlineButtonFormService.turnNextBContent(this.getView(), evalTaskId, loginParam, evalContentId, EvalOnlineStatusEnum.COMPLE.getCode());
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.CUR_OVER_EVALUATOR_NUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            evalOnlineButtonFormService.turnNextBContent(this.getView(), evalTaskId, loginParam, evalContentId, EvalOnlineStatusEnum.COMPLE.getCode());
        }  else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "show")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            // Cancelling the closing dialog hides the submit-all button so the finished task
            // cannot be submitted again from this page.
            this.getView().setVisible(Boolean.FALSE, "suballbutton");
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmit") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Taken when at most one content was unfinished. After the submit, the closing dialog
            // opens with callback errorshow, which no branch here handles.
            if (doSubmitValid(evalTaskValid, content, null)) {
                doSubmitOperation(evalTask, content);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("errorshow", this);
                this.getView().showConfirm(ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\uff0c\u60a8\u5df2\u5b8c\u6210\u6240\u6709\u8bc4\u4ef7\u4efb\u52a1\uff0c\u611f\u8c22\u60a8\u7684\u53c2\u4e0e\u3002", "EvalOnlineButtonMobEditPlugin_7", "sihc-soeem-formplugin", new Object[0]),
                        MessageBoxOptions.OK, confirmCallBacks);
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "addnewobj")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            // Cancelling the added-object dialog appends the new objects to the page.
            doObjAdd(evalTask);
        }
    }

    /**
     * Returns whether evaluated objects of the current content were deleted, and refreshes the object cache if so.
     */
    public boolean hasEvalObjDelete(IFormView view, DynamicObject evalTask, DynamicObject content) {
        // The id comes from concombo, not from the content argument, so the two have to agree.
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        String evalObjType = content.getString("evaledobjtype");
        LoginParamDTO loginParam = this.reStallLoginParamDTO(view);
        Long evalTaskId = loginParam.getEvalTaskId();
        // Matches on the id value; with no matching task content it returns false without checking
        // anything.
        DynamicObject curContent = evalTask.getDynamicObjectCollection("contententryentity").stream().filter(task ->
                task.get("id").equals(evalContentId)
        ).findFirst().orElse(null);
        if (curContent == null) {
            return false;
        }
        Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        List<DynamicObject> evalObjList;
        // Evaluator type "1" lists objects without the status filter. Other types pass the
        // sub-task statuses on to the domain service.
        if ("1".equals(evaluateType)) {
            evalObjList = evalViewDomainService.getEvalObjByEntryId(curContent, null);
        } else {
            evalObjList = evalViewDomainService.getEvalObjByEntryId(curContent, evalSubStatusMap);

        }
        if (evalObjList == null || evalObjList.size() == 0) {
            evalObjList = new DynamicObjectCollection();
        }
        DynamicObject pageContentObj = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(this.getView(), evalContentId);
        DynamicObjectCollection objSubEntryEntity = pageContentObj.getDynamicObjectCollection("objsubentryentity");
        List<Long> objIds = evalObjList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        boolean isDelete = false;
        // One page object missing from the current list is enough. For example page objects [5, 6]
        // against current [5] return true.
        for (DynamicObject obj : objSubEntryEntity) {
            if (!objIds.contains(obj.getLong("evalobjid"))) {
                isDelete = true;
                break;
            }
        }
        // The object info cache is rebuilt only when something was removed, so a plain submit
        // leaves it as it is.
        if(isDelete) {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByObjInfo(this.getView(), evalObjList, evalObjType, evalContentId, curContent.getString("contentname"));
        }
        return isDelete;
    }

    /**
     * Lists the object ids in card row order. Every type other than "10" reads orgid from
     * orginfoentity.
     */
    private List<Long> getObjIdList(DynamicObject content) {
        String evalObjType = content.getString("evaledobjtype");
        List<Long> objIdList;
        if(HRStringUtils.equals(evalObjType, "10")) {
            objIdList = this.getModel().getEntryEntity("perinfoentity").stream().map(obj -> obj.getLong("perid")).collect(Collectors.toList());
        }else {
            objIdList = this.getModel().getEntryEntity("orginfoentity").stream().map(obj -> obj.getLong("orgid")).collect(Collectors.toList());
        }
        return objIdList;
    }

    /**
     * Submits only the object on the selected card, with the login parameters that carry the
     * proxy-record override.
     */
    private void doSubmitOperation(DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        String evalObjType = content.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        evalOnlineButtonFormService.doSubmitOperation(this.getView(), objId, evalObjType, loginParam, evalTask, content);
    }

    /**
     * Submits the results of all contents of the task.
     */
    private void doSubmitAllOperation(DynamicObject evalTask, DynamicObject content) {
        // Builds result entries for every content returned by getEvalAllContentByTask in one pass
        // and writes the sub-tasks after the loop. A failure part-way through therefore leaves
        // nothing saved by BES_EVALSUBTASK_HELPER.
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        List<DynamicObject> contentByTask = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalAllContentByTask(this.getView());
        String evaluatorEnum = this.getView().getPageCache().get("cache_evaluatorenum");
        String responseMode = evalTask.getString("responsemode");
        String curEvalObjType = content.getString("evaledobjtype");
        DynamicObjectCollection subTaskDynamicObjectCollection = new DynamicObjectCollection();
        // Holds the same lists as contentIdEvalSubTaskMap. One goes to the sub-task delete, the
        // other to the non-specific evaluator submit.
        Map<Long, List<DynamicObject>> cordSubtaskMap = new HashMap<>(16);
        String noLoginSettingParam = EVAL_TASK_DOMAIN_SERVICE.getNoLoginSettingParam(evalTask.getLong("id"), content.getLong("id"));
        Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap = new HashMap<>(16);
        for (DynamicObject contentDynamicObject : contentByTask) {
            Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
            Map<Long, String> statusMap = new HashMap<>(16);
            long contentId = contentDynamicObject.getLong("id");
            if(HRStringUtils.equals("1", responseMode)) {
                // Response mode "1" submits the cached answers per object. TOEVAL objects are
                // marked EVALED in the cache and sent as "C", waived ones as "D", all others as
                // "C".
                Map<Long, List<ResultObjectDTO>> cacheResultObjectDTOMap = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getCacheResultObjectDTOMap(this.getView(), contentId);
                String cacheResultObjectDTOMapStr = JSON.toJSONString(cacheResultObjectDTOMap);
                LOGGER.info("doSubmitAllOperation cacheResultObjectDTOMapStr is: {}", cacheResultObjectDTOMapStr);
                if (cacheResultObjectDTOMap == null) {
                    cacheResultObjectDTOMap = new HashMap<>(16);
                }
                for (Map.Entry<Long, List<ResultObjectDTO>> contentMap : cacheResultObjectDTOMap.entrySet()) {
                    Long objId = contentMap.getKey();
                    List<ResultObjectDTO> ResultObjectDTOList = contentMap.getValue();
                    resultMap.put(objId, ResultObjectDTOList);
                    String status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), contentId, objId);
                    if (EvalOnlineStatusEnum.TOEVAL.getCode().equals(status)) {
                        EVAL_VIEW_CACHE_SERVICE.updateCacheByObjStatus(this.getView(), contentId, EvalOnlineStatusEnum.EVALED.getCode(), objId);
                        statusMap.put(objId, "C");
                    } else if(EvalOnlineStatusEnum.WAIVER.getCode().equals(status)) {
                        statusMap.put(objId,"D");
                    } else {
                        statusMap.put(objId,"C");
                    }
                }
                // Hides the submit-all and waiver buttons; this runs again for every content in
                // this mode.
                this.getView().setVisible(false, "suballbutton");
                this.getView().setVisible(false, "annoabsbutton");
            } else {
                // In other modes every object of the content is sent as "C", and the result DTOs
                // are rebuilt from the content's indicator ids.
                DynamicObject currentContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(this.getView(), contentId);
                List<DynamicObject> objList = currentContent.getDynamicObjectCollection("objsubentryentity");
                List<Long> objIdList = objList.stream().map(obj -> obj.getLong("evalobjid")).collect(Collectors.toList());
                for(Long objId : objIdList) {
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
            // Unless the indicator evaluation type is "10", per-object totals are computed, merged
            // into the results and stored as the content's total score before the sub-tasks are
            // built.
            if(!HRStringUtils.equals("10", indicatorEvalType)) {
                Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = evalOnlineMobFormService.updateTotalScore(contentDynamicObject, resultMap);
                resultMap = evalOnlineMobFormService.reInstallSaveResultObjectDTOMap(resultMap, objIdTotalResultObjectDTOMap);
                EVAL_ONLINE_VIEW_GET_DTO_SERVICE.setTotalScore(this.getView(), contentId, objIdTotalResultObjectDTOMap);
            }
            // The content is marked EVALED in the cache before its sub-tasks are built, whether or
            // not that call succeeds.
            EVAL_VIEW_CACHE_SERVICE.updateCacheByContentStatus(this.getView(), contentId, EvalOnlineStatusEnum.EVALED.getCode());
            Map<Long, Map<Long, String>> contentStatusMap = new HashMap<>(1);
            contentStatusMap.put(contentId, statusMap);
            Map<Long, Map<Long, List<ResultObjectDTO>>> result = new HashMap<>(1);
            result.put(contentId, resultMap);
            String evalObjType = contentDynamicObject.getString("evaledobjtype");
            LOGGER.info("doSubmitAllOperation result is : {}", JSON.toJSONString(result));
            LOGGER.info("FMKstart 022");
            // Builds the sub-task entries for one content. The single-entry maps keyed by content
            // id are the shape this call expects.
            List<DynamicObject> subTaskDynamicObjects = evalViewDomainService.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, result, contentStatusMap, evalTask, contentDynamicObject, Boolean.FALSE);
            cordSubtaskMap.put(contentId, subTaskDynamicObjects);
            subTaskDynamicObjectCollection.addAll(subTaskDynamicObjects);
            contentIdEvalSubTaskMap.put(contentId, subTaskDynamicObjects);
        }

        DynamicObject currentContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentDoById(this.getView(), content.getLong("id"));
        Long objId;
        // Picks the object whose results are reloaded: the selected card in response mode "1",
        // otherwise the first object of the current content, which then needs at least one object.
        if(HRStringUtils.equals("1", responseMode)) {
            objId = this.getObjId(curEvalObjType);
        } else {
            List<Long> objIdList = currentContent.getDynamicObjectCollection("objsubentryentity").stream().map(obj -> obj.getLong("evalobjid")).collect(Collectors.toList());
            objId = objIdList.get(0);
        }
        evalOnlineMobFormService.setEvalTaskStatusAndScore(this.getView());
        evalOnlineMobFormService.loadResultByOperate(this.getView(), objId);
        // Runs after the results are reloaded and turns the page read-only.
        PaperPageHelper.changStatusToNotEnable(this.getView());
        // No-login setting "2" deletes the collected sub-tasks before they are saved or submitted
        // below.
        if (HRStringUtils.equals(noLoginSettingParam, "2")) {
            evalSubTaskDomainServiceImpl.deleteEvalSubTaskByEvalSubTaskMap(cordSubtaskMap);
        }
        // Evaluator types other than "1" and "4" save the sub-task objects directly. Those two go
        // through the domain service's non-specific evaluator submit.
        if (!HRStringUtils.equals("1", evaluatorEnum) && !HRStringUtils.equals("4", evaluatorEnum)) {
            BES_EVALSUBTASK_HELPER.save(subTaskDynamicObjectCollection);
        } else {
            EVAL_TASK_DOMAIN_SERVICE.noSpecificEvaluatorSubmit(contentIdEvalSubTaskMap, evaluatorEnum);
        }
        LOGGER.info("doSubmitAllOperation refreshEvalResult Start");
        // Refreshes only this task's results, after the sub-tasks are written.
        EVAL_TASK_DOMAIN_SERVICE.refreshEvalResult(Collections.singletonList(evalTask.getLong("id")));
        LOGGER.info("doSubmitAllOperation refreshEvalResult end");
    }

    /**
     * A waiver checks only the shared rules for the selected object, with false as the last flag.
     * Missing must-fill items do not block it.
     */
    private boolean doWaiverValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        String evalObjType = content.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        return evalOnlineButtonFormService.evalOnlineSubComValid(this.getView(), loginParam, objId, evalTask, content, this, args, false);
    }

    /**
     * Starts from the service's login parameters and overrides them only for proxy recording. With
     * ispoxyrecord "1" and employeeId 42, the evaluator id becomes 42. With evaluatorsource "2" as
     * well, the evaluator type becomes "2".
     */
    private LoginParamDTO reStallLoginParamDTO(IFormView view) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(view);
        String isPoxyRecord = (String) view.getFormShowParameter().getCustomParam("ispoxyrecord");
        String evaluatorSource = (String) view.getFormShowParameter().getCustomParam("evaluatorsource");
        if (HRStringUtils.equals(isPoxyRecord, "1")) {
            if (view.getFormShowParameter().getCustomParam("employeeId") != null) {
                // The parameter is read through toString, so either a number or numeric text
                // parses.
                Long employeeId = Long.parseLong(view.getFormShowParameter().getCustomParam("employeeId").toString());
                loginParam.setEvaluatorId(employeeId);
            }
            if (HRStringUtils.equals(evaluatorSource, "2")) {
                loginParam.setEvaluatorType("2");
            }
        }
        return loginParam;
    }

    /**
     * Rebuilds the selected card's panel. curnum is one-based, so selected row 0 shows as 1. The
     * navigation buttons are reset, then the current objects are loaded; the method returns early
     * when there are none.
     */
    private void reLoadPage(IFormView view, IDataModel model, DynamicObject evalTask, DynamicObject evalContent) {
        CardEntry cardEntry = view.getControl(view.getPageCache().get("subentry"));
        int[] selectRows = cardEntry.getSelectRows();
        int rowIndex = selectRows[0];
        model.setValue("curnum", rowIndex + 1);
        LoginParamDTO loginParam = this.reStallLoginParamDTO(view);
        long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = Long.parseLong(model.getDataEntity().getString("concombo"));
        String evalObjType = evalContent.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        String allow = evalTask.getString("allow");
        evalViewFormService.setInfoEntityButtonCommon(view, responseMode, model.getValue("curnum").toString(),
                model.getValue("totalnum").toString(), allow);
        Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        List<DynamicObject> evalObjList;
        if ("1".equals(evaluateType)) {
            evalObjList = evalViewDomainService.getEvalObjByEntryIdForUpgrade(evalContent, null);
        } else {
            evalObjList = evalViewDomainService.getEvalObjByEntryIdForUpgrade(evalContent, evalSubStatusMap);
        }
        if (evalObjList == null || evalObjList.size() == 0) {
            return;
        }

        List<Pair<String, List<DynamicObject>>> indList = evalViewDomainService.getEvalIndGroupByContent(evalContent);
        Map<Long, List<DynamicObject>> optionMap = evalViewDomainService.getEvalIndOptionByContent(evalContent);
        Map<Boolean, List<String>> discMap = evalViewDomainService.getEvalDiscByContent(evalContent);

        int scoreAccuracy = evalContent.getInt("scoreaccuracy");
        // Response mode "2" shows one indicator for all objects. The indicator matching the
        // selected indinfoentity row is looked up in the content's groups, along with its group
        // name.
        if (HRStringUtils.equals("2", responseMode)) {
            DynamicObject indEntity = (DynamicObject) model.getEntryEntity("indinfoentity").get(rowIndex);
            DynamicObject indicator = null;
            String groupName = "";
            for (Pair<String, List<DynamicObject>> pairInd : indList) {
                for (DynamicObject pair : pairInd.getValue()) {
                    if (pair.getLong("id") == indEntity.getLong("indicatorid")) {
                        indicator = pair;
                        groupName = pairInd.getKey();
                    }
                }
            }
            if (indicator == null) {
                return;
            }
            String num = indEntity.getString("num");
            OperationStatus operationStatus = OperationStatus.EDIT;
            // The sub-task status of the first object picks the stored results. The status shown
            // comes from the content's cached status, with COMPLE shown as TOEVAL.
            String status = evalSubStatusMap.get(evalObjList.get(0).getLong("id"));
            Map<Long, ResultObjectDTO> evalSubResultEntry = evalOnlineMobFormService.getResultObjectDTOMap(view, status, evalTaskId, evalContentId, evalObjType, responseMode, indicator);
            status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineDTOStatus(this.getView(), evalContentId);
            if(EvalOnlineStatusEnum.COMPLE.getCode().equals(status)) {
                status = EvalOnlineStatusEnum.TOEVAL.getCode();
            }
            evalViewFormService.setInfoStatus(view, "con", status);

            // Statuses "C" and "D" open the panel read-only and hide submit-all.
            if (HRStringUtils.equals(status, "C") || HRStringUtils.equals(status, "D")) {
                operationStatus = OperationStatus.VIEW;
                view.setVisible(false, "suballbutton");
            }

            // Passes the stored results only when there are any, so an empty map loads the plain
            // panel.
            if (evalSubResultEntry != null && evalSubResultEntry.size() > 0) {
                evalViewFormService.handleMulEntryRowClick(view, "soeem_evalonlinepc_mul", operationStatus, num, groupName, evalObjList, evalObjType, indicator,
                        optionMap.get(indicator.getLong("id")), discMap, scoreAccuracy, evalSubResultEntry);
            } else {
                evalViewFormService.handleMulEntryRowClick(view, "soeem_evalonlinepc_mul", operationStatus, num, groupName, evalObjList, evalObjType, indicator,
                        optionMap.get(indicator.getLong("id")), discMap, scoreAccuracy);
            }

        } else if (HRStringUtils.equals("1", responseMode)) {
            String entityName = "perinfoentity";
            long objId;
            if (HRStringUtils.equals(evalObjType, "10")) {
                DynamicObject objEntity = (DynamicObject) model.getEntryEntity("perinfoentity").get(rowIndex);
                objId = objEntity.getLong("perid");
            } else {
                DynamicObject objEntity = (DynamicObject) model.getEntryEntity("orginfoentity").get(rowIndex);
                objId = objEntity.getLong("orgid");
                entityName = "orginfoentity";
            }
            DynamicObject objectDyn = null;
            for (DynamicObject evaObj : evalObjList) {
                if (evaObj.getLong("id") == objId) {
                    objectDyn = evaObj;
                }
            }
            if (objectDyn == null) {
                return;
            }
            OperationStatus operationStatus = OperationStatus.EDIT;
            String status = evalSubStatusMap.get(objId);
            Map<Long, ResultObjectDTO> evalSubResultEntry = evalOnlineMobFormService.getResultObjectDTOMap(view, status,
                    evalTaskId, evalContentId, evalObjType, responseMode, objectDyn);
            List<ResultObjectDTO> indicatorResultObjectDTOList = new ArrayList<>(evalSubResultEntry.values());
            Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(1);
            resultMap.put(objId, indicatorResultObjectDTOList);
            // Adds the computed total to the result map under the total DTO's own indicator id, so
            // the panel shows it with the other indicators.
            Map<Long, ResultObjectDTO> resultObjectDTOMap = new EvalOnlineButtonFormService().calCulTotalScore(evalContent, resultMap, objId);
            if (Objects.nonNull(resultObjectDTOMap)) {
                ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                evalSubResultEntry.put(resultObjectDTO.getIndicatorId(), resultObjectDTO);
            }
            status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(view, evalContentId, objectDyn.getLong("id"));
            // For waived objects the numerical value of every loaded result is cleared before
            // display.
            if(HRStringUtils.equals(status, "D")) {
                // waived objects show no scores
                for (Map.Entry<Long, ResultObjectDTO> resultObjectDTOEntry : evalSubResultEntry.entrySet()) {
                    Long indicatorId = resultObjectDTOEntry.getKey();
                    ResultObjectDTO resultObjectDTO = resultObjectDTOEntry.getValue();
                    resultObjectDTO.setNumerical(null);
                    evalSubResultEntry.put(indicatorId, resultObjectDTO);
                }
            }
            evalViewFormService.setInfoStatus(view, entityName, status, rowIndex);
            // Statuses "C" and "D" open the panel read-only and hide sinflex.
            if (HRStringUtils.equals(status, "C") || HRStringUtils.equals(status, "D")) {
                operationStatus = OperationStatus.VIEW;
                view.setVisible(false, "sinflex");
            }
            boolean isTotalShow = evalViewFormService.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
            if (isTotalShow) {
                // The row shows a score only when a stored total exists for the object. Then the
                // freshly computed total wins over the stored one, and the stored one is shown
                // only when nothing was computed.
                Map<Long, String> perTotal = evalViewFormService.getPerTotal(view, evalTaskId, evalContentId, evalObjType, scoreAccuracy);
                if (perTotal != null && perTotal.size() > 0) {
                    String total = perTotal.get(objId);
                    if (total != null) {
                        if (Objects.nonNull(resultObjectDTOMap)) {
                            ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                            if (HRStringUtils.equals(evalObjType, "10")) {
                                view.getModel().setValue("perscore", resultObjectDTO.getNumerical() + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]),
                                        rowIndex);
                            }else {
                                view.getModel().setValue("orgscore", resultObjectDTO.getNumerical() + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]),
                                        rowIndex);
                            }
                        } else {
                            if (HRStringUtils.equals(evalObjType, "10")) {
                                view.getModel().setValue("perscore", total + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]),
                                        rowIndex);
                            }else {
                                view.getModel().setValue("orgscore", total + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]),
                                        rowIndex);
                            }
                        }
                    }
                }

            }

            Map<String, String> evalIndGroupDisc = evalViewFormService.getEvalIndGroupDisc(evalContent);
            // Passes the stored results only when there are any.
            if (evalSubResultEntry.size() > 0) {
                evalViewFormService.handleSinEntryRowClick(view, "soeem_evalonlinepc_group", operationStatus, indList, optionMap, evalIndGroupDisc, objectDyn.getLong("id"),
                        scoreAccuracy, evalSubResultEntry);
            } else {
                evalViewFormService.handleSinEntryRowClick(view, "soeem_evalonlinepc_group", operationStatus, indList, optionMap, evalIndGroupDisc, objectDyn.getLong("id"),
                        scoreAccuracy);
            }
        }

    }

    /**
     * Refreshes the cached object info after objects were removed. Response mode "2" first selects
     * the current row again. An empty object list leaves the cache untouched.
     */
    private void evalObjDelRollBack(IFormView view, IDataModel model, DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(view);
        Long evalTaskId = loginParam.getEvalTaskId();
        String responseMode = evalTask.getString("responsemode");
        String evalObjType = content.getString("evaledobjtype");
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        if (HRStringUtils.equals("1", responseMode)) {
            Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
            String evaluateType = view.getPageCache().get("cache_evaluatorenum");
            List<DynamicObject> evalObjList;
            if ("1".equals(evaluateType)) {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, null);
            } else {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, evalSubStatusMap);

            }
            if(evalObjList == null || evalObjList.size() == 0) {
                return;
            }
            EVAL_VIEW_CACHE_SERVICE.updateCacheByObjInfo(this.getView(), evalObjList, evalObjType, evalContentId, content.getString("contentname"));
        } else if (HRStringUtils.equals("2", responseMode)) {
            CardEntry cardEntry = view.getControl(view.getPageCache().get("subentry"));
            int[] selectRows = cardEntry.getSelectRows();
            int rowIndex = selectRows[0];
            cardEntry.selectRows(rowIndex);
            Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
            String evaluateType = view.getPageCache().get("cache_evaluatorenum");
            List<DynamicObject> evalObjList;
            if ("1".equals(evaluateType)) {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, null);
            } else {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, evalSubStatusMap);
            }
            if(evalObjList == null || evalObjList.size() == 0) {
                return;
            }
            EVAL_VIEW_CACHE_SERVICE.updateCacheByObjInfo(this.getView(), evalObjList, evalObjType, evalContentId, content.getString("contentname"));

        }
    }

    /**
     * Deletes the selected card row, updates the row count and selects the row that now sits at
     * the same index, or the previous one if the last row went. With 4 rows, deleting index 3
     * selects 2 and curnum becomes 3; deleting index 1 selects 1 and curnum becomes 2.
     */
    private void evalTaskObjDelRollBack(IFormView view, IDataModel model, DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(view);
        Long evalTaskId = loginParam.getEvalTaskId();
        String responseMode = evalTask.getString("responsemode");
        String evalObjType = content.getString("evaledobjtype");
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        if (HRStringUtils.equals("1", responseMode)) {
            CardEntry cardEntry = view.getControl(view.getPageCache().get("subentry"));
            int[] selectRows = cardEntry.getSelectRows();
            model.deleteEntryRow(view.getPageCache().get("subentry"), selectRows[0]);
            int entitySize = view.getModel().getEntryEntity(view.getPageCache().get("subentry")).size();
            model.setValue("totalnum", entitySize);
            if(selectRows[0] == entitySize) {
                cardEntry.selectRows(selectRows[0] - 1);
                model.setValue("curnum", entitySize);
            }else {
                cardEntry.selectRows(selectRows[0]);
                model.setValue("curnum", selectRows[0] + 1);
            }
            int index;
            if(HRStringUtils.equals(evalObjType, "10")) {
                index = model.getEntryCurrentRowIndex("perinfoentity");
            }else {
                index = model.getEntryCurrentRowIndex("orginfoentity");
            }
            // Stores the row now selected as lastIndex for the content, the key setLastEntryValue
            // reads.
            view.getPageCache().put("lastIndex"+evalContentId, String.valueOf(index));
        } else if (HRStringUtils.equals("2", responseMode)) {
        }


        this.getView().getPageCache().get("conItems");
        List<DynamicObject> evalContentList = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalAllContentByTask(this.getView());
        // Refreshes the object info cache for every content of the task. The first content whose
        // object list is empty ends the method, so contents after it keep their old cache entries.
        for (int num = 0; num < evalContentList.size(); num++) {
            evalContentId = evalContentList.get(num).getLong("id");
            Long finalEvalContentId = evalContentId;
            DynamicObject curContent = evalTask.getDynamicObjectCollection("contententryentity").stream().filter(task ->
                    task.get("id").equals(finalEvalContentId)
            ).findFirst().orElse(null);
            if (curContent == null) {
                continue;
            }
            evalObjType = curContent.getString("evaledobjtype");
            Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
            String evaluateType = view.getPageCache().get("cache_evaluatorenum");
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

    /**
     * Reads the login parameters directly, without the proxy-record override. It compares the
     * task's current objects with the cached ones and puts contents that gained objects back to
     * TOEVAL. In response mode "1" it appends a card row for each added object of the current
     * content.
     */
    public void doObjAdd(DynamicObject evalTask) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = Long.parseLong(this.getView().getModel().getDataEntity().getString("concombo"));
        DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentById(this.getView(), evalContentId);

        String evalObjType = content.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        DynamicObject evalTaskWithAllContent = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalTaskWithAllContent(this.getView());
        // Both maps are keyed by content name and then by object id. The compared map holds only
        // the objects that are not cached yet.
        Map<String, Map<Long, Pair<String, String>>> allEvalCompareObjByTask = new EvalViewFormService().getAllEvalCompareObjByTask(evalTaskWithAllContent);
        Map<String, Map<Long, Pair<String, String>>> objInfoByCompare = EVAL_VIEW_CACHE_SERVICE.getObjInfoByCompare(this.getView(), allEvalCompareObjByTask);
        List<DynamicObject> contentByTask = evalOnlineMobFormService.getEvalContentByTask(this.getView(), evalTaskWithAllContent, loginParam);
        List<Long> contentIds = contentByTask.stream().map(con -> con.getLong("id")).collect(Collectors.toList());
        // Stores the ids of the contents visible to this evaluator as JSON.
        this.getView().getPageCache().put("contentIds", SerializationUtils.toJsonString(contentIds));
        // contents with added objects go back to "to evaluate"
        for (Map.Entry<String, Map<Long, Pair<String, String>>> objInfoMap : objInfoByCompare.entrySet()) {
            EVAL_VIEW_CACHE_SERVICE.updateCacheByContentStatus(this.getView(), objInfoMap.getKey(), EvalOnlineStatusEnum.TOEVAL.getCode());
        }
        EVAL_VIEW_CACHE_SERVICE.updateCacheByObjChange(this.getView(), objInfoByCompare, "1");
        // Fetched without the status filter, so added objects are included. The method stops
        // before touching rows when the list is empty.
        List<DynamicObject> evalObjList = evalViewDomainService.getEvalObjByEntryId(content,null);

        if(evalObjList == null || evalObjList.size() == 0) {
            return;
        }
        if (HRStringUtils.equals(responseMode, "1")) {
            evalViewFormService.setConCombo(this.getView(), contentByTask, evalContentId, false);
            EVAL_VIEW_CACHE_SERVICE.updateCacheByContentTask(this.getView(), contentByTask);
            if (objInfoByCompare.get(content.getString("contentname")) != null) {
                // append rows for the newly added objects
                String entityName = this.getView().getPageCache().get("subentry");
                // Keeps only the added objects of this content, in the order of evalObjList.
                List<Long> objIdList = objInfoByCompare.get(content.getString("contentname")).keySet().stream().mapToLong(pair -> pair).boxed().collect(Collectors.toList());
                evalObjList = evalObjList.stream().filter(dy -> objIdList.contains(dy.getLong("id"))).collect(Collectors.toList());
                int index = evalObjList.size();
                boolean isTotalShow = evalViewFormService.isPerTotalShow(responseMode, content.getString("indicatorevaltype"));
                // New rows are appended at the current size, so entitySize is the index of each
                // row as it is created.
                int entitySize = this.getView().getModel().getEntryEntity(entityName).size();
                int scoreAccuracy = content.getInt("scoreaccuracy");
                Map<Boolean, List<String>> discMap = evalViewDomainService.getEvalDiscByContent(content);
                for (DynamicObject subObj : evalObjList) {
                    this.getView().getModel().createNewEntryRow(entityName);
                    CardEntry cardEntry = this.getView().getControl(entityName);
                    evalViewFormService.setInfoStatus(this.getView(), entityName, "", entitySize);
                    String totalStr = ResManager.loadKDString("\u5206", "EvalViewFormService_16", "hrmp-bes-business", new Object[0]);

                    // Each new row starts at zero at the content's precision. scoreAccuracy 2
                    // gives 0.00 followed by the unit text.
                    String total = new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN) + totalStr;
                    if (HRStringUtils.equals(evalObjType, "10")) {
                        this.getView().getModel().setValue("perid", subObj.getLong("id"), entitySize);
                        // Hides the score field when totals are not shown for this response mode
                        // and indicator evaluation type.
                        if (!isTotalShow) {
                            cardEntry.setChildVisible(false, entitySize, "perscore");
                        } else {
                            this.getView().getModel().setValue("perscore", total, entitySize);
                        }
                        evalViewFormService.setPerInfo(this.getView(), entityName, subObj, discMap, entitySize);
                    } else {
                        this.getView().getModel().setValue("orgid", subObj.getLong("id"), entitySize);
                        if (!isTotalShow) {
                            cardEntry.setChildVisible(false, entitySize, "orgscore");
                        } else {
                            this.getView().getModel().setValue("orgscore", total, entitySize);
                        }
                        evalViewFormService.setOrgInfo(this.getView(), entityName, subObj, discMap, entitySize);
                    }
                    entitySize++;
                }
                if (isTotalShow) {
                    Map<Long, String> perTotal = evalViewFormService.getPerTotal(this.getView(), evalTaskId, evalContentId, evalObjType, scoreAccuracy);
                    evalViewFormService.setAllPerTotal(this.getView(), entityName, perTotal);
                }
                // totalnum grows by the number of appended rows. For example 5 rows plus 2 added
                // gives 7.
                int totalNum = Integer.parseInt(this.getView().getModel().getValue("totalnum").toString());
                int total = totalNum + index;
                this.getView().getModel().setValue("totalnum", total);
            }
        }
        // Resets the navigation buttons from curnum and the new totalnum.
        String allow = evalTask.getString("allow");
        evalViewFormService.setInfoEntityButtonCommon(this.getView(), responseMode, this.getModel().getValue("curnum").toString(),
                this.getModel().getValue("totalnum").toString(), allow);
    }

    /**
     * A save runs only the button service's save check for the selected object. Any cancellation
     * happens through args inside that call.
     */
    private void saveOperationValid(BeforeDoOperationEventArgs args, DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        String evalObjType = content.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        evalOnlineButtonFormService.evalOnlineComValidOp(this.getView(), loginParam, objId, evalTask, content, this, args);
    }

    /**
     * Refreshes the row stored under lastIndex for the content. Its status comes from the cache,
     * and its score is the cached score or zero at the content's precision. Nothing happens when
     * no last row is stored.
     */
    private void setLastEntryValue(String evalObjType, Map<Long, String> evalSubStatusMap, Long contentId, String responseMode) {
        String lastIndex = this.getView().getPageCache().get("lastIndex" + contentId);
        if (Objects.nonNull(lastIndex)) {
            int last = Integer.parseInt(lastIndex);
            String status = "B";
            long lastObjId;
            if (HRStringUtils.equals(evalObjType, "10")) {
                DynamicObject objEntity = (DynamicObject) this.getModel().getEntryEntity("perinfoentity").get(last);
                lastObjId = objEntity.getLong("perid");
                status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), contentId, lastObjId);
                evalViewFormService.setInfoStatus(this.getView(), "perinfoentity", status, Integer.parseInt(lastIndex));
            } else {
                DynamicObject objEntity = (DynamicObject) this.getModel().getEntryEntity("orginfoentity").get(last);
                lastObjId = objEntity.getLong("orgid");
                status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), contentId, lastObjId);
                evalViewFormService.setInfoStatus(this.getView(), "orginfoentity", status, Integer.parseInt(lastIndex));
            }

            LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
            loginParam.getEvalTaskId();
            DynamicObject content = EVAL_ONLINE_VIEW_GET_DTO_SERVICE.getEvalContentById(this.getView(), contentId);

            int scoreAccuracy = content.getInt("scoreaccuracy");
            CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
            BigDecimal numerical = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOScore(this.getView(), contentId, lastObjId);
            boolean isTotalShow = evalViewFormService.isPerTotalShow(responseMode, content.getString("indicatorevaltype"));
            if (HRStringUtils.equals("10", evalObjType) ) {
                // The score field is shown unless the object is waived, and hidden again when
                // totals are not shown, so both rules apply.
                if(!HRStringUtils.equals(status, "D")) {
                    cardEntry.setChildVisible(true, last, "perscore");
                }
                if (Objects.nonNull(numerical)) {
                    ((DynamicObject) this.getModel().getEntryEntity("perinfoentity").get(last)).set("perscore", numerical + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                } else {
                    ((DynamicObject) this.getModel().getEntryEntity("perinfoentity").get(last)).set("perscore", new BigDecimal("0").setScale(scoreAccuracy) + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                }
                // The value is set on the data object directly, not through setValue, so this
                // refresh is what makes the card show it.
                this.getView().updateView("perscore", last);
                if (!isTotalShow) {
                    cardEntry.setChildVisible(false, last, "perscore");
                }
            } else if (HRStringUtils.equals(evalObjType, "20")) {
                if(!HRStringUtils.equals(status, "D")) {
                    cardEntry.setChildVisible(true, last, "orgscore");
                }
                if (Objects.nonNull(numerical)) {
                    ((DynamicObject) this.getModel().getEntryEntity("orginfoentity").get(last)).set("orgscore", numerical + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                } else {
                    ((DynamicObject) this.getModel().getEntryEntity("orginfoentity").get(last)).set("orgscore", new BigDecimal("0").setScale(scoreAccuracy) + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                }
                this.getView().updateView("orgscore", last);
                if (!isTotalShow) {
                    cardEntry.setChildVisible(false, last, "orgscore");
                }
            }
        }
    }

    // id of the evaluated object in the current row, 0 if there is none
    private Long getObjId(String evalObjType) {
        // Every type other than "10" reads orgid from orginfoentity. The empty-entry check keeps
        // get from running on an empty list.
        Long objId = 0L;
        if (HRStringUtils.equals(evalObjType, "10")) {
            int index = this.getModel().getEntryCurrentRowIndex("perinfoentity");
            DynamicObjectCollection objEntity = this.getModel().getEntryEntity("perinfoentity");
            if(objEntity == null || objEntity.size() <= 0) {
                return objId;
            }
            // The model's current row index picks the selected card.
            DynamicObject obj = (DynamicObject) this.getModel().getEntryEntity("perinfoentity").get(index);
            objId = obj.getLong("perid");
        } else {
            int index = this.getModel().getEntryCurrentRowIndex("orginfoentity");
            DynamicObjectCollection objEntity = this.getModel().getEntryEntity("orginfoentity");
            if(objEntity == null || objEntity.size() <= 0) {
                return objId;
            }
            DynamicObject obj = (DynamicObject) this.getModel().getEntryEntity("orginfoentity").get(index);
            objId = obj.getLong("orgid");
        }
        return objId;
    }

    /**
     * Brings every card row of a content up to date. With cached totals from caltolscore, each row
     * gets its score, its score field shown and then hidden again if waived, and its status.
     * Without the cache only the waived rows' scores are hidden and statuses refreshed.
     */
    private void setContentOtherCard(String evalObjType, Long contentId, Map<Long, String> evalSubStatusMap) {
        String contentTotalScoreMapStr = this.getView().getPageCache().get("contentTotalScore" + contentId);
        CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
        if (Objects.nonNull(contentTotalScoreMapStr)) {
            Map<Long, BigDecimal> objTotalScoreCache = (Map<Long, BigDecimal>) SerializationUtils.deSerializeFromBase64(contentTotalScoreMapStr);
            if (HRStringUtils.equals(evalObjType, "10")) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("perinfoentity");
                for (int index = 0; index < entryEntity.size(); index++) {
                    DynamicObject dynamicObject = entryEntity.get(index);
                    long perId = dynamicObject.getLong("perid");
                    BigDecimal score = objTotalScoreCache.get(perId);
                    if (Objects.nonNull(score)) {
                        ((DynamicObject) this.getModel().getEntryEntity("perinfoentity").get(index)).set("perscore", score + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                    }
                    String status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), contentId, perId);
                    // Shown first and hidden again for status "D", so a row that is no longer
                    // waived gets its score field back.
                    cardEntry.setChildVisible(true, index, "perscore");
                    if (HRStringUtils.equals("D", status)) {
                        cardEntry.setChildVisible(false, index, "perscore");
                    }
                    evalViewFormService.setInfoStatus(this.getView(), "perinfoentity", status, index);
                    this.getView().updateView("perscore", index);
                }
            } else {
                DynamicObjectCollection objEntity = this.getModel().getEntryEntity("orginfoentity");
                for (int index = 0; index < objEntity.size(); index++) {
                    DynamicObject dynamicObject = objEntity.get(index);
                    long orgId = dynamicObject.getLong("orgid");
                    BigDecimal score = objTotalScoreCache.get(orgId);
                    if (Objects.nonNull(score)) {
                        ((DynamicObject) this.getModel().getEntryEntity("orginfoentity").get(index)).set("orgscore", score + ResManager.loadKDString("\u5206", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                    }
                    String status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), contentId, orgId);
                    cardEntry.setChildVisible(true, index, "orgscore");
                    if (HRStringUtils.equals("D", status)) {
                        cardEntry.setChildVisible(false, index, "orgscore");
                    }
                    evalViewFormService.setInfoStatus(this.getView(), "orginfoentity", status, index);
                    this.getView().updateView("orgscore", index);
                }
            }

        } else {
            // No cached totals: scores stay as they are, only waived rows are hidden and statuses
            // refreshed.
            if (HRStringUtils.equals(evalObjType, "10")) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("perinfoentity");
                for (int index = 0; index < entryEntity.size(); index++) {
                    DynamicObject dynamicObject = entryEntity.get(index);
                    long perId = dynamicObject.getLong("perid");
                    String status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), contentId, perId);
                    if (HRStringUtils.equals("D", status)) {
                        cardEntry.setChildVisible(false, index, "perscore");
                    }
                    evalViewFormService.setInfoStatus(this.getView(), "perinfoentity", status, index);
                    this.getView().updateView("perscore", index);
                }
            } else {
                DynamicObjectCollection objEntity = this.getModel().getEntryEntity("orginfoentity");
                for (int index = 0; index < objEntity.size(); index++) {
                    DynamicObject dynamicObject = objEntity.get(index);
                    long orgId = dynamicObject.getLong("orgid");
                    String status = EVAL_VIEW_CACHE_SERVICE.getEvalOnlineObjDTOStatus(this.getView(), contentId, orgId);
                    if (HRStringUtils.equals("D", status)) {
                        cardEntry.setChildVisible(false, index, "orgscore");
                    }
                    evalViewFormService.setInfoStatus(this.getView(), "orginfoentity", status, index);
                    this.getView().updateView("orgscore", index);
                }
            }
        }
    }

}
