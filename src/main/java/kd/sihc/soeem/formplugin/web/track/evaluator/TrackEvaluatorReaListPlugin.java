/*
 * Backs the list of named evaluators for one evaluation task, with a computed progress column and
 * the proxy-evaluation, urge, return and progress-detail actions. Task ids, content ids and status
 * come from the custom params of the form that opened this list. For urge and return,
 * beforeDoOperation checks the task and message template and saves the selected keys and template
 * id in instance fields. afterDoOperation then reads those fields to rewrite error text and to send
 * messages. beforePackageData fills PROGRESS_MAP for the page before packageData reads it once per
 * cell.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListGridView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.utils.NumberNameConvertUtils;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;

/**
 * @Description 实名测评者跟踪列表
 */
public class TrackEvaluatorReaListPlugin extends HRDataBaseList {

    /**
     * Primary keys of the rows selected for urge or return, saved before the operation runs and
     * read by handleOperationResult if it fails; each instance of this plugin holds its own value.
     */
    private Object[] idArr = null;
    /**
     * Message template id chosen in beforeDoOperation and used by sendMsgMethod, which sets it
     * back to null after sending.
     */
    private Long msgTplId = null;
    private static final TrackEvaluatorRealEntityService trackEvaluatorRealEntityService = new TrackEvaluatorRealEntityService();
    private static final EvalMsgSendDomainService evalMsgSendDomainService = new EvalMsgSendDomainService();
    private static final EvalTaskEntityService evalTaskEntityService = new EvalTaskEntityService();
    /**
     * Maps an evaluator id (Long) to a "completed/total" string; beforePackageData replaces the
     * whole map for each page rather than adding to it.
     */
    private Map<Object, String> PROGRESS_MAP = new HashMap<>(16);
    private static final Log LOG = LogFactory.getLog(TrackEvaluatorReaListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts by evaluator source, then outsider number, then id, so rows with equal source and
        // number still come back in a stable order across pages.
        e.setOrderBy("evaluatorsource asc,evaloroutnumber asc,id asc");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 设置不可复选的行
        ListGridView listGridview = this.getView().getControl("gridview");
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        // Copies the captain value passed by the opening form into this list's model.
        this.getModel().setValue("captain", parentParam.getCustomParam("captain"));
        // 当前应用标识
        String appId = this.getView().getFormShowParameter().getAppId();
        // Hides the three action buttons and the row checkboxes unless all three hold: tasksource
        // is "1", specificevaluator is not "20", and the task status param is in progress.
        if (!HRStringUtils.equals("1", (String) parentParam.getCustomParam("tasksource")) || HRStringUtils.equals((String) parentParam.getCustomParam("specificevaluator"), "20")
                || !HRStringUtils.equals((String) parentParam.getCustomParam("evaltaskstatus"), EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            this.getView().setVisible(Boolean.FALSE, "proxyrecord");
            this.getView().setVisible(Boolean.FALSE, "urge");
            this.getView().setVisible(Boolean.FALSE, "return");
            listGridview.setShowSelCheckbox(false);
        }
        // Runs after the hiding block, so an in-progress task opened from app "soecadm" gets urge
        // and the checkboxes back even if they were just hidden; proxyrecord and return stay
        // hidden.
        if (HRStringUtils.equals((String) parentParam.getCustomParam("evaltaskstatus"), EvalTaskStatusEnum.IN_PROGRESS.getCode()) && HRStringUtils.equals("soecadm", appId)) {
            this.getView().setVisible(Boolean.TRUE, "urge");
            listGridview.setShowSelCheckbox(true);
        }
    }

    @Override public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        Long taskId = (Long)parentParam.getCustomParam("taskId");
        // Reads the status from the stored task, not from the page param, so an urge or return is
        // checked against the task's current state; if the task is not found, the operation goes
        // ahead with no checks.
        DynamicObject taskDy = evalTaskEntityService.queryOneById(taskId);
        if (Objects.isNull(taskDy)) {
            return;
        }
        String evalTaskStatus = taskDy.getString("evaltaskstatus");
        switch (operateKey) {
        case "optproxyrecord":
            progressProxyRecord(args);
            break;
        case "opturge":
            progressUrge(args, taskId, evalTaskStatus);
            break;
        case "optreturn":
            progressReturn(args, taskId, evalTaskStatus);
            break;
        default:
            break;
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection pageData = evt.getPageData();
        // Collects the primary keys of the rows on the current page only.
        List<Object> pkIds = new ArrayList<>(pageData.size());
        for (DynamicObject pageDatum : pageData) {
            pkIds.add(pageDatum.get("id"));
        }
        DynamicObject[] realPersons = trackEvaluatorRealEntityService.queryByPkIds(pkIds);
        // Example: completeevalnum 3 and totalevalnum 5 give "3/5"; toMap throws on a duplicate
        // key, which primary keys from one page do not produce.
        PROGRESS_MAP = Arrays.stream(realPersons).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> {
            return dy.getString("completeevalnum") + "/" + dy.getString("totalevalnum");
        }));
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // A row whose id is not in the map gets null here.
        String progress = PROGRESS_MAP.get(evt.getRowData().get("id"));
        AbstractColumnDesc source = (AbstractColumnDesc)evt.getSource();
        String fieldKey = source.getFieldKey();
        // Only the evalprogress column gets the progress text; every other column keeps its normal
        // formatting.
        if (HRStringUtils.equals(fieldKey, "evalprogress")) {
            evt.setFormatValue(progress);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
        case "progressdetail":
            showProgressDetail(args);
            break;
        case "optproxyrecord":
            showProxyRecordForm(args);
            break;
        case "opturge":
            afterDoProgressUrge(args);
            break;
        case "optreturn":
            afterDoProgressReturn(args);
            break;
        default:
            break;
        }
    }

    /**
     * Checks that the task is in progress, then looks up the RETURN message template and asks
     * whether messages are needed for this task; the return is cancelled with a tip if no usable
     * template is found, so a missing template blocks the return itself.
     */
    private void progressReturn(BeforeDoOperationEventArgs args, Long taskId, String evalTaskStatus) {
        // 单据状态校验
        if (!HRStringUtils.equals(evalTaskStatus, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“进行中”的测评任务允许退回，请刷新查看最新测评任务状态。", "TrackEvaluatorReaListPlugin_3", "sihc-soeem-formplugin", new Object[0]));
            args.setCancel(Boolean.TRUE);
        }
        // 消息模板
        Long returnTplId = evalMsgSendDomainService.mateMsgTemp(EvalMsgOpEnum.RETURN);
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(taskId);
        if (!Objects.isNull(returnTplId)
            && evalMsgSendDomainService.isNeedSendMsg(taskIds, EvalMsgOpEnum.RETURN)) {
            // Saves the selected keys so afterDoProgressReturn can map failures back to evaluator
            // numbers and names.
            idArr = Arrays.stream(args.getListSelectedData().getPrimaryKeyValues()).toArray();
            msgTplId = returnTplId;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("退回失败：未找到符合条件的消息模板。", "TrackEvaluatorReaListPlugin_2", "sihc-soeem-formplugin", new Object[0]));
            args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * Same checks as progressReturn, but using the URGING template and the urge messages.
     */
    private void progressUrge(BeforeDoOperationEventArgs args, Long taskId, String evalTaskStatus) {
        // 单据状态校验
        if (!HRStringUtils.equals(evalTaskStatus, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“进行中”的测评任务允许催办，请刷新查看最新测评任务状态。", "TrackEvaluatorReaListPlugin_6", "sihc-soeem-formplugin", new Object[0]));
            args.setCancel(Boolean.TRUE);
        }
        // 消息模板
        Long urgeMsgId = evalMsgSendDomainService.mateMsgTemp(EvalMsgOpEnum.URGING);
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(taskId);
        if (!Objects.isNull(urgeMsgId)
            && evalMsgSendDomainService.isNeedSendMsg(taskIds, EvalMsgOpEnum.URGING)) {
            idArr = Arrays.stream(args.getListSelectedData().getPrimaryKeyValues()).toArray();
            msgTplId = urgeMsgId;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("催办失败：未找到符合条件的消息模板。", "TrackEvaluatorReaListPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * Proxy evaluation opens a form for one evaluator, so it is cancelled when more than one row
     * is selected; showProxyRecordForm relies on this when it takes only the first key.
     */
    private void progressProxyRecord(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if (listSelectedData.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("每次只能为一位评价者进行“代评价”。", "TrackEvaluatorReaListPlugin_0", "sihc-soeem-formplugin", new Object[0]));
            args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * On failure, error messages are rewritten before idArr is cleared; messages then go only to
     * keys that succeeded, and msgTplId is cleared at the end even when nothing succeeded.
     */
    private void afterDoProgressReturn(AfterDoOperationEventArgs args) {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        Boolean isSuccess = args.getOperationResult().isSuccess();
        if (!isSuccess) {
            handleOperationResult(args.getOperationResult(), idArr);
            idArr = null;
        }
        Long taskId = (Long)parentParam.getCustomParam("taskId");
        LOG.info("TrackEvaluatorReaListPlugin.afterDoOperation.afterDoProgressReturn taskId:{},msgTplId:{}", taskId, msgTplId);
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // A partly failed batch still has success keys, so those evaluators get the return message
        // even though isSuccess was false above.
        if (successPkIds.size() != 0) {
            sendMsgMethod(taskId, successPkIds, EvalMsgOpEnum.RETURN);
            // Refreshes the parent's tree and pushes that change to the client, then redraws this
            // list.
            this.getView().getParentView().invokeOperation("refreshtree");
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().updateView();
        }
        msgTplId = null;
    }

    /**
     * Same flow as afterDoProgressReturn without the parent refresh; here msgTplId is cleared only
     * inside sendMsgMethod, so only when at least one key succeeded.
     */
    private void afterDoProgressUrge(AfterDoOperationEventArgs args) {
        Boolean isSuccess = args.getOperationResult().isSuccess();
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        if (!isSuccess) {
            handleOperationResult(args.getOperationResult(), idArr);
            idArr = null;
        }
        Long taskId = (Long)parentParam.getCustomParam("taskId");
        LOG.info("TrackEvaluatorReaListPlugin.afterDoOperation.afterDoProgressUrge taskId:{},msgTplId:{}", taskId, msgTplId);
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (successPkIds.size() != 0) {
            sendMsgMethod(taskId, successPkIds, EvalMsgOpEnum.URGING);
        }
    }

    /**
     * Loads the evaluator records that succeeded and splits them by source: "2" adds the outsider
     * entry id and "1" adds the internal person id, while other sources are skipped. The sets
     * remove duplicates, and the messages are sent with the template id saved before the
     * operation.
     */
    private void sendMsgMethod(Long taskId, List<Object> successPkIds, EvalMsgOpEnum sceneEnum) {
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(taskId);
        // 按评价者来源分为外部人员和内部人员集合
        Set<Long> realOutsiderIds = new HashSet<>();
        Set<Long> realInnerIds = new HashSet<>();
        // 加载操作成功的实名测评者
        Object[] pkIdArray = successPkIds.toArray();
        DynamicObject[] realEvaluatorDys = HRBaseServiceHelper.create("bes_trackevaluatorreal").loadDynamicObjectArray(pkIdArray);
        for (DynamicObject realEvaluatorDy : realEvaluatorDys) {
            String source = realEvaluatorDy.getString("evaluatorsource");
            switch (source) {
            case "2":
                realOutsiderIds.add(realEvaluatorDy.getLong("evaloutsiderentryid"));
                break;
            case "1":
                realInnerIds.add(realEvaluatorDy.getLong("evalinternalper.id"));
                break;
            default:
                break;
            }
        }
        // The content id comes from the page params, so every message is scoped to the single
        // content entry this list was opened for.
        Long contentId = (Long)this.getView().getFormShowParameter().getCustomParam("contentId");
        Set<Long> contentIds = new HashSet<>(1);
        contentIds.add(contentId);
        LOG.info("TrackEvaluatorReaListPlugin.afterDoOperation.afterDoProgressUrge.sendMsgMethod taskIds:{},msgTplId:{},sceneEnum:{},realOutsiderIds:{},realInnerIds:{}", taskIds, msgTplId, sceneEnum, realOutsiderIds, realInnerIds);
        evalMsgSendDomainService.send(taskIds, msgTplId, sceneEnum, realOutsiderIds, realInnerIds, contentIds);
        msgTplId = null;
    }

    /**
     * Runs only when the operation succeeded; it loads the single selected evaluator and quietly
     * does nothing if the record no longer exists.
     */
    private void showProxyRecordForm(AfterDoOperationEventArgs args) {
        if (args.getOperationResult().isSuccess()) {
            OperationResult operationResult = args.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Object personId = successPkIds.get(0);
            DynamicObject evaluatorDy = trackEvaluatorRealEntityService.queryOnById(personId);
            if (Objects.isNull(evaluatorDy)) {
                return;
            }
            String evaluatorSource = evaluatorDy.getString("evaluatorsource");
            Long empId = evaluatorDy.getLong("evalinternalper.id");
            Long outEntryId = evaluatorDy.getLong("evaloutsiderentryid");
            Long evalBodyId = evaluatorDy.getLong("evalbody.id");
            // 弹出记录表单
            showFormMethod(personId, evaluatorSource, empId, outEntryId, evalBodyId);
        }
    }

    /**
     * Builds the parameters for the online evaluation form soeem_evalonlinepc and opens it in a
     * new main tab as a proxy entry by the current user.
     */
    private void showFormMethod(Object personId, String evaluatorSource, Long empId, Long outEntryId, Long evalBodyId) {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        String evalMainBody = (String)parentParam.getCustomParam("evalmainbody");
        FormShowParameter formParam = new FormShowParameter();
        // For "10" the evaluation body id is passed; for "20" the key is set to null on purpose;
        // any other value leaves the key unset.
        switch (evalMainBody) {
        case "10":
            formParam.setCustomParam("evalbodyId", evalBodyId);
            break;
        case "20":
            formParam.setCustomParam("evalbodyId", null);
            break;
        default:
            break;
        }
        switch (evaluatorSource) {
        case "1":
            // 内部人员
            formParam.setCustomParam("employeeId", empId);
            break;
        case "2":
            // 外部人员
            Long evalTaskId = (Long)parentParam.getCustomParam("taskId");
            Long contentId = (Long)parentParam.getCustomParam("contentId");
            QFilter idFilter = new QFilter("id", "=", evalTaskId);
            idFilter.and(new QFilter("contententryentity.id", "=", contentId));
            idFilter.and(new QFilter("contententryentity.realoutsidersubentry.id", "=", outEntryId));
            List<DynamicObject> outsiderList = evalTaskEntityService.queryOriginalList(
                "contententryentity.realoutsidersubentry.evalorouttel evalorouttel", idFilter.toArray());
            // If no matching sub-entry is found, this throws a business exception and the form is
            // not opened.
            if (outsiderList.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员。", "TrackEvaluatorReaListPlugin_7", "sihc-soeem-formplugin", new Object[0]));
            }
            String evaluatorTel = outsiderList.get(0).getString("evalorouttel");
            // For outsiders, employeeId carries the outsider entry id, and the phone is passed as
            // the evaluator id with id type "1".
            formParam.setCustomParam("employeeId", outEntryId);
            formParam.setCustomParam("evaluatoridtype", "1");
            formParam.setCustomParam("evaluatorid", evaluatorTel);
            break;
        default:
            break;
        }
        formParam.setCustomParam("evaluatorsource", evaluatorSource);
        formParam.setCustomParam("taskId", parentParam.getCustomParam("taskId"));
        formParam.setCustomParam("contentId", parentParam.getCustomParam("contentId"));
        formParam.setCustomParam("ispoxyrecord", "1");
        formParam.setCustomParam("recorderid", UserServiceHelper.getCurrentUserId());
        formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formParam.setFormId("soeem_evalonlinepc");
        formParam.setCaption((String)parentParam.getCustomParam("taskName"));
        // 每位评价者使用独立的pageId
        formParam.setPageId(this.getView().getParentView().getPageId() + "_" + personId + "record");
        this.getView().showForm(formParam);
    }

    /**
     * Opens the progress detail form soeem_trackevaldetail for the first succeeded key, passing
     * the task, content, source, the evaluator's real entry id and realorcryptonym "1".
     */
    private void showProgressDetail(AfterDoOperationEventArgs args) {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (successPkIds.isEmpty()) {
            return;
        }
        Object personId = successPkIds.get(0);
        DynamicObject evaluatorDy = trackEvaluatorRealEntityService.queryOnById(personId);
        if (Objects.isNull(evaluatorDy)) {
            return;
        }
        String evaluatorSource = evaluatorDy.getString("evaluatorsource");
        Object evaluatorId = evaluatorDy.getLong("evaluatorrealentryid");
        Object source = parentParam.getCustomParam("tasksource");
        // 弹出进度详情表单
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_trackevaldetail");
        // 每位评价者使用独立的pageId
        param.setPageId(this.getView().getParentView().getPageId() + "_" + personId + "detail");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The caption's %s is filled with the evaluator's evaloroutname.
        param.setCaption(ResManager.loadKDString("进度详情-%s", "TrackEvaluatorReaListPlugin_5", "sihc-soeem-formplugin", new Object[]{evaluatorDy.getString("evaloroutname")}));
        param.setCustomParam("taskId", parentParam.getCustomParam("taskId"));
        param.setCustomParam("contentId", parentParam.getCustomParam("contentId"));
        param.setCustomParam("evaluatorsource", evaluatorSource);
        param.setCustomParam("realorcryptonym", "1");
        param.setCustomParam("evaluatorid", evaluatorId);
        param.setCustomParam("id", personId);
        param.setCustomParam("tasksource", source);
        this.getView().showForm(param);
    }

    /**
     * 多选时，用实名测评者的编码名称替换错误信息中冒号前的部分
     */
    private void handleOperationResult(OperationResult operationResult, Object[] idArr) {
        if (Objects.isNull(idArr)) {
            return;
        }
        // Loads every selected record, not only the failed ones, to build the
        // id-to-number-and-name lookup.
        DynamicObject[] realPersons = HRBaseServiceHelper.create("bes_trackevaluatorreal").loadDynamicObjectArray(idArr);
        Map<Long, String> numberNameMap = NumberNameConvertUtils.getNumberNameMap(realPersons);
        // With a single selection the messages are left as they are; only multi-row failures are
        // rewritten.
        if (idArr.length > 1) {
            for (IOperateInfo iOperateInfo : operationResult.getAllErrorOrValidateInfo()) {
                OperateInfo operateInfo = (OperateInfo)iOperateInfo;
                String message = operateInfo.getMessage();
                // Splits on the full-width colon and keeps the second piece, for example "X：not
                // allowed" becomes "<number name>：not allowed".
                String[] msg = message.split("：");
                // The pk value is turned into a string and parsed, so it matches the map's Long
                // keys whatever its boxed type.
                String appendMsg = numberNameMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
                // A message whose key has no entry in the map, or only an empty one, keeps its
                // original text.
                if (HRStringUtils.isNotEmpty(appendMsg)) {
                    operateInfo.setMessage(appendMsg + "：" + msg[1]);
                }
            }
        }
    }

}
