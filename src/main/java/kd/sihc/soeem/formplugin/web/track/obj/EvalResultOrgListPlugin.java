/*
 * Builds the result list for one evaluation content of an organisation-type task, adding
 * per-option vote and ratio columns when the content's template has indicator evaluation type
 * "10". beforeCreateListColumns inserts those columns, records their keys in fieldKeyList and puts
 * the overall evaluation indicator id in the page cache. beforePackageData reads that id, loads
 * every object's results and fills overallEvalMap, and packageData then looks each cell up by row
 * primary key and column key. The content's score accuracy sets both the on-screen totalscore
 * format and the export precision. Operation hooks check org permission before AI analysis and
 * export, and open assistants or a detail page afterwards.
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
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.sihc.soeem.business.domain.application.external.AIGaiService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description:组织类别的跟踪管理列表，单次评价任务的结果列表插件
 */
public class EvalResultOrgListPlugin extends HRCoreBaseBillList implements HRExportPlugin {
    /**
     * Stateless services kept static and shared by every plugin instance.
     */
    private static final EvalTaskEntityService taskEntityService = new EvalTaskEntityService();
    private static final TrackEvalObjOrgEntityService TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE = new TrackEvalObjOrgEntityService();
    /**
     * Row primary key mapped to a map from "optvotes<id>" or "optratio<id>" to the display string.
     * beforePackageData adds or overwrites entries and packageData reads them; nothing here
     * removes entries.
     */
    private final Map<Object, Map<String, Object>> overallEvalMap = new HashMap<>(16);
    /**
     * Parameter configuration, read only through the fixed id 1010 in afterCreateNewData.
     */
    private static final HRBaseServiceHelper REPOSITORY_PARAMETER_CONFIG =
        HRBaseServiceHelper.create("soeem_parameterconfig");
    /**
     * Keys of the dynamic columns made by createColumns. packageData fills only cells whose key is
     * in this list, and contains() still works if a key was added twice.
     */
    private final List<String> fieldKeyList = new ArrayList<>(10);

    private static final Log log = LogFactory.getLog(EvalResultOrgListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts rows by id ascending, so row order stays stable between refreshes and exports.
        e.setOrderBy("id asc");
    }

    /**
     * 列表插件，单据视图初始化事件
     *
     * @param eventObject 事件
     *
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // 根据任务状态控制按钮
        Object taskID = getView().getFormShowParameter().getCustomParam("taskId");
        QFilter filter = new QFilter("id", "=", taskID);
        // Assumes the task passed in the "taskId" custom parameter exists; a missing task gives
        // null here and fails on the next line.
        DynamicObject taskDy = new HRBaseServiceHelper("bes_evaltask").queryOne("evaltaskstatus", new QFilter[] {filter});
        String status = taskDy.getString("evaltaskstatus");
        // The next line hides the same button for every status, so the button always ends up
        // hidden.
        this.getView().setVisible(HRStringUtils.equals("E", status), new String[] {"downloadreport"});
        //屏蔽下载测评报告按钮
        this.getView().setVisible(Boolean.FALSE, new String[] {"downloadreport"});
        // ai分析权限控制
        DynamicObject  dynamicObject = REPOSITORY_PARAMETER_CONFIG.queryOne(Long.valueOf(1010L));
        // Throws NullPointerException and stops initialisation if configuration record 1010 is
        // missing.
        Objects.requireNonNull(dynamicObject);
        // The AI analysis button shows only when the config flag is true and the task status is
        // "E" or "C". For example, flag true with status "D" leaves it hidden.
        this.getView().setVisible(dynamicObject.getBoolean("aianalysis")
                && Lists.newArrayList("E", "C").contains(status), new String[] {"aianalysis"});
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 获取任务id
        Long taskId = (Long)getView().getFormShowParameter().getCustomParam("taskId");
        //获取评测任务内容id
        Long contentId = (Long)getView().getFormShowParameter().getCustomParam("contentId");
        // The full task is loaded so that its content entries and each entry's template can be
        // read.
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // Picks the content entry whose primary key equals contentId. If none matches, the else
        // branch only logs, and the default columns stay as they are.
        Optional<DynamicObject> objectOptional =
                contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny();
        if (objectOptional.isPresent()){
            DynamicObject content = objectOptional.get();
            //获取指标评价类型
            String indicatorEvalType = content.getDynamicObject("evaltemp").getString("indicatorevaltype");

            // Only evaluation type "10" gets the option columns. Any other type returns here and
            // keeps the default columns, including totalscore.
            if (!HRStringUtils.equals("10", indicatorEvalType)) {
                return;
            }
            //去掉总分字段
            args.getListColumns().removeIf(
                    next -> ("totalscore").equals(next.getListFieldKey()));

            // Position of the operation column. The new columns are inserted from here, so they
            // come before it.
            int waiverEvalNum = getOperationColumnIndex(args);
            List<IListColumn> columns = args.getListColumns();
            // Assumes the list has at least one group column; every new column is attached to the
            // first group.
            ListColumnGroup listColumnGroup = (ListColumnGroup) args.getListGroupColumns().get(0);
            // 总体评价指标
            List<DynamicObject> indicatorSubList = content.getDynamicObjectCollection("indicatorsubentry")
                    .stream()
                    .filter(dynamicObject -> HRStringUtils.equals(dynamicObject.getString("indicatorname"),
                            ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin")))
                    .collect(Collectors.toList());
            // The overall indicator is matched by comparing its name with the localised resource
            // text, and only the first match is used. If nothing matches, no columns are added and
            // detailid is never cached.
            if (indicatorSubList.size() > 0) {
                // 获取总体评价指标id
                long detailId = indicatorSubList.get(0).getLong("id");
                // 获取选项子表分录
                List<DynamicObject> indOptEntry = content.getDynamicObjectCollection("optsubentry")
                        .stream()
                        .filter(dynamicObject -> dynamicObject.getLong("indicator") == detailId)
                        .sorted(Comparator.comparing(dynamicObject -> dynamicObject.getInt("optsindicaseq")))
                        .collect(Collectors.toList());
                // Cached because beforePackageData and packageData run as separate events and read
                // the id back from the page cache; without it they skip all dynamic values.
                getPageCache().put("detailid", String.valueOf(detailId));
                // index counts the columns created so far. For options A then B, ordered by
                // optsindicaseq, they land at waiverEvalNum+0 votes A, +1 ratio A, +2 votes B and
                // +3 ratio B.
                int index = 0;
                for (DynamicObject dynamicObject : indOptEntry) {
                    // 将选项id作为唯一key生成票数动态列
                    String optVotesKey = "optvotes" + dynamicObject.getLong("id");
                    String optVotesTypeName = ResManager.loadKDString("%s票数", "EvalResultPersonListPlugin_0", "sihc-soeem-formplugin", dynamicObject.getString("optname"));
                    index = createColumns(waiverEvalNum, columns, listColumnGroup, index, optVotesKey, optVotesTypeName);
                    // 将选项id作为唯一key生成占比动态列
                    String optRatioKey = "optratio" + dynamicObject.getLong("id");
                    String optRatioTypeName = ResManager.loadKDString("%s占比", "EvalResultPersonListPlugin_1", "sihc-soeem-formplugin", dynamicObject.getString("optname"));
                    index = createColumns(waiverEvalNum, columns, listColumnGroup, index, optRatioKey, optRatioTypeName);
                }
            }
        }else {
            log.info("EvalResultOrgListPlugin.beforeCreateListColumns taskId:{} contentId:{}", taskId, contentId);
        }
    }

    /**
     * Returns where the option columns should be inserted: the index of the
     * "listoperationcolumnap" column, if there is one.
     */
    private int getOperationColumnIndex(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        Optional<IListColumn> WaiverEvalNumOptional =
                listColumns.stream().filter(listColumn -> listColumn.getListFieldKey() != null
                                        && listColumn.getListFieldKey().equals("listoperationcolumnap")).
                findFirst();
        // When there is no operation column, a fresh ListColumn is looked up instead. A -1 result
        // falls back to size-1: with 8 columns that gives 7, just before the last existing column.
        int index = listColumns.indexOf(WaiverEvalNumOptional.orElseGet(ListColumn::new));
        // A found index is returned as it is, so insertion pushes the operation column to the
        // right.
        return index != -1 ? index : listColumns.size() - 1;
    }

    /**
     * 生成动态字段
     * @param waiverEvalNum 操作列位置索引
     * @param columns 表格列
     * @param listColumnGroup 表格列group
     * @param index 动态字段位置索引
     * @param optKey 动态选项key
     * @param optName 动态选项名称
     * @return 动态字段位置索引
     */
    private int createColumns(int waiverEvalNum, List<IListColumn> columns, ListColumnGroup listColumnGroup, int index, String optKey, String optName) {
        // Builds one right-aligned text column and registers it in three places: the group's
        // items, the flat column list at waiverEvalNum+index, and fieldKeyList. It returns
        // index+1, so the caller's next column goes right after this one.
        DynamicTextListColumn optVotesTextListColumn = new DynamicTextListColumn();
        optVotesTextListColumn.setParent(listColumnGroup);
        optVotesTextListColumn.setParentViewKey(listColumnGroup.getKey());
        optVotesTextListColumn.setKey(optKey);
        optVotesTextListColumn.setCaption(new LocaleString(optName));
        optVotesTextListColumn.setTextAlign("right");
        listColumnGroup.getItems().add(optVotesTextListColumn);
        // Adding to the flat list at a computed position shifts every later column, including the
        // operation column, one place right.
        columns.add(waiverEvalNum + index, optVotesTextListColumn);
        fieldKeyList.add(optKey);
        index++;
        return index;
    }

    /**
     * 在组装数据前，先查询出所有评价结果
     *
     * @param e 事件
     *
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Null or empty unless beforeCreateListColumns found an overall indicator, and then no
        // result query is made.
        final String detailId = getPageCache().get("detailid");
        // 获取任务id
        Long taskId = (Long)getView().getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long)getView().getFormShowParameter().getCustomParam("contentId");
        // The pattern is rebuilt on every packaging and cached because packageData runs per cell
        // and reads it from the page cache.
        String formatTotalScore = getDecimalFormat(taskId, contentId);
        getPageCache().put("totalscoreformat", formatTotalScore);
        if (HRStringUtils.isNotEmpty(detailId)) {
            // Loads the results of every evaluated object in this task content. The null check
            // skips map building when the service returns nothing.
            DynamicObject[] evalResults = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryByTaskIdAndContentId(taskId, contentId);
            if (evalResults != null) {
                structOverallEvalMap(evalResults, detailId);
            }
        }
    }

    /**
     * 根据map设置动态列值
     *
     * @param pkd 事件
     *
     */
    @Override
    public void packageData(PackageDataEvent pkd) {
        super.packageData(pkd);
        String detailId = getPageCache().get("detailid");
        // Built from the cached pattern. "0.00" formats 85.5 as "85.50", and "0" gives an integer
        // using DecimalFormat's default HALF_EVEN rounding, so 85.5 becomes "86".
        DecimalFormat formatTotalScore = new DecimalFormat(getPageCache().get("totalscoreformat"));
        // Only the totalscore cell gets the accuracy format; this check runs even when the option
        // columns are absent.
        if (HRStringUtils.equals("totalscore", ((AbstractColumnDesc)pkd.getSource()).getFieldKey())) {
            BigDecimal totalScore = pkd.getRowData().getBigDecimal("totalscore");
            pkd.setFormatValue(formatTotalScore.format(totalScore));
        }
        if (HRStringUtils.isNotEmpty(detailId)) {
            String fieldKey = ((AbstractColumnDesc)pkd.getSource()).getFieldKey();
            Object pkValue = pkd.getRowData().getPkValue();
            // Dynamic cells only. Rows with no map entry keep their default value.
            if (fieldKeyList.contains(fieldKey)) {
                Map<String, Object> EvalMap = overallEvalMap.get(pkValue);
                if (Objects.nonNull(EvalMap)) {
                    // EvalMap was already checked as non-null, so this always runs. It sets
                    // whatever EvalMap.get returns, which is null when that option has no entry
                    // for the row.
                    Optional.of(EvalMap).ifPresent(
                            Eval -> pkd.setFormatValue(EvalMap.get(fieldKey)));
                }
            }
        }
    }

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        HRExportPlugin.super.beforeShowConfirmMessage(args);
        // The list view is fetched by page id without plugins, only to read its custom parameters
        // for the precision lookup.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        String accuracy = getAccuracy(view);
        // The accuracy travels to beforeWriteData as the export's extra parameter string.
        args.setExtParams(accuracy);
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<KeyValue> fieldCaptions = args.getFieldCaptions();
        int totalScoreIndex = 0;
        // Linear scan for the totalscore caption. If the column is absent, totalScoreIndex ends
        // equal to size and the rows are left alone.
        while (totalScoreIndex < fieldCaptions.size() && !HRStringUtils.equals(fieldCaptions.get(totalScoreIndex).key, "totalscore")) {
            totalScoreIndex++;
        }

        if (totalScoreIndex != fieldCaptions.size()) {
            List<List<Object>> listDataRows = args.getListDataRows();
            for (List<Object> listDataRow : listDataRows) {
                // 设置测评总分的精度
                DecimalPrecision rowIndex = (DecimalPrecision) listDataRow.get(totalScoreIndex);
                rowIndex.setPrecision(Integer.parseInt(args.getExtParams()));

            }
        }
    }

    /**
     * 测评任务名称设置
     *
     * @param e 事件
     *
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long taskId = (Long)getView().getFormShowParameter().getCustomParam("taskId");
        DynamicObjectCollection contentEntryEntity =
                taskEntityService.loadSingle(taskId).getDynamicObjectCollection("contententryentity");
        // With several contents, the title is the content name passed by the caller; with one
        // content, a fixed title is used.
        if (contentEntryEntity.size() > 1) {
            // 若测评内容数量大于1，则使用测评内容名称
            String contentName = (String)getView().getFormShowParameter().getCustomParam("contentName");
            this.getModel().setValue("title", ResManager.loadKDString("%s", "EvalResultPersonListPlugin_2", "sihc-soeem-formplugin", contentName));
        } else {
            this.getModel().setValue("title", ResManager.loadKDString("测评任务结果", "EvalResultPersonListPlugin_3", "sihc-soeem-formplugin"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // AI analysis first checks org permission on the task's org, then checks the status of the
        // selected rows.
        if ("aianalysis".equals(operateKey)) {
            // The permission entity and app depend on whether the app id contains "soeem":
            // soeem_evaltask in soeem, or else soecadm_evaltracklist in soecadm. Both use the same
            // permission item code.
            if (Objects.nonNull(getView().getFormShowParameter().getAppId()) && getView().getFormShowParameter().getAppId()
                .contains("soeem")) {
                Object evalTaskId = getView().getFormShowParameter().getCustomParam("taskId");
                if (evalTaskId != null) {
                    DynamicObject evalTaskDO =
                        HRBaseServiceHelper.create("bes_evaltask").queryOne("org",
                            Long.valueOf(Long.parseLong(String.valueOf(evalTaskId))));
                    // The left side of the result is whether the user has the permission and the
                    // right side is the message to show. A failure cancels the operation.
                    Pair<Boolean, String> pair = new BesHRMPService().checkHavePermOrg("soeem_evaltask",
                        "soeem", evalTaskDO.getLong("org.id"),
                        "4Y=SJHQRHU3K");
                    if (!pair.getLeft()) {
                        this.getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                    }
                }
            } else {
                // Same check as the branch above, but against the soecadm list entity and app.
                Object evalTaskId = getView().getFormShowParameter().getCustomParam("taskId");
                if (evalTaskId != null) {
                    DynamicObject evalTaskDO =
                        HRBaseServiceHelper.create("bes_evaltask").queryOne("org",
                            Long.valueOf(Long.parseLong(String.valueOf(evalTaskId))));
                    Pair<Boolean, String> pair = new BesHRMPService().checkHavePermOrg("soecadm_evaltracklist",
                        "soecadm", evalTaskDO.getLong("org.id"),
                        "4Y=SJHQRHU3K");
                    if (!pair.getLeft()) {
                        this.getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                    }
                }
            }

            // 仅评价状态为B|评价完成的对象可以进行AI分析
            List<Long> collect = ((ListView)getView()).getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            DynamicObject[] objinfoperentry =
                new TrackEvalObjOrgEntityService().query("evalstatus", new QFilter("id", "in", collect).toArray());
            // Any selected object whose evalstatus is not "B" cancels the analysis. If the query
            // returns no rows, anyMatch is false and no tip is shown.
            boolean present =
                Arrays.stream(objinfoperentry).anyMatch(item -> !"B".equals(item.getString("evalstatus")));
            if(present){
                this.getView().showTipNotification(ResManager
                    .loadKDString("请选择评价任务状态为“已完成”的被测评对象进行分析。", "EvalResultPersonListPlugin_8",
                        "sihc-soeem-formplugin"));
                args.setCancel(true);
            }
        }

        // Export uses the same two-way permission check with a different permission item code, and
        // has no status check.
        if ("export_from_list_hr".equals(operateKey)) {
            if (Objects.nonNull(getView().getFormShowParameter().getAppId()) && getView().getFormShowParameter().getAppId()
                .contains("soeem")) {
                Object evalTaskId = getView().getFormShowParameter().getCustomParam("taskId");
                if (evalTaskId != null) {
                    DynamicObject evalTaskDO =
                        HRBaseServiceHelper.create("bes_evaltask").queryOne("org",
                            Long.valueOf(Long.parseLong(String.valueOf(evalTaskId))));
                    Pair<Boolean, String> pair = new BesHRMPService().checkHavePermOrg("soeem_evaltask",
                        "soeem", evalTaskDO.getLong("org.id"),
                        "4730fc9f000004ae");
                    if (!pair.getLeft()) {
                        this.getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                    }
                }
            } else {
                Object evalTaskId = getView().getFormShowParameter().getCustomParam("taskId");
                if (evalTaskId != null) {
                    DynamicObject evalTaskDO =
                        HRBaseServiceHelper.create("bes_evaltask").queryOne("org",
                            Long.valueOf(Long.parseLong(String.valueOf(evalTaskId))));
                    Pair<Boolean, String> pair = new BesHRMPService().checkHavePermOrg("soecadm_evaltracklist",
                        "soecadm", evalTaskDO.getLong("org.id"),
                        "4730fc9f000004ae");
                    if (!pair.getLeft()) {
                        this.getView().showErrorNotification(pair.getRight());
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 执行操作后事件
     * 根据操作标识符执行对应操作
     * @param args 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        //执行进度详情操作
        if ("progressdetail".equals(operateKey)) {
            showProgressDetail(args);
        } else if ("aianalysis".equals(operateKey)) {
            // The assistant opens only after a successful aianalysis; the aianalysisdata branch
            // opens its view without checking any result.
            if(args.getOperationResult().isSuccess()){
                AIGaiService.getInstance().showAssistant(getView());
            }
        } else if ("aianalysisdata".equals(operateKey)) {
            log.info("showAssistantData Start");
            AIGaiService.getInstance().showAssistantData(getView());
        }
    }

    /**
     * 跳到详情页面
     * @param args 事件
     */
    private void showProgressDetail(AfterDoOperationEventArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Only the first successful primary key is used, and an empty success list would throw
        // here.
        Object orgId = successPkIds.get(0);
        DynamicObject evalObjPerDy = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryOneById(orgId);
        // The full record is loaded only to show the organisation name in the caption.
        DynamicObject allPropById = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryAllPropById(Long.valueOf(orgId.toString()));
        Object objInfoPerEntryId = evalObjPerDy.get("objinfoorgentryid");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_evalobjprodetail");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(
            ResManager.loadKDString("结果详情-%s", "EvalResultPersonListPlugin_4", "sihc-soeem-formplugin", allPropById.getString("orgname")));
        // Parent page id plus object id gives each object its own page id, and the same object
        // always gets the same one.
        param.setPageId(this.getView().getParentView().getPageId() + orgId);
        param.setCustomParam("evaledobjtype", "20");// 被测评对象类型
        param.setCustomParam("taskId", formShowParameter.getCustomParam("taskId"));
        // Task, content and entry ids are passed so the detail form can find the same result this
        // list shows.
        param.setCustomParam("contentId", formShowParameter.getCustomParam("contentId"));
        param.setCustomParam("objinfoorgentryid", objInfoPerEntryId);
        param.setCustomParam("source", "evalresult"); // 数据来源
        param.setCustomParam("id", orgId);
        this.getView().showForm(param);
    }

    /**
     * 将每一个被测评对象的数据结构化，并保存到map
     * 
     * @param evalResults 所有被测评对象的结果
     * @param detailId 总体评价指标id
     *
     */
    private void structOverallEvalMap(DynamicObject[] evalResults, String detailId) {
        for (DynamicObject dynamicObject : evalResults) {
            // Each result holds entries for every indicator; only those under the overall
            // indicator are kept.
            DynamicObjectCollection noScoreEntry = dynamicObject.getDynamicObjectCollection("noscoreentry");
            // 过滤出总体评价下的分录
            List<DynamicObject> noScoreEntryById =
                noScoreEntry.stream()
                    .filter(noScore -> noScore.getLong("indicator") == Long.parseLong(detailId))
                    .collect(Collectors.toList());
            // A new map for each object. It is stored even when empty, so that row's option cells
            // get null values.
            Map<String, Object> map = new HashMap<>(2);
            for (DynamicObject noScore : noScoreEntryById) {
                long evalIndicatorId = noScore.getLong("evalindicatorentryid");
                double optVotes = noScore.getBigDecimal("optvotes").doubleValue();
                double optRatio = noScore.getBigDecimal("optratio").doubleValue();
                // Default-locale formatting, at most 10 fraction digits with HALF_UP and no
                // trailing zeros. Grouping separators can appear, so 1234 votes may show as
                // "1,234".
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(10);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                // The ratio is stored as a fraction and shown as a percent: 0.375 gives "37.5%",
                // and 3 votes give "3".
                String format = numberFormat.format(optRatio * 100);
                String optVotesString = numberFormat.format(optVotes);
                String optRatioString = format + "%";
                map.put("optvotes" + evalIndicatorId, optVotesString);
                map.put("optratio" + evalIndicatorId, optRatioString);
            }
            // Keyed by the result's primary key, which packageData matches against the row's
            // primary key.
            overallEvalMap.put(dynamicObject.getPkValue(), map);
        }
    }

    /**
     * Turns the content's score accuracy into a DecimalFormat pattern, falling back to "0" when
     * the content entry is missing.
     */
    private String getDecimalFormat(Long taskId, Long contentId) {
        DynamicObject evalTask = taskEntityService.queryContentByTaskIdAndContentId(taskId, contentId);
        DynamicObjectCollection contentEntry = evalTask.getDynamicObjectCollection("contententryentity");
        Optional<DynamicObject> filterContentEntry =
                contentEntry.stream().filter(dy -> dy.getLong("id") == contentId.longValue()).findFirst();
        // The prefix "0." with an empty delimiter, so each added "0" adds one decimal place:
        // accuracy 2 gives "0.00".
        StringJoiner format = new StringJoiner("", "0.", "");
        if(filterContentEntry.isPresent()){
            DynamicObject contentEntity = filterContentEntry.get();
            int accuracy = contentEntity.getInt("scoreaccuracy");
            // Accuracy 0 returns "0" directly, so the pattern is never the bare prefix "0.".
            if(accuracy == 0){
                return "0";
            }
            //根据位数拼接精度格式
            for(int index = 0 ; index < accuracy ; index++){
                format.add("0");
            }
            return format.toString();
        }
        return "0";
    }

    /**
     * Same lookup as getDecimalFormat, but returns the raw digit count as a string for
     * beforeWriteData to parse. It returns "0" when no content entry matches.
     */
    private String getAccuracy(IFormView view) {
        Long taskId = (Long)view.getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long)view.getFormShowParameter().getCustomParam("contentId");
        DynamicObject evalTask = taskEntityService.queryContentByTaskIdAndContentId(taskId, contentId);
        DynamicObjectCollection contentEntry = evalTask.getDynamicObjectCollection("contententryentity");
        Optional<DynamicObject> filterContentEntry =
                contentEntry.stream().filter(dy -> dy.getLong("id") == contentId.longValue()).findFirst();
        if(filterContentEntry.isPresent()){
            DynamicObject contentEntity = filterContentEntry.get();
            return String.valueOf(contentEntity.getInt("scoreaccuracy"));
        }
        return "0";
    }
}
