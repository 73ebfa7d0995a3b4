/*
 * Lists the anonymous evaluators of an evaluation task, showing each row's evaluation progress
 * and, when anonymous evaluators log in, their generated account password and generation time. The
 * opening form's custom parameters (taskId, anonmode, specificevaluator, tasksource,
 * evaltaskstatus and others) drive which buttons and columns appear and which task is read. Rows
 * pass through a custom data provider that fills the account fields, then beforePackageData builds
 * a progress map that packageData reads per cell. The return operation stores the selected ids in
 * beforeDoOperation and reuses them in afterDoOperation to relabel error messages and refresh this
 * list and its parent view.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.utils.NumberNameConvertUtils;

/**
 * PROGRESS_MAP and idArr belong to this plugin instance, so they hold whatever this list's most
 * recent page build or return operation wrote.
 */
public class TrackEvaluatorAnoListPlugin extends HRDataBaseList {
    private static final TrackEvaluatorAnonEntityService trackEvaluatorAnonEntityService = new TrackEvaluatorAnonEntityService();
    /**
     * Maps a row's long id to its "completed/total" text; it is replaced as a whole on each
     * beforePackageData call, not merged.
     */
    private Map<Object, String> PROGRESS_MAP = new HashMap<>(16);
    private static final EvalTaskEntityService taskEntityService = new EvalTaskEntityService();
    private static final HRBaseServiceHelper EVAL_TASK_REPOSITORY = HRBaseServiceHelper.create("bes_evaltask");
    /**
     * Primary keys selected when a return passed the status check; read by afterDoProgressReturn
     * to look up evaluator numbers for error messages.
     */
    private Object[] idArr = null;

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts rows by main body sequence, then evaluator number, both ascending.
        e.setOrderBy("evalmainbodyseq asc,evaluatornumber asc");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        // Formats the captain custom parameter's string form through "%s" into the captain field.
        this.getModel().setValue("captain", ResManager.loadKDString("%s", "TrackEvaluatorAnoListPlugin_0"
                , "sihc-soeem-formplugin", parentParam.getCustomParam("captain").toString()));
        String anoMode = (String) parentParam.getCustomParam("anonmode");
        String specifIcEvaluator = (String) parentParam.getCustomParam("specificevaluator");
        ListGridView listGridview = this.getView().getControl("gridview");
        // Proxy record and urge are hidden for every task, before any of the checks below.
        this.getView().setVisible(Boolean.FALSE, "proxyrecord");
        this.getView().setVisible(Boolean.FALSE, "urge");
        String evalMainBody = (String) parentParam.getCustomParam("evalmainbody");

        // tasks from other sources cannot be operated on here
        if (!HRStringUtils.equals("1", (String) parentParam.getCustomParam("tasksource"))) {
            this.getView().setVisible(Boolean.FALSE, "proxyrecord");
            this.getView().setVisible(Boolean.FALSE, "urge");
            this.getView().setVisible(Boolean.FALSE, "return");
            listGridview.setShowSelCheckbox(false);
        }
        // returning is only allowed while the task is in progress
        if (!HRStringUtils.equals(EvalTaskStatusEnum.IN_PROGRESS.getCode(), (String) parentParam.getCustomParam("evaltaskstatus"))) {
            this.getView().setVisible(Boolean.FALSE, "return");
            listGridview.setShowSelCheckbox(false);
        }
        // anonymous accounts are only shown when anonymous evaluators have to log in
        if (!HRStringUtils.equals(specifIcEvaluator, "10")
                || !HRStringUtils.equals(anoMode, "10")) {
            this.getView().setVisible(Boolean.FALSE, "return");
            this.getView().setVisible(Boolean.FALSE, "accountanon");
            listGridview.setShowSelCheckbox(false);
        }

        // When evalmainbody equals "20" the anonymous main body name and weight columns are
        // hidden.
        if (HRStringUtils.equals(evalMainBody, "20")) {
            this.getView().setVisible(Boolean.FALSE, "evalbodynameanon");
            this.getView().setVisible(Boolean.FALSE, "evalbodyweightanon");
        }
    }

    /**
     * Reads the bes_evaltask record with the given id; getData uses it to reach the stored
     * anonymous accounts.
     */
    private DynamicObject getEvalTaskDO(long evalTaskId) {
        return EVAL_TASK_REPOSITORY.queryOne(evalTaskId);
    }

    /**
     * Whether anonymous evaluators log in with generated accounts.
     */
    private boolean isAnnonyNeedLogin() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String anoMode = (String) showParameter.getCustomParam("anonmode");
        String specifIcEvaluator = (String) showParameter.getCustomParam("specificevaluator");
        // Both parameters must equal "10"; if either is missing or different the result is false
        // and the password and generation time columns are dropped.
        return HRStringUtils.equals(specifIcEvaluator, "10")
                && HRStringUtils.equals(anoMode, "10");

    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so each page is fetched normally and then enriched with
        // account details from the task record.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                final DynamicObjectCollection dynamicObjectCollection = super.getData(start, limit);
                boolean annonyNeedLogin = isAnnonyNeedLogin();
                // Skips the extra task lookup when accounts are not in use or the page has no
                // rows.
                if (annonyNeedLogin && CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    final DynamicObject evalTaskDO = getEvalTaskDO(getEvalTaskId());
                    final DynamicObjectCollection contentEntry =
                            evalTaskDO.getDynamicObjectCollection("contententryentity");
                    if (CollectionUtils.isNotEmpty(contentEntry)) {
                        // Only the first content entry of the task is read for accounts.
                        final DynamicObject contentDO = contentEntry.get(0);
                        final DynamicObjectCollection evalAnonyEntry =
                                contentDO.getDynamicObjectCollection("evaluatoranonsubentry");
                        if (CollectionUtils.isNotEmpty(evalAnonyEntry)) {
                            // Copies every stored anonymous account, password and generation time
                            // into holder objects so each page row can be matched by account text.
                            final List<AnonyAccountInfo> anonyAccountInfoList = evalAnonyEntry.stream().map(evalAnonyDO -> {
                                final AnonyAccountInfo anonyAccountInfo = new AnonyAccountInfo();
                                anonyAccountInfo.setAccount(evalAnonyDO.getString("accountanon"));
                                anonyAccountInfo.setAccountPd(evalAnonyDO.getString("passwordanon"));
                                anonyAccountInfo.setGenTime(evalAnonyDO.getDate("generatetime"));
                                return anonyAccountInfo;
                            }).collect(Collectors.toList());
                            // register the password and generation time fields on the page rows
                            final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("soeem_trackevaluatorano");
                            // All rows in one page share a type, so registering on the first row's
                            // type covers every row.
                            final DynamicObjectType dynamicObjectType = dynamicObjectCollection.get(0).getDynamicObjectType();

                            final DynamicProperty accountPdProp = dataEntityType.getProperty("accountanonpd");
                            dynamicObjectType.registerSimpleProperty((DynamicSimpleProperty) accountPdProp);

                            final DynamicProperty genTimeProp = dataEntityType.getProperty("gentime");
                            dynamicObjectType.registerSimpleProperty((DynamicSimpleProperty) genTimeProp);

                            // Each row scans the whole account list, so the work grows with rows
                            // times accounts; the first account whose text equals the row's
                            // accountanon wins.
                            for (DynamicObject pageDataRow : dynamicObjectCollection) {
                                String account = pageDataRow.getString("accountanon");
                                Optional<AnonyAccountInfo> accountInfoOp =
                                        anonyAccountInfoList.stream().filter(anonyAccountInfo -> HRStringUtils.equals(account,
                                                anonyAccountInfo.getAccount())).findFirst();
                                // A row whose account has no stored match keeps the two added
                                // fields empty.
                                if (!accountInfoOp.isPresent()) {
                                    continue;
                                }

                                AnonyAccountInfo anonyAccountInfo = accountInfoOp.get();

                                pageDataRow.set("accountanonpd", anonyAccountInfo.getAccountPd());
                                pageDataRow.set("gentime", anonyAccountInfo.getGenTime());
                            }
                        }
                    }
                }
                return dynamicObjectCollection;
            }
        });
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        // evaluation progress per row, shown as completed/total
        DynamicObjectCollection pageData = evt.getPageData();
        List<Object> pkIds = new ArrayList<>(pageData.size());
        for (DynamicObject pageDatum : pageData) {
            pkIds.add(pageDatum.get("id"));
        }
        DynamicObject[] anoPersons = trackEvaluatorAnonEntityService.queryByPkIds(pkIds);

        // Collectors.toMap throws if two records share an id; ids missing from the query result
        // simply get no entry.
        PROGRESS_MAP = Arrays.stream(anoPersons).collect(Collectors.toMap(dy -> dy.getLong("id")
                , dy -> dy.getString("completeevalnum") + "/" + dy.getString("totalevalnum")));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // Only optreturn has a pre-check; other operation keys pass straight through.
        switch (operateKey) {
            case "optreturn":
                progressReturn(args);
                break;
            default:
                break;
        }
    }

    private void progressReturn(BeforeDoOperationEventArgs args) {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        // taskId is cast directly to Long here, unlike getEvalTaskId, which parses any value and
        // falls back to 0.
        Long taskId = (Long) parentParam.getCustomParam("taskId");
        // The task status is reread from storage at operation time rather than taken from the show
        // parameter, which holds the status from when the page opened.
        DynamicObject taskDy = taskEntityService.queryOneById(taskId);
        String evalTaskStatus = taskDy.getString("evaltaskstatus");
        if (!HRStringUtils.equals(evalTaskStatus, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u53ea\u6709\u201c\u8fdb\u884c\u4e2d\u201d\u7684\u6d4b\u8bc4\u4efb\u52a1\u5141\u8bb8\u9000\u56de\uff0c\u8bf7\u5237\u65b0\u67e5\u770b\u6700\u65b0\u6d4b\u8bc4\u4efb\u52a1\u72b6\u6001\u3002",
                    "TrackEvaluatorReaListPlugin_3", "sihc-soeem-formplugin"));
            // Cancelling stops the return operation, so afterDoOperation does not see the selected
            // ids from this attempt.
            args.setCancel(Boolean.TRUE);
        }else{
            // Saves the selected primary keys for afterDoProgressReturn, which needs them after
            // the operation has run.
            idArr = Arrays.stream(args.getListSelectedData().getPrimaryKeyValues()).toArray();
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Mirrors getData: the password and generation time columns are shown only when anonymous
        // evaluators log in, since only then are they filled.
        if (!isAnnonyNeedLogin()) {
            args.getListColumns().removeIf(iListColumn -> HRStringUtils.equals("accountanonpd", iListColumn.getListFieldKey())
                    || HRStringUtils.equals("gentime", iListColumn.getListFieldKey()));
        }
    }

    /**
     * Reads taskId from the show parameter by its string form, so a Long, Integer or numeric
     * String all parse.
     */
    private Long getEvalTaskId() {
        final FormShowParameter showParameter = this.getView().getFormShowParameter();
        final Object evalTaskObj = showParameter.getCustomParam("taskId");
        if (evalTaskObj == null) {
            return 0L;
        }
        try {
            // For example a parameter of "12345" yields 12345, while null or "abc" yields 0.
            return Long.parseLong(String.valueOf(evalTaskObj));
        } catch (Exception exception) {
            // an unparsable id falls back to 0
        }
        return 0L;
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // Looks up the row id in the map built by beforePackageData for this page; a missing id
        // gives null, which is then shown for the progress cell.
        String progress = PROGRESS_MAP.get(evt.getRowData().get("id"));
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        // Only the evalprogress column is overwritten; other columns keep their default
        // formatting.
        if (HRStringUtils.equals(fieldKey, "evalprogress")) {
            evt.setFormatValue(progress);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // progressdetail opens the detail tab; optreturn runs the post-return handling; other keys
        // do nothing here.
        switch (operateKey) {
            case "progressdetail":
                showProgressDetail(args);
                break;
            case "optreturn":
                afterDoProgressReturn(args);
                break;
            default:
                break;
        }
    }

    private void showProgressDetail(AfterDoOperationEventArgs args) {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Uses only the first successful key, so the detail opens for one evaluator even if
        // several rows were selected.
        Object personId = successPkIds.get(0);
        DynamicObject evaluatorDy = trackEvaluatorAnonEntityService.queryOnById(personId);
        String anoMode = (String) parentParam.getCustomParam("anonmode");

        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_trackevaldetail");
        // Building the page id from the parent's page id plus the evaluator id gives each
        // evaluator one tab per parent page, so opening the same evaluator again reuses that id.
        param.setPageId(this.getView().getParentView().getPageId() + "_" + personId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("\u8fdb\u5ea6\u8be6\u60c5-%s", "TrackEvaluatorReaListPlugin_5",
                "sihc-soeem-formplugin", evaluatorDy.getString("evaluatornumber")));
        param.setCustomParam("taskId", parentParam.getCustomParam("taskId"));
        param.setCustomParam("contentId", parentParam.getCustomParam("contentId"));
        param.setCustomParam("anonmode", anoMode);
        // realorcryptonym is always passed as "2" from this list; taskId, contentId and anonmode
        // are forwarded unchanged.
        param.setCustomParam("realorcryptonym", "2");
        param.setCustomParam("id", personId);

        this.getView().showForm(param);
    }

    private void afterDoProgressReturn(AfterDoOperationEventArgs args) {

        // On a failed or partly failed return the saved ids are used to rewrite error messages,
        // then cleared.
        Boolean isSuccess = args.getOperationResult().isSuccess();
        if (!isSuccess) {
            handleOperationResult(args.getOperationResult(),idArr, args);
            idArr = null;
        }
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Any successful row triggers a refresh of this list and of the parent's tree, and
        // sendFormAction pushes the parent view's pending updates to the client.
        if(successPkIds.size()!=0){
            this.getView().invokeOperation("refresh");
            this.getView().getParentView().invokeOperation("refreshtree");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    private void handleOperationResult(OperationResult operationResult, Object[] idArr, AfterDoOperationEventArgs args) {
        // Loads the anonymous evaluator records for the saved ids and maps each id to the value
        // NumberNameConvertUtils returns for it.
        DynamicObject[] anoPersons = HRBaseServiceHelper.create("bes_trackevaluatoranon").loadDynamicObjectArray(idArr);
        Map<Long, String> numberNameMap = NumberNameConvertUtils.getIdNumberMap(anoPersons);
        // prefix each error message with the evaluator number when several rows were returned
        if (idArr.length > 1){
            for (IOperateInfo iOperateInfo : operationResult.getAllErrorOrValidateInfo()) {
                OperateInfo operateInfo = (OperateInfo) iOperateInfo;
                String message = operateInfo.getMessage();
                // Each message is split on the separator character and the part before it is
                // replaced by the mapped value, for example "X" then separator then "reason" with
                // a mapped "E001" becomes "E001" then separator then "reason".
                String[] msg = message.split("\uff1a");
                String appendMsg = numberNameMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
                // Messages whose key has no mapped value keep their original text.
                if (HRStringUtils.isNotEmpty(appendMsg)){
                    operateInfo.setMessage(appendMsg + "\uff1a" + msg[1]);
                }
            }
        }
    }


    /**
     * Holds one stored anonymous account's text, password and generation time so getData can match
     * it to a page row by account text.
     */
    private static class AnonyAccountInfo {
        private String account;
        private String accountPd;
        private Date genTime;

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getAccountPd() {
            return accountPd;
        }

        public void setAccountPd(String accountPd) {
            this.accountPd = accountPd;
        }

        public Date getGenTime() {
            return genTime;
        }

        public void setGenTime(Date genTime) {
            this.genTime = genTime;
        }
    }
}
