/*
 * Builds the result list of evaluated people for one evaluation task and one content entry, both
 * taken from the form's "taskId" and "contentId" custom parameters. When the content's template
 * uses indicator evaluation type "10", beforeCreateListColumns adds a votes column and a ratio
 * column for each option of the "总体评价" indicator. It records that indicator's id in the page cache
 * under "detailid". beforePackageData then loads each person's vote rows into overallEvalMap, and
 * packageData writes those strings into the matching cells. The content's "scoreaccuracy" sets how
 * many decimals the total score shows in the list and in exports. Operation hooks check org
 * permissions and task status before AI analysis and export, and open the detail and AI assistant
 * forms.
 */
package kd.sihc.soeem.formplugin.web.track.obj;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.DecimalPrecision;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.hrmp.bes.business.domain.application.external.BesHRMPService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.sihc.soeem.business.domain.application.external.AIGaiService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 评估结果列表
 */
public class EvalResultPersonListPlugin extends HRCoreBaseBillList implements HRExportPlugin {

    /**
     * Shared by every instance of the list; it loads the task in beforeCreateListColumns and
     * beforeBindData and loads the content entry in both precision helpers.
     */
    private static final EvalTaskEntityService taskEntityService = new EvalTaskEntityService();
    private static final TrackEvalObjPerEntityService TRACK_EVAL_OBJ_PER_ENTITY_SERVICE = new TrackEvalObjPerEntityService();
    /**
     * Maps a row's primary key to a map from dynamic column key ("optvotes<id>" or "optratio<id>")
     * to the text shown in that cell. It is filled in beforePackageData and read in packageData.
     */
    private final Map<Object, Map<String, Object>> overallEvalMap = new HashMap<>(16);
    /**
     * Keys of the columns added in createColumns; packageData only overrides cells whose field key
     * appears here.
     */
    private final List<String> fieldKeyList = new ArrayList<>(10);

    private static final Log log = LogFactory.getLog(EvalResultPersonListPlugin.class);

    /**
     * Reads the parameter-config entity; afterCreateNewData uses it to read the "aianalysis"
     * switch from record 1010.
     */
    private static final HRBaseServiceHelper REPOSITORY_PARAMETER_CONFIG =  HRBaseServiceHelper.create("soeem_parameterconfig");

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Orders rows by ascending id, so rows keep the same order between refreshes and in
        // exports.
        e.setOrderBy("id asc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        super.beforeCreateListColumns(args);
        // Both ids come from the caller's custom parameters, and the casts expect Long values. The
        // same ids drive the vote query and the precision lookup later.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentId");
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // Picks the content entry whose primary key equals contentId. If none matches, the list
        // keeps its designed columns and only a log line is written.
        Optional<DynamicObject> objectOptional =
                contentEntryEntity.stream().filter(dynamicObject1 -> dynamicObject1.getPkValue().equals(contentId))
                        .findAny();
        if (objectOptional.isPresent()) {
            DynamicObject content = objectOptional.get();
            String indicatorEvalType = content.getDynamicObject("evaltemp").getString("indicatorevaltype");
            // 投票模式才处理指标列
            if(HRStringUtils.equals("10",indicatorEvalType)) {
                // 总体评价不显示总分
                args.getListColumns().removeIf(next -> "totalscore".equals(next.getListFieldKey()));

                // 获取操作列的index，指标结果列插在其前
                int waiverEvalNum = getOperationColumnIndex(args);

                // New columns go into both the flat column list and the first column group. The
                // code expects at least one group to exist.
                List<IListColumn> columns = args.getListColumns();
                ListColumnGroup listColumnGroup = (ListColumnGroup) args.getListGroupColumns().get(0);
                // 过滤出指标名称等于总体评价的指标
                List<DynamicObject> indicatorSubList = content.getDynamicObjectCollection("indicatorsubentry").stream()
                        .filter(dynamicObject1 -> HRStringUtils.equals(dynamicObject1.getString("indicatorname"),
                                ResManager.loadKDString("总体评价", "EvaluationTplEdit_10",
                                        "sihc-soeem-formplugin", new Object[0]))).collect(
                                Collectors.toList());
                // Only the first indicator named "总体评价" is used. Without one, no vote columns are
                // made and "detailid" is not cached, so the later vote steps are skipped.
                if (indicatorSubList.size() > 0) {
                    long detailId = indicatorSubList.get(0).getLong("id");
                    // Keeps the options that belong to this indicator, sorted by "optsindicaseq".
                    // Column order therefore follows option order; options A (seq 1) and B (seq 2)
                    // give A票数, A占比, B票数, B占比.
                    List<DynamicObject> indOptEntry = content.getDynamicObjectCollection("optsubentry").stream()
                            .filter(dynamicObject1 -> dynamicObject1.getLong("indicator") == detailId).sorted(
                                    Comparator.comparing(
                                            dynamicObject1 -> dynamicObject1.getInt("optsindicaseq"))).collect(
                                    Collectors.toList());
                    // 保存指标id
                    this.getPageCache().put("detailid", String.valueOf(detailId));
                    // Counts the columns inserted so far, so each new column lands directly after
                    // the previous one.
                    int index = 0;
                    // 动态生成结果列
                    for (DynamicObject dynamicObject : indOptEntry) {
                        // 生成"[选项名称]票数"形式的指标列
                        String optVotesKey = "optvotes" + dynamicObject.getLong("id");
                        String optVotesTypeName = ResManager.loadKDString("%s票数", "EvalResultPersonListPlugin_0",
                                "sihc-soeem-formplugin",
                                new Object[] {dynamicObject.getString("optname")});
                        // 保存列后更新索引值
                        index = createColumns(waiverEvalNum, columns, listColumnGroup, index, optVotesKey,
                                optVotesTypeName);

                        // 生成"[选项名称]占比"形式的指标列
                        String optRatioKey = "optratio" + dynamicObject.getLong("id");
                        String optRatioTypeName = ResManager.loadKDString("%s占比", "EvalResultPersonListPlugin_1",
                                "sihc-soeem-formplugin",
                                new Object[] {dynamicObject.getString("optname")});
                        // 保存列后更新索引值
                        index = createColumns(waiverEvalNum, columns, listColumnGroup, index, optRatioKey,
                                optRatioTypeName);
                    }
                }
            }
        } else {
            log.info("EvalResultPersonListPlugin.beforeCreateListColumns taskId:{} contentId:{}",
                    taskId, contentId);
        }
    }

    /**
     * 获取操作列的index
     */
    private int getOperationColumnIndex(BeforeCreateListColumnsArgs args) {
        // Finds where the operation column sits, so the added result columns come before it.
        List<IListColumn> listColumns = args.getListColumns();
        // 获取操作列索引值，未找到时取最后一列
        Optional<IListColumn> WaiverEvalNumOptional =
                listColumns.stream().filter(listColumn -> listColumn.getListFieldKey() != null && listColumn
                        .getListFieldKey().equals("listoperationcolumnap")).findFirst();
        // When no operation column exists, a new ListColumn is passed to indexOf. The -1 branch
        // then falls back to the last position, so new columns go before the final column.
        int index = listColumns.indexOf(WaiverEvalNumOptional.orElseGet(ListColumn::new));
        if (index != -1) {
            return index;
        }
        return listColumns.size() - 1;
    }

    /**
     * 生成指标结果列，按顺序插入到操作列之前，返回更新后的索引值
     */
    private int createColumns(int waiverEvalNum, List<IListColumn> columns, ListColumnGroup listColumnGroup, int index,
                              String optKey, String optName) {
        // The column key must match the keys that structOverallEvalMap writes, because packageData
        // looks cells up by field key. Values appear only where a vote row's
        // "evalindicatorentryid" equals the option id used in the key.
        DynamicTextListColumn optVotesTextListColumn = new DynamicTextListColumn();
        optVotesTextListColumn.setParent(listColumnGroup);
        optVotesTextListColumn.setParentViewKey(listColumnGroup.getKey());
        optVotesTextListColumn.setKey(optKey);
        // 设置列的名称为指定规则
        optVotesTextListColumn.setCaption(new LocaleString(optName));
        optVotesTextListColumn.setTextAlign("right");
        listColumnGroup.getItems().add(optVotesTextListColumn);
        // The insert position is the operation column's original index plus the count of earlier
        // inserts. With the operation column at 5, the first new column goes to 5 and the second
        // to 6, which pushes the operation column right.
        columns.add(waiverEvalNum + index, optVotesTextListColumn);
        fieldKeyList.add(optKey);
        // The caller must keep the returned count and pass it back, or later columns would be
        // inserted at the same spot in reverse order.
        index++;
        return index;
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // 获取缓存的指标Id
        String detailId = this.getPageCache().get("detailid");
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentId");
        // Builds the DecimalFormat pattern for total scores and caches it. packageData reads it
        // back for every cell.
        String formatTotalScore = getDecimalFormat(taskId, contentId);
        this.getPageCache().put("totalscoreformat", formatTotalScore);

        if (HRStringUtils.isNotEmpty(detailId)) {
            DynamicObject[] evalResults =
                    TRACK_EVAL_OBJ_PER_ENTITY_SERVICE.queryByTaskIdAndContentId(taskId, contentId);
            // A null result leaves overallEvalMap empty, so vote cells keep their default values.
            if (evalResults != null) {
                structOverallEvalMap(evalResults, detailId);
            }
        }
    }

    /**
     *   显示精度配置
     */
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        log.info("EvalResultPersonListPlugin.beforeShowConfirmMessage start");
        HRExportPlugin.super.beforeShowConfirmMessage(args);
        // The export event carries only a page id. The view is looked up in the current session to
        // read its task and content parameters.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        String accuracy = getAccuracy(view);
        // The digit count travels to beforeWriteData as extParams, for example "2".
        args.setExtParams(accuracy);
        log.info("EvalResultPersonListPlugin.beforeShowConfirmMessage accuracy:{} extParams:{}",accuracy,args.getExtParams());

    }

    /**
     *  导出时按精度配置设置总分列的精度
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        // Looks for the position of the "totalscore" caption, which is also the column's position
        // in every data row. If the search ends at the list size, no such column exists and the
        // rows are left as they are.
        List<KeyValue> fieldCaptions = args.getFieldCaptions();
        log.info("EvalResultPersonListPlugin.beforeWriteData extParams:{}",args.getExtParams());
        //获取总分列,kv中key=字段key，value=字段标题
        int totalScoreIndex =0;
        while (totalScoreIndex<fieldCaptions.size()) {
            if (HRStringUtils.equals(fieldCaptions.get(totalScoreIndex).key,"totalscore")){
                break;
            }
            ++totalScoreIndex;
        }
        if (totalScoreIndex!=fieldCaptions.size()){
            List<List<Object>> listDataRows = args.getListDataRows();
            for (List<Object> listDataRow : listDataRows) {
                // Each total-score cell is expected to be a DecimalPrecision. Its precision is set
                // from extParams, which must parse as an integer, for example "2" from
                // getAccuracy.
                DecimalPrecision o = (DecimalPrecision)listDataRow.get(totalScoreIndex);
                o.setPrecision(Integer.parseInt(args.getExtParams()));
            }
        }
    }

    /**
     * 投票表格中添加候选人投票结果进行显示
     */
    @Override
    public void packageData(PackageDataEvent pkd) {
        super.packageData(pkd);
        // 获取缓存的指标id
        String detailId = this.getPageCache().get("detailid");
        // The pattern comes from the cache that beforePackageData fills. For pattern "0.00", a
        // total score of 85.456 is shown as "85.46".
        DecimalFormat formatTotalScore = new DecimalFormat(this.getPageCache().get("totalscoreformat"));
        if (HRStringUtils.equals("totalscore", ((AbstractColumnDesc)pkd.getSource()).getFieldKey())) {
            BigDecimal totalScore = pkd.getRowData().getBigDecimal("totalscore");
            pkd.setFormatValue(formatTotalScore.format(totalScore));
        }
        if (HRStringUtils.isNotEmpty(detailId)) {
            String fieldKey = ((AbstractColumnDesc)pkd.getSource()).getFieldKey();
            Object pkValue = pkd.getRowData().getPkValue();
            // Only the dynamic vote columns are overridden. A row with no entry in overallEvalMap
            // keeps its default text.
            if (fieldKeyList.contains(fieldKey)) {
                Map<String, Object> EvalMap = overallEvalMap.get(pkValue);
                Optional.ofNullable(EvalMap).ifPresent(Eval -> pkd.setFormatValue(EvalMap.get(fieldKey)));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        Object taskID =  getView().getFormShowParameter().getCustomParam("taskId");
        QFilter filter = new QFilter("id","=",taskID);
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("bes_evaltask");
        // Reads only the task status. "downloadreport" is shown only when the status is "E".
        DynamicObject taskDy = taskHelper.queryOne("evaltaskstatus",new QFilter[] {filter});
        String status = taskDy.getString("evaltaskstatus");
        getView().setVisible(HRStringUtils.equals("E",status), new String[] {"downloadreport"});
        //任务未结束，不显示AI分析按钮
        //soeem_parameterconfig：1010 ai分析开关
        DynamicObject dynamicObject = REPOSITORY_PARAMETER_CONFIG.queryOne(1010L);
        // Throws NullPointerException if config record 1010 is missing, which stops the rest of
        // the setup.
        Objects.requireNonNull(dynamicObject);
        // AI analysis needs both the config flag and a task status of "E" or "C".
        final boolean isShowAnalysis = dynamicObject.getBoolean("aianalysis")&&
                Lists.newArrayList("E", "C").contains(status);
        getView().setVisible(isShowAnalysis,new String[] {"aianalysis"});
    }

    /**
     * 测评内容存在两条及以上时，标题为评估内容名称;
     * 评估内容只存在一条时，标题为测评任务结果
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // The choice depends on the number of content entries in the task, not on which content is
        // open.
        if (contentEntryEntity.size()>1){
            String contentName = (String) this.getView().getFormShowParameter().getCustomParam("contentName");
            // The format only inserts the content name passed by the caller, so a null name still
            // goes through the resource text.
            this.getModel().setValue("title",
                    ResManager.loadKDString("%s", "EvalResultPersonListPlugin_2",
                    "sihc-soeem-formplugin", new Object[] {contentName}));
        }else {
            this.getModel().setValue("title", ResManager.loadKDString("测评任务结果", "EvalResultPersonListPlugin_3",
                    "sihc-soeem-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Two checks run in turn. The org permission check can cancel the operation, and the
        // status check still runs afterward, so both notifications can appear.
        if("aianalysis".equals(operateKey)){
            //人才发展权限控制
            if (Objects.nonNull(this.getView().getFormShowParameter().getAppId()) &&this.getView().getFormShowParameter().getAppId().contains("soeem")){
                Object evalTaskId = getView().getFormShowParameter().getCustomParam("taskId");
                // Without a taskId, the permission check is skipped and the operation goes on.
                if(evalTaskId != null){
                    DynamicObject evalTaskDO = HRBaseServiceHelper.create("bes_evaltask").queryOne("org", Long.parseLong(String.valueOf(evalTaskId)));
                    Pair<Boolean, String> pair = new BesHRMPService().checkHavePermOrg("soeem_evaltask",
                            "soeem",evalTaskDO.getLong("org.id"), "4Y=SJHQRHU3K");
                    // The left value tells whether access is allowed, and the right value holds
                    // the message shown when it is not.
                    if (!pair.getLeft()) {
                        getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                    }
                }
            }else{
                Object evalTaskId = getView().getFormShowParameter().getCustomParam("taskId");
                if(evalTaskId != null){
                    DynamicObject evalTaskDO = HRBaseServiceHelper.create("bes_evaltask").queryOne("org", Long.parseLong(String.valueOf(evalTaskId)));
                    Pair<Boolean, String> pair = new BesHRMPService().checkHavePermOrg("soecadm_evaltracklist",
                            "soecadm",evalTaskDO.getLong("org.id"), "4Y=SJHQRHU3K");
                    if (!pair.getLeft()) {
                        getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                    }
                }
            }
            //校验选中的数据是否有未完成的数据
            List<Long> collect =
                    ((ListView)getView()).getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            DynamicObject[] objinfoperentry = new TrackEvalObjPerEntityService().query("evalstatus",new QFilter("id","in",collect).toArray());

            // Every selected row must have status "B". One row with any other status cancels the
            // analysis. If the query returns no rows, nothing is cancelled.
            boolean present =
                    Arrays.stream(objinfoperentry).anyMatch(item -> !"B".equals(item.getString("evalstatus")));
            if (present){
                getView().showTipNotification(ResManager.loadKDString("请选择评价任务状态为“已完成”的被测评对象进行分析。","EvalResultPersonListPlugin_8","sihc-soeem-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        // Export uses the same app-based permission split as AI analysis but passes a different
        // permission string. Status is not checked.
        if("export_from_list_hr".equals(operateKey)){
            //人才发展权限控制
            if (Objects.nonNull(this.getView().getFormShowParameter().getAppId()) &&this.getView().getFormShowParameter().getAppId().contains("soeem")){
                Object evalTaskId = getView().getFormShowParameter().getCustomParam("taskId");
                if(evalTaskId != null){
                    DynamicObject evalTaskDO = HRBaseServiceHelper.create("bes_evaltask").queryOne("org", Long.parseLong(String.valueOf(evalTaskId)));
                    Pair<Boolean, String> pair = new BesHRMPService().checkHavePermOrg("soeem_evaltask",
                            "soeem",evalTaskDO.getLong("org.id"), "4730fc9f000004ae");
                    if (!pair.getLeft()) {
                        getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                    }
                }
            }else{
                Object evalTaskId = getView().getFormShowParameter().getCustomParam("taskId");
                if(evalTaskId != null){
                    DynamicObject evalTaskDO = HRBaseServiceHelper.create("bes_evaltask").queryOne("org", Long.parseLong(String.valueOf(evalTaskId)));
                    Pair<Boolean, String> pair = new BesHRMPService().checkHavePermOrg("soecadm_evaltracklist",
                            "soecadm",evalTaskDO.getLong("org.id"), "4730fc9f000004ae");
                    if (!pair.getLeft()) {
                        getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                    }
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("progressdetail".equals(operateKey)) {
            showProgressDetail(args);
        }else if ("aianalysis".equals(operateKey)) {
            // The assistant opens only when the operation succeeded, so a cancel in
            // beforeDoOperation also stops it.
            if(args.getOperationResult().isSuccess()){
                AIGaiService.getInstance().showAssistant(getView());
            }
        }else if ("aianalysisdata".equals(operateKey)) {
            // This opens the data assistant without checking the operation result.
            AIGaiService.getInstance().showAssistantData(getView());
        }
    }

    /**
     * 查看结果详情
     * @param args AfterDoOperationEventArgs
     */
    private void showProgressDetail(AfterDoOperationEventArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Only the first successful primary key is used, so a detail page opens for one person
        // even when several rows are selected. An empty success list throws an error here.
        Object personId = successPkIds.get(0);
        DynamicObject evalObjPerDy = TRACK_EVAL_OBJ_PER_ENTITY_SERVICE.queryOnById(personId);
        // Two loads are needed: one gives "objinfoperentryid" for the detail page, and the other
        // gives "pername" for the page caption.
        DynamicObject allPropById = TRACK_EVAL_OBJ_PER_ENTITY_SERVICE.queryAllPropById(Long.valueOf(personId.toString()));
        Object objInfoPerEntryId = evalObjPerDy.get("objinfoperentryid");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_evalobjprodetail");
        //设置弹框类型
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置弹窗页面标题
        param.setCaption(
                ResManager.loadKDString("结果详情-%s", "EvalResultPersonListPlugin_4",
                        "sihc-soeem-formplugin", new Object[] {allPropById.getString("pername")}));
        // The page id is the parent view's page id followed by the person id, so each person gets
        // a separate page id.
        param.setPageId(this.getView().getParentView().getPageId() + personId);
        // 设置自定义参数，评估对象类型、任务id、评估内容id，任务评估对象id,评估结果当前表id，来源
        param.setCustomParam("evaledobjtype",
                "10");
        param.setCustomParam("taskId",
                formShowParameter.getCustomParam("taskId"));
        param.setCustomParam("contentId",
                formShowParameter.getCustomParam("contentId"));
        param.setCustomParam("objinfoperentryid", objInfoPerEntryId);
        param.setCustomParam("id", personId);
        param.setCustomParam("source", "evalresult");
        this.getView().showForm(param);
    }

    /**
     * 构建投票结果，保存到map中
     * @param evalResults 所有被测评人的评估结果
     */
    private void structOverallEvalMap(DynamicObject[] evalResults, String detailId) {
        // Each person gets one map, even when empty. Only vote rows whose "indicator" equals the
        // cached detail id are used.
        for (DynamicObject dynamicObject : evalResults) {
            DynamicObjectCollection noScoreEntry = dynamicObject.getDynamicObjectCollection("noscoreentry");

            List<DynamicObject> noScoreEntryById = noScoreEntry.stream()
                    .filter(noScore -> (noScore.getLong("indicator") == Long.parseLong(
                            detailId))).collect(Collectors.toList());
            Map<String, Object> map = new HashMap<>(2);
            for (DynamicObject noScore : noScoreEntryById) {
                long evalIndicatorId = noScore.getLong("evalindicatorentryid");
                double optVotes = noScore.getBigDecimal("optvotes").doubleValue();
                double optRatio = noScore.getBigDecimal("optratio").doubleValue();
                // Numbers are formatted in the default locale with at most 10 decimals and HALF_UP
                // rounding. A ratio of 0.25 becomes "25%", a ratio of 0.123456789012 becomes
                // "12.3456789012%", and 3 votes become "3". Large counts may get locale grouping,
                // such as "1,234".
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(10);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                String format = numberFormat.format(optRatio * 100);
                String optRatioString = format + "%";
                String optVotesString = numberFormat.format(optVotes);
                // These keys match the column keys from createColumns only when
                // "evalindicatorentryid" equals the option id.
                map.put("optvotes" + evalIndicatorId, optVotesString);
                map.put("optratio" + evalIndicatorId, optRatioString);
            }
            overallEvalMap.put(dynamicObject.getPkValue(), map);
        }
    }

    private String getDecimalFormat(Long taskId, Long contentId) {
        // Finds the content entry with id contentId and builds a pattern with one "0" per decimal
        // digit. A "scoreaccuracy" of 2 gives "0.00"; a value of 0, or a missing entry, gives "0",
        // which shows whole numbers.
        DynamicObject evalTask = taskEntityService.queryContentByTaskIdAndContentId(taskId, contentId);
        DynamicObjectCollection contentEntry = evalTask.getDynamicObjectCollection("contententryentity");
        Optional<DynamicObject> filterContentEntry = contentEntry.stream().filter(dy -> dy.getLong("id") == contentId).findFirst();
        StringJoiner format = new StringJoiner("", "0.", "");
        if (filterContentEntry.isPresent()) {
            DynamicObject contentEntity = filterContentEntry.get();
            int accuracy = contentEntity.getInt("scoreaccuracy");
            // Returning early here avoids the bare "0." that the joiner would produce when no
            // digits are added.
            if(accuracy==0){
                return "0";
            }
            for (int index = 0; index < accuracy; index++) {
                format.add("0");
            }
            return format.toString();
        }
        return "0";
    }

    /**
     * Returns the raw "scoreaccuracy" digit count as a string, such as "2", for the export step.
     * It returns "0" when the content entry is not found, matching getDecimalFormat's fallback.
     */
    private String getAccuracy(IFormView view){
        Long taskId = (Long) view.getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long) view.getFormShowParameter().getCustomParam("contentId");
        DynamicObject evalTask = taskEntityService.queryContentByTaskIdAndContentId(taskId, contentId);
        DynamicObjectCollection contentEntry = evalTask.getDynamicObjectCollection("contententryentity");
        Optional<DynamicObject> filterContentEntry = contentEntry.stream().filter(dy -> dy.getLong("id") == contentId).findFirst();
        if (filterContentEntry.isPresent()) {
            DynamicObject contentEntity = filterContentEntry.get();
            return String.valueOf(contentEntity.getInt("scoreaccuracy"));
        }
        return "0";
    }
}
