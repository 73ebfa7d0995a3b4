/*
 * Drives the action buttons of an evaluation-task tracking form. The task id arrives as the
 * "taskid" custom parameter. beforeDoOperation applies a query-permission check to a fixed set of
 * operations, then either cancels the operation or prepares it: start shows a confirmation, and
 * suspend caches a message template id. afterDoOperation opens the confirmation or modal form for
 * complete, suspend and endevaltask. The real work happens later in confirmCallBack or
 * closedCallBack, which re-check a specific permission, reload the task and change its status.
 * Every handler reloads the task from the database by the same id, so only the page cache entry
 * "msgtplid" carries state between calls.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.utils.NumberNameConvertUtils;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.formplugin.web.evaluation.tpl.AppLogUtils;
import kd.sihc.soeem.formplugin.web.task.list.EvalTaskOperate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The framework calls the overridden event methods, and every handler assumes the "taskid" custom
 * parameter holds the Long id of an existing bes_evaltask row.
 */
public class EvalTrackListButtonPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(EvalTrackListButtonPlugin.class);

    /**
     * These services are resolved once per plugin instance and are used only by the complete
     * check, which queries the person and organization evaluated objects of the task.
     */
    private final TrackEvalObjPerEntityService evalObjPerEntityService =(TrackEvalObjPerEntityService) BesServiceFactory.getService(TrackEvalObjPerEntityService.class);
    private final TrackEvalObjOrgEntityService evalObjOrgEntityService =(TrackEvalObjOrgEntityService)BesServiceFactory.getService(TrackEvalObjOrgEntityService.class);
    /**
     * Used only on the start path, both to load the task array and to save its new status.
     */
    private final EvalTaskEntityService evalTaskEntityService = new EvalTaskEntityService();
    /**
     * Shared helper bound to the bes_evaltask entity; it loads the task by id in every handler and
     * writes the suspended status.
     */
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    private static final EvalMsgSendDomainService EVAL_MSG_SEND_DOMAIN_SERVICE = new EvalMsgSendDomainService();
    private static final IEvalTaskDomainService TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    /**
     * Operation keys that need the query permission on the task before they run; operations not
     * listed skip that check entirely.
     */
    private static final List<String> CHECK_VIEW_PERM_OPERATE = new ArrayList<>(10);

    static {
        CHECK_VIEW_PERM_OPERATE.add("changedeadline");
        CHECK_VIEW_PERM_OPERATE.add("adjustevalrelation");
        CHECK_VIEW_PERM_OPERATE.add("evalqrcode");
        CHECK_VIEW_PERM_OPERATE.add("start");
        CHECK_VIEW_PERM_OPERATE.add("suspend");
        CHECK_VIEW_PERM_OPERATE.add("complete");
        CHECK_VIEW_PERM_OPERATE.add("endevaltask");
        CHECK_VIEW_PERM_OPERATE.add("refresh");
    }

    /**
     * Returns whether the current user may query the given task. If the form was opened with an
     * app id that does not contain "soeem", the check is skipped and true is returned; a null app
     * id falls through to the full check. Otherwise the user first needs the functional permission
     * on soeem_evaltask and then must pass the data rule for this one task id.
     */
    private boolean haveViewPerm(Long evalTaskId) {
        if (!Objects.isNull(this.getView().getFormShowParameter().getAppId())) {
            if (!this.getView().getFormShowParameter().getAppId().contains("soeem")) {
                return true;
            }
        }
        boolean isPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soeem", "soeem_evaltask", "47150e89000000ac");
        if(!isPerm){
            return false;
        }
        long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("soeem").getId();
        Object[] permParams = new Object[]{userId, appId, "soeem_evaltask", "47150e89000000ac", new QFilter[]{new QFilter("id", QCP.equals, evalTaskId)}, Collections.emptyMap()};
        // The data-rule service is called remotely with the user, app, entity, permission item, a
        // filter on this task id and no extra parameters; the returned map is keyed by task id, so
        // the lookup below reads the verdict for exactly this task.
        Map<Long, Boolean> result = (Map)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "matchDataRule", permParams);
        return (Boolean) result.get(evalTaskId);
    }
    /**
     * Runs before each toolbar operation. The task is loaded first because both the permission
     * check and the start date check read it; setting cancel on args stops the operation before
     * the framework executes it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        Object taskID = this.getView().getFormShowParameter().getCustomParam("taskid");
        DynamicObject task = TASK_HELPER.loadDynamicObject(new QFilter("id", QCP.equals, taskID));
        // A denied view permission cancels and returns at once, so the start and suspend checks
        // below never run for that user.
        if (CHECK_VIEW_PERM_OPERATE.contains(operateKey)) {
            boolean haveViewPerm = this.haveViewPerm(task.getLong("id"));
            if (!haveViewPerm) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("无“测评任务”的“查询”权限，请联系管理员。", "EvalTrackListButtonPlugin_22", "sihc-soeem-formplugin", new Object[0]));
                return;
            }
        }
        //点启动按钮时，判断该测评任务是否超过计划结束日期
        if (HRObjectUtils.equals(operateKey, "start")) {
            // Today at midnight at a fixed UTC+8 offset, whatever the server's zone. If
            // planenddate holds that same instant, after() is false, so starting on the planned
            // end date itself is still allowed; from the next day on, the start is cancelled with
            // a tip.
            LocalDate localDate = LocalDate.now();
            Date nowDate = Date.from(localDate.atStartOfDay(ZoneOffset.ofHours(8)).toInstant());
            Date planenddate = task.getDate("planenddate");
            boolean result = nowDate.after(planenddate);
            if (result) {
                this.getView().showTipNotification(ResManager.loadKDString("已超过计划结束日期，请调整后再进行启动。", "EvalTrackListButtonPlugin_4", "sihc-soeem-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // The operation is not cancelled here. The Yes answer is handled under
                // "start_ShowForm" in confirmCallBack, which makes the actual status change.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("start_ShowForm", this);
                this.getView().showConfirm(ResManager.loadKDString("启动后将进入跟踪状态，确定继续？", "EvalTrackListButtonPlugin_5", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
        //点击暂停按钮时，校验是否存在可用的消息模板
        if (HRObjectUtils.equals(operateKey, "suspend")) {
            // The cast requires the custom parameter to be a Long.
            progressSuspend(args, (Long) taskID);
        }
    }

    /**
     * Decides, before the suspend operation runs, whether a suspend message will be sent for this
     * task. If a message is needed but no matching template exists, the operation is cancelled. If
     * a template is found, its id is stored under "msgtplid" for suspendButtonTrue to read after
     * the user confirms. When no message is needed, nothing is cached.
     */
    private void progressSuspend(BeforeDoOperationEventArgs args, Long taskID) {
        List<Long> taskIds = Lists.newArrayListWithExpectedSize(10);
        taskIds.add(taskID);
        boolean isNeedSendMsg = EVAL_MSG_SEND_DOMAIN_SERVICE.isNeedSendMsg(taskIds, EvalMsgOpEnum.SUSPEND);
        if (isNeedSendMsg) {
            Long suspendId = EVAL_MSG_SEND_DOMAIN_SERVICE.mateMsgTemp(EvalMsgOpEnum.SUSPEND);
            if (Objects.isNull(suspendId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("暂停失败，未找到符合条件的消息模板，请检查消息模板数据。", "EvalTrackListButtonPlugin_10", "sihc-soeem-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            } else {
                this.getPageCache().put("msgtplid", suspendId.toString());
            }
        }
    }

    /**
     * Runs after the framework has finished an operation and opens the follow-up dialog for
     * complete, suspend or endevaltask; the callback ids registered here route the user's answer
     * to confirmCallBack or closedCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object taskID = this.getView().getFormShowParameter().getCustomParam("taskid");
        DynamicObject task = TASK_HELPER.loadDynamicObject(new QFilter("id", QCP.equals, taskID));
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("complete")) {
            String status = task.getString("evaltaskstatus");
            // Only an in-progress task gets the completion confirmation; any other status just
            // shows a tip, and nothing else happens for complete.
            if (!HRStringUtils.equals(status, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有“进行中”的测评任务可以操作完成。", "EvalTrackListButtonPlugin_13", "sihc-soeem-formplugin", new Object[0]));
                return;
            }
            // The confirmation text is built from the task. When it comes back empty no dialog is
            // shown, so the completion logic in confirmCallBack is not reached for that click.
            String confirmMsg = EvalTaskOperate.getConfirmMsg(new DynamicObject[]{task}, true);
            if (StringUtils.isNotEmpty(confirmMsg)) {
                this.getView().showConfirm(ResManager.loadKDString("%s，确定继续？", "EvalTaskOperateList_4", "sihc-soeem-formplugin", new Object[]{confirmMsg}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("autoEnd_ShowForm", this));
            }
        }
        if (operateKey.equals("suspend")) {
            this.suspendButtonHandle();
        }
        if (operateKey.equals("endevaltask")) {
            this.showEndEvalTaskForm();
        }
    }

    /**
     * Opens the end-task form modally and passes on the same task id; closedCallBack matches the
     * close callback id "soeem_endevaltask" to handle the returned result.
     */
    private void showEndEvalTaskForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_endevaltask");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("终止", "EvalTrackListButtonPlugin_18", "sihc-soeem-formplugin", new Object[0]));
        CloseCallBack callBack = new CloseCallBack(this, "soeem_endevaltask");
        parameter.setCloseCallBack(callBack);
        Long taskID = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        parameter.setCustomParam("taskid", taskID);
        this.getView().showForm(parameter);
    }

    /**
     * Asks the user to confirm the suspension; the answer reaches confirmCallBack under
     * "button_suspendShowForm".
     */
    private void suspendButtonHandle() {
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("button_suspendShowForm", this);
        this.getView().showConfirm(ResManager.loadKDString("暂停后，评价者将不能进行线上评价，确定暂停？", "EvalTrackListButtonPlugin_8", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * Handles the return of the end-task form. A null return leaves the view untouched and skips
     * the refresh. A failed result is shown as an operation result; success switches the form to
     * view status and shows the end label. The refresh operation runs in both of those cases.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "soeem_endevaltask")) {
            OperationResult operationResult = (OperationResult) closedCallBackEvent.getReturnData();
            if (Objects.isNull(operationResult)) {
                return;
            }
            if (!operationResult.isSuccess()) {
                this.getView().showOperationResult(operationResult);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "EvalTrackListButtonPlugin_16", "sihc-soeem-formplugin", new Object[0]));
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(true, new String[]{"endlabelap"});
                this.getView().updateView();
                this.getView().sendFormAction(this.getView());
            }
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Receives every confirmation answer from this plugin and dispatches on the callback id. The
     * task id is wrapped in a one-element list because the domain and message services take lists.
     * The task array loaded here is used only by the suspend branch.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        Object taskID = this.getView().getFormShowParameter().getCustomParam("taskid");
        List<Long> taskList = new ArrayList<>(1);
        taskList.add((Long) taskID);
        DynamicObject[] task = this.getTaskDy();
        if ("autoEnd_ShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // Completion needs a specific permission item. Without it, the error is shown and also
            // written to the app log, and nothing is changed.
            boolean hasPerm = this.hasPerm("34P3K29SIP9E");
            if (!hasPerm) {
                this.getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("完成", "EvalTrackListButtonPlugin_21", "sihc-soeem-formplugin", new Object[0]), HRBaseUtils.getNoPermMsg(), this.getView().getFormShowParameter().getAppId());
            } else {
                DynamicObject taskDot = TASK_HELPER.loadDynamicObject(new QFilter("id", QCP.equals, taskID));
                taskDot.getInt("completedsubtask");
                String status = taskDot.getString("evaltaskstatus");
                long evalTaskId = taskDot.getLong("id");
                QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.equals,evalTaskId);
                // A completeevalnum of 0 selects evaluated objects that nobody has evaluated yet;
                // the same filter pair is applied to both the person and the organization tables.
                QFilter evalNumFilter = new QFilter("completeevalnum",QCP.equals,0);
                QFilter[] filters = new QFilter[]{evalTaskFilter,evalNumFilter};
                //约束1：评价情况为未评价的单据
                List<DynamicObject> evalObjPer = evalObjPerEntityService.queryOriginalList("id,evaltask,perdatasource,pername,pernumber,telephone", filters);
                // Grouping by evaltask yields at most one key, because the filter already limits
                // the rows to this task. get() below returns null when no unevaluated object
                // exists, and the isNotEmpty checks cover that case.
                Map<Long, List<DynamicObject>> evalObjPerGroup = evalObjPer.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evaltask")));
                List<DynamicObject> evalObjOrg = evalObjOrgEntityService.queryOriginalList("id,evaltask,orgname", filters);
                Map<Long, List<DynamicObject>> evalObjOrgGroup = evalObjOrg.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evaltask")));

                //查看数据里面是否存在“评价情况为未评价”的数据
                List<String> tipEvalObj = Lists.newArrayList();
                List<DynamicObject> evalObjPerNoEvalList = evalObjPerGroup.get(evalTaskId);
                if(CollectionUtils.isNotEmpty(evalObjPerNoEvalList)){
                    // Persons become display strings through the number-name conversion map, while
                    // organizations below use their orgname field directly.
                    Map<Long, String> evaluatorNumber = NumberNameConvertUtils.getNumberNameMapEvalObj(evalObjPerNoEvalList.toArray(new DynamicObject[0]));
                    tipEvalObj.addAll(evaluatorNumber.values());
                }
                List<DynamicObject> evalObjOrgNoEvalList = evalObjOrgGroup.get(evalTaskId);
                if(CollectionUtils.isNotEmpty(evalObjOrgNoEvalList)){
                    List<String> orgNameList = evalObjOrgNoEvalList.stream().map(obj -> obj.getString("orgname")).collect(Collectors.toList());
                    tipEvalObj.addAll(orgNameList);
                }

                // The task is completed only when it is still in progress and no unevaluated
                // person or organization remains; the completed label is then shown.
                if (HRStringUtils.equals(status, EvalTaskStatusEnum.IN_PROGRESS.getCode())&&CollectionUtils.isEmpty(tipEvalObj)) {
                    TASK_DOMAIN_SERVICE.completedEvalTask(taskList);
                    this.getView().setVisible(true, new String[]{"completelabelap"});
                    this.getView().updateView();
                } else {
                    if (!HRStringUtils.equals(status, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有“进行中”的测评任务可以操作完成。", "EvalTrackListButtonPlugin_13", "sihc-soeem-formplugin", new Object[0]));
                        AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("完成", "EvalTrackListButtonPlugin_21", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("只有“进行中”的测评任务可以操作完成。", "EvalTrackListButtonPlugin_13", "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
                        return;
                    } else if(EvalTaskStatusEnum.IN_PROGRESS.getCode().equals(status)&&CollectionUtils.isNotEmpty(tipEvalObj)) {
                        // Each name is wrapped in Chinese quotes and joined with the Chinese
                        // enumeration comma. With unevaluated names A and B and organization X,
                        // the text becomes “A”、“B”、“X”, which is inserted into both the tip and
                        // the app log entry.
                        String tipStr = tipEvalObj.stream().map(nameStr->"“"+nameStr+"”").collect(Collectors.joining("、"));
                        this.getView().showTipNotification(ResManager.loadKDString("被测评对象%s未被评价，不允许操作完成。", "EvalTrackListButtonPlugin_17", "sihc-soeem-formplugin", new Object[]{tipStr}));
                        AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("完成", "EvalTrackListButtonPlugin_21", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("被测评对象%s未被评价，不允许操作完成。", "EvalTrackListButtonPlugin_17", "sihc-soeem-formplugin", new Object[]{tipStr}), this.getView().getFormShowParameter().getAppId());
                        return;
                    }
                }
            }
        }

        if ("start_ShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // Starting needs its own permission item, which is checked only after the user has
            // answered Yes.
            boolean hasPerm = this.hasPerm("1//K7E3YE3D6");
            if (!hasPerm) {
                this.getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("启动", "EvalTrackListButtonPlugin_20", "sihc-soeem-formplugin", new Object[0]), HRBaseUtils.getNoPermMsg(), this.getView().getFormShowParameter().getAppId());
                return;
            }

            DynamicObject taskDot = TASK_HELPER.loadDynamicObject(new QFilter("id", QCP.equals, taskID));
            String status = taskDot.getString("evaltaskstatus");
            // Only status "D", the value suspendButtonTrue writes, may be started. The status is
            // read fresh from the database, so a change made since the dialog opened is taken into
            // account.
            if (!status.equals("D")) {
                this.getView().showTipNotification(ResManager.loadKDString("只有“暂停中”的测评任务允许启动。", "EvalTrackListButtonPlugin_14", "sihc-soeem-formplugin", new Object[0]));
                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("启动", "EvalTrackListButtonPlugin_20", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("只有”暂停中“的测评任务允许启动。", "EvalTrackListButtonPlugin_14", "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
                return;
            } else {
                // The task is reloaded through the entity service, set to the in-progress code and
                // saved before the BEGIN message is sent, so the status is already stored when
                // sending begins.
                DynamicObject[] evalTaskArr = this.getDynamicArrByIds(taskList);
                for (DynamicObject evalTaskObj : evalTaskArr) {
                    evalTaskObj.set("evaltaskstatus", EvalTaskStatusEnum.IN_PROGRESS.getCode());
                }
                this.evalTaskEntityService.save(evalTaskArr);
                EVAL_MSG_SEND_DOMAIN_SERVICE.send(taskList, EvalMsgOpEnum.BEGIN);
                // Shows the suspend button and the in-progress label, then refreshes so the form
                // reflects the new status.
                this.getView().setVisible(true, new String[]{"suspend"});
                this.getView().setVisible(true, new String[]{"inprogresslabelap"});
                this.getView().invokeOperation("refresh");
                this.getView().updateView();
                this.getView().showSuccessNotification(ResManager.loadKDString("启动成功。", "EvalTrackListButtonPlugin_6", "sihc-soeem-formplugin", new Object[0]));
            }
        }
        // This branch is entered for any answer; suspendButtonTrue itself checks for Yes.
        if ("button_suspendShowForm".equals(callBackId)) {
            this.suspendButtonTrue(result, task);
        }
    }

    /**
     * Loads the tasks whose id is in the given list through the entity service; with the
     * one-element list used here, it returns at most one object.
     */
    private DynamicObject[] getDynamicArrByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        return this.evalTaskEntityService.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * Loads the current task as an array through the shared helper; suspendButtonTrue indexes
     * element 0, so it relies on the task existing.
     */
    private DynamicObject[] getTaskDy() {
        Object taskID = this.getView().getFormShowParameter().getCustomParam("taskid");
        return TASK_HELPER.loadDynamicObjectArray(new QFilter("id", QCP.equals, taskID).toArray());
    }

    /**
     * Carries out the suspension after the confirmation. It checks the suspend permission item,
     * and on Yes requires status "C", writes "D" through the helper, and sends the suspend message
     * with the template id cached by progressSuspend.
     */
    private void suspendButtonTrue(MessageBoxResult result, DynamicObject[] task) {
        boolean hasPerm = this.hasPerm("1AQKD3=G8Y8C");
        if (!hasPerm) {
            this.getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
        } else {
            if (MessageBoxResult.Yes.equals(result)) {
                if (!HRStringUtils.equals(task[0].getString("evaltaskstatus"), "C")) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有“进行中”的测评任务允许暂停。", "EvalTrackListButtonPlugin_12", "sihc-soeem-formplugin", new Object[0]));
                    return;
                }
                task[0].set("evaltaskstatus", "D");
                TASK_HELPER.update(task);
                List<Long> suspendTasks = Lists.newArrayListWithExpectedSize(10);
                suspendTasks.add(task[0].getLong("id"));
                // Any exception from sending is logged at info level and swallowed, so the saved
                // status change stands and success is still shown. This includes Long.valueOf
                // failing when no "msgtplid" was cached.
                try {
                    EVAL_MSG_SEND_DOMAIN_SERVICE.send(suspendTasks, Long.valueOf(this.getPageCache().get("msgtplid")), EvalMsgOpEnum.SUSPEND);
                } catch (Exception e) {
                    LOGGER.info("An exception occurred:{} ", e.getMessage());
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("暂停成功。", "EvalTrackListButtonPlugin_9", "sihc-soeem-formplugin", new Object[0]));
                // Makes the start button and the suspended label visible before refreshing.
                this.getView().setVisible(true, new String[]{"start"});
                this.getView().setVisible(true, new String[]{"suspendlabelap"});
                this.getView().invokeOperation("refresh");
                this.getView().updateView();
            }
        }
    }

    /**
     * Checks one specific permission item on soeem_evaltask in the soeem app for the current user;
     * the user id string from the request context is parsed to a long, so it must be numeric.
     */
    private boolean hasPerm(String permItemId) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.hasSpecificPerm(userId, "soeem", "soeem_evaltask", permItemId);
    }
}
