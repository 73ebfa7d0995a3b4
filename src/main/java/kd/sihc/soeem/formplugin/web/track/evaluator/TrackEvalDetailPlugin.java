/*
 * Builds a detail form that shows one evaluator's progress in a tracked evaluation task and lets
 * the user send finished sub-tasks back. beforeBindData reads taskId, contentId, id and
 * realorcryptonym from the form's custom parameters. It fills the evaluator header, loads the
 * evaluator's sub-tasks into either the person grid or the organisation grid, and builds embedded
 * result forms per scoring group. The model field perdatasource is set while loading, and
 * returnOpt, viewEvalOpt and beforeItemClick later read it to choose a grid. The page cache key
 * flexkey-cache carries the container keys built by initEvalRes, so the next bind can delete them
 * first.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.ProgressCalcHelper;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.formservice.EvalDetailFormService;
import kd.hrmp.bes.common.enums.EvalDataSourceEnum;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.business.domain.track.EvalTrackListHelper;
import kd.sihc.soeem.formplugin.web.evaluation.tpl.AppLogUtils;

/**
 * @description: 过程跟踪_评价人评价详情
 */
public class TrackEvalDetailPlugin extends AbstractFormPlugin {

    /**
     * These service and helper objects are static, so one instance of each is shared by every open
     * form of this plugin. The class declares no instance fields, so handlers keep their state
     * only in the view, the model and the page cache.
     */
    private static final TrackEvaluatorRealEntityService TRACK_EVALUATOR_REAL_ENTITY_SERVICE = new TrackEvaluatorRealEntityService();
    private static final TrackEvaluatorAnonEntityService TRACK_EVALUATOR_ANON_ENTITY_SERVICE = new TrackEvaluatorAnonEntityService();
    private static final EvalSubTaskEntityService EVAL_SUB_TASK_ENTITY_SERVICE = new EvalSubTaskEntityService();
    private static final TrackEvalObjPerEntityService TRACK_EVAL_OBJ_PER_ENTITY_SERVICE = new TrackEvalObjPerEntityService();
    private static final TrackEvalObjOrgEntityService TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE = new TrackEvalObjOrgEntityService();
    private static final EvalDetailFormService EVAL_DETAIL_FORM_SERVICE = new EvalDetailFormService();
    private static final EvalMsgSendDomainService EVAL_MSG_SEND_DOMAIN_SERVICE = new EvalMsgSendDomainService();
    private static final EvalTaskEntityService EVAL_TASK_ENTITY_SERVICE = new EvalTaskEntityService();

    private static final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

    /**
     * Bound to the hrpi_person entity; in the code shown it is used only to read the headsculpture
     * field of an internal real-name evaluator.
     */
    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("hrpi_person");

    private static final Log LOG = LogFactory.getLog(TrackEvalDetailPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both toolbars report their clicks to this plugin, so beforeItemClick and itemClick
        // receive item keys from either one.
        Toolbar toolbar = getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
        Toolbar toolbar1 = this.getControl("toolbarap");
        toolbar1.addItemClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        try {
            // Every value below comes from the custom parameters of the call that opened the form.
            // A realorcryptonym of "1" selects the real-name path; any other value, including
            // null, selects the anonymous path.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            LOG.info("TrackEvalDetailPlugin beforeBindData params is {} ", customParams);
            String realOrAnon = (String) customParams.get("realorcryptonym");
            Object id = customParams.get("id");
            Object taskId = customParams.get("taskId");
            Object contentId = customParams.get("contentId");
            DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
            DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
            // If no content entry has contentId as its primary key, get() throws
            // NoSuchElementException, and the catch block at the end turns it into a KDException.
            // The matched content is needed later for specificevaluator, carrytype and the
            // ordering of evaluated objects.
            DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
            // 退回功能是否展示
            setReturnDisplay(realOrAnon, evalTask, content);
            this.getView().getModel().setValue("realorcryptonym", realOrAnon);
            if ("1".equals(realOrAnon)) {
                DynamicObject evalObj = TRACK_EVALUATOR_REAL_ENTITY_SERVICE.queryAllById(id);
                // 评价人信息设置
                setRealEvalInfo(evalObj);
                // Evaluator source "1" selects sub-tasks by the internal person id and also shows
                // the person's avatar. Every other source selects them by the outsider entry id.
                if ("1".equals(evalObj.getString("evaluatorsource"))) {
                    // 企业内部人员头像
                    DynamicObject person = HR_BASE_SERVICE_HELPER.queryOne("headsculpture", new QFilter("id", "=", evalObj.getLong("evalinternalper.person.id")).toArray());
                    this.getModel().setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(person.getString("headsculpture")));

                    Object evalInterNalPerId = evalObj.get("evalinternalper.id");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByEvalInterId(evalInterNalPerId, taskId, contentId);
                    LOG.info("TrackEvalDetailPlugin.setEvalObjEntry.query:{}", evalInterNalPerId);
                    setEvalObjEntry(taskId, contentId, dynamicObjects,content);
                } else {
                    // 外部评价人
                    Object evalOutEntryId = evalObj.get("evaloutsiderentryid");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByEvalOutEntryId(evalOutEntryId, taskId, contentId);
                    setEvalObjEntry(taskId, contentId, dynamicObjects, content);
                }
            } else {
                // In the anonymous path the evaluator record comes from the anonymous service. The
                // three branches below differ only in the key used to select the sub-tasks.
                DynamicObject anonEvalObj = TRACK_EVALUATOR_ANON_ENTITY_SERVICE.queryAllById(id);
                setAnonEvalInfo(anonEvalObj);
                String anonMode = (String) customParams.get("anonmode");
                String specificEvaluator = content.getString("specificevaluator");
                // 当匿名评价人是特定对象时,直接根据匿名人员-工号查询评价对象信息
                if ("20".equals(specificEvaluator)) {
                    Object evaluatorNumber = anonEvalObj.get("evaluatornumber");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByevaluatorNumber(evaluatorNumber, taskId, contentId);
                    setEvalObjEntry(taskId, contentId, dynamicObjects, content);
                } else if ("10".equals(anonMode)) {
                    Object evaluatorAnonEntryId = anonEvalObj.get("evaluatoranonentryid");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByEvaluatorAnonEntryId(evaluatorAnonEntryId, taskId, contentId);
                    setEvalObjEntry(taskId, contentId, dynamicObjects, content);
                } else {
                    Object evaluatorNumber = anonEvalObj.get("evaluatornumber");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByevaluatorNumber(evaluatorNumber, taskId, contentId);
                    setEvalObjEntry(taskId, contentId, dynamicObjects, content);
                }
            }
            // Container keys saved by the previous initEvalRes run are removed from evalresflex
            // before new ones are built, so a repeated bind does not leave old result panels
            // beside new ones. On the first bind the cache is empty and nothing is deleted.
            String cache = this.getView().getPageCache().get("flexkey-cache");
            if (!HRStringUtils.isEmpty(cache)) {
                List<String> cacheList = (List<String>) SerializationUtils.fromJsonString(cache, List.class);
                Container flexPanel = (Container) this.getView().getControl("evalresflex");
                if (CollectionUtils.isNotEmpty(cacheList)) {
                    cacheList.forEach(key ->{
                        String[] pjKeys = {key};
                        flexPanel.deleteControls(pjKeys);
                    });
                }
            }
            // carrytype is passed unchanged into the parameters of every embedded result form.
            String carryType = content.getString("carrytype");
            // 初始化评分结果
            initEvalRes(taskId, contentId, id, realOrAnon, carryType);
        } catch (Exception ex) {
            LOG.error("TrackEvalDetailPlugin.beforeBindData error ", ex);
            // The error code carries the plugin's simple class name and the original message, and
            // the original exception stays attached as the cause.
            throw new KDException(ex, new ErrorCode(this.getClass().getSimpleName(), ex.getMessage()));
        }
    }

    /**
     * 设置退回按钮的可见性
     * 非从跟踪列表进入（tasksource不为1）或应用为soecadm时隐藏；
     * 实名评价人：任务状态、答复方式不满足或为特定评价人时隐藏；
     * 匿名评价人：任务状态、答复方式、匿名方式不满足或为特定评价人时隐藏，满足任务状态、答复方式且匿名方式为10时显示。
     */
    private void setReturnDisplay(String realOrAnon, DynamicObject evalTask, DynamicObject content) {
        // The return button's final visibility is set by the last setVisible call that fires in
        // this method. Every rule only hides the button, except the last rule in the anonymous
        // branch, which can show it again.
        Object taskSource = this.getView().getFormShowParameter().getCustomParam("tasksource");
        if (!HRStringUtils.equals((String) taskSource, "1")) {
            this.getView().setVisible(Boolean.FALSE, "return");
        }
        String responseMode = evalTask.getString("responsemode");
        String anonMode = content.getString("anonmode");
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        String specificEvaluator = content.getString("specificevaluator");
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Any check-right app id of soecadm hides the button for both evaluator kinds.
        if ("soecadm".equals(appId)) {
            this.getView().setVisible(Boolean.FALSE, "return");
        }
        // 实名评价人
        if ("1".equals(realOrAnon)) {
            // 任务状态、答复方式不满足或为特定评价人时不显示
            if (!"C".equals(evalTaskStatus)
                    || !"1".equals(responseMode) || "20".equals(specificEvaluator)) {
                // The real-name branch only hides the button, so when all conditions pass it keeps
                // whatever visibility it already had.
                this.getView().setVisible(Boolean.FALSE, "return");
            }
        } else {
            // 匿名评价人
            // 任务状态、答复方式、匿名方式不满足或为特定评价人时不显示
            if (!"C".equals(evalTaskStatus)
                    || !"1".equals(responseMode) || !"10".equals(anonMode) || "20".equals(specificEvaluator)) {
                this.getView().setVisible(Boolean.FALSE, "return");
            }
            // This runs after every hide above, so when all five conditions hold it shows the
            // button even if the tasksource check hid it. Example: anonymous evaluator, status C,
            // responsemode 1, anonmode 10, specificevaluator not 20, app not soecadm, tasksource 2
            // — the button is hidden at the top and shown here.
            if ("C".equals(evalTaskStatus)
                    && "1".equals(responseMode) && "10".equals(anonMode) && !"20".equals(specificEvaluator)
                    && !"soecadm".equals(appId)) {
                this.getView().setVisible(Boolean.TRUE, "return");
            }
        }
    }

    /**
     * Builds the result tabs inside evalresflex and records every container key it creates. It
     * reloads the task from taskId rather than reusing the object loaded in beforeBindData. Three
     * kinds of tab exist: an overall-analysis tab (overAll "1"); one tab per scoring group that
     * has indicators (overAll "0"); and, when no group tab was built, one fallback tab keyed by
     * the evaluator id (overAll "3"). All of them embed the same soeem_trackevalgroup form with
     * different parameters.
     */
    private void initEvalRes(Object taskId, Object contentId, Object id, String realOrAnon, String carryType) {
        DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        DynamicObjectCollection areaEntry = content.getDynamicObjectCollection("areasubentry");
        DynamicObjectCollection groupEntry = content.getDynamicObjectCollection("groupsubentry");
        DynamicObjectCollection indicatorEntry = content.getDynamicObjectCollection("indicatorsubentry");
        List<String> flexKeyList = new ArrayList<>(8);
        // 存在总体评价分析时，渲染总体分析页签
        areaEntry.stream().filter(dynamicObject -> "2".equals(dynamicObject.getString("acode"))).findFirst().ifPresent(dynamicObject -> {
            // Only the first area with acode "2" gets an overall tab. Its area id serves both as
            // the container suffix and as groupId. Example: area id 1001 gives the container key
            // evalresflex1001.
            Long sumId = dynamicObject.getLong("id");
            FlexPanelAp sumFlexPanelAp = new FlexPanelAp();
            EVAL_DETAIL_FORM_SERVICE.buildContainer("evalresflex", getView(), String.valueOf(sumId), sumFlexPanelAp);
            flexKeyList.add("evalresflex".concat(String.valueOf(sumId)));
            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
            paramMap.put("taskId", taskId);
            paramMap.put("contentId", contentId);
            paramMap.put("groupId", sumId);
            paramMap.put("overAll", "1");
            paramMap.put("id", id);
            paramMap.put("realOrAnon", realOrAnon);
            paramMap.put("carrytype", carryType);
            EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalgroup", getView(), sumFlexPanelAp, paramMap);
        });
        // Groups come back in area order, so the group tabs follow the order of the areas in the
        // content.
        List<DynamicObject> databaseSortGroup = getDatabaseSortGroup(areaEntry, groupEntry);

        // 是否没有按分组渲染任何页签
        boolean key = true;
        // 一次性获取所有分组评分
        if (CollectionUtils.isNotEmpty(databaseSortGroup)) {
            // All group scores of this evaluator are read in one query instead of one query per
            // group. realOrAnon tells the domain service which kind of evaluator id is passed.
            // Collectors.toMap below needs each groupentryid to occur only once, because a
            // repeated key makes it throw IllegalStateException.
            List<DynamicObject> groupScore = new TrackDomainServiceImpl().queryGroupScoreEvaluator(id, realOrAnon);
            // 将分组评分转换为Map，便于按分组查找
            Map<Long, BigDecimal> groupScoreMap = groupScore.stream()
                .collect(Collectors.toMap(
                    obj -> obj.getLong("groupentryid"),
                    obj -> obj.getBigDecimal("groupscore")));
            
            for (DynamicObject group : databaseSortGroup) {
                // A group gets a tab only if at least one indicator's group field equals the group
                // id. Groups without indicators are skipped and leave key unchanged.
                List<DynamicObject> indicatorCollect = indicatorEntry.stream().filter(dynamicObject -> group.get("id").equals(dynamicObject.get("group")))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                    key = false;
                    // 评价分析页签，根据分组展示
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    EVAL_DETAIL_FORM_SERVICE.buildContainer("evalresflex", getView(), group.getString("id"), flexPanelAp);
                    flexKeyList.add("evalresflex".concat(group.getString("id")));
                    HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(8);
                    map.put("taskId", taskId);
                    map.put("contentId", contentId);
                    map.put("groupId", group.get("id"));
                    map.put("overAll", "0");
                    map.put("id", id);
                    map.put("realOrAnon", realOrAnon);
                    map.put("carrytype", carryType);
                    // 从预获取的Map中获取分组评分
                    BigDecimal groupScoreVal = groupScoreMap.getOrDefault(group.getLong("id"), BigDecimal.ZERO);
                    // The group score is scaled to the content's scoreaccuracy, using the rounding
                    // mode that ProgressCalcHelper derives from the content. Example: 87.456 with
                    // accuracy 2 and HALF_UP becomes 87.46. A group with no score row gets zero,
                    // shown as 0.00 at that accuracy.
                    int scoreAccuracy = content.getInt("scoreaccuracy");
                    RoundingMode roundingMode = ProgressCalcHelper.getRoundingMode(content);
                    map.put("groupscore", groupScoreVal.setScale(scoreAccuracy, roundingMode));
                    EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalgroup", getView(), flexPanelAp, map);
                }
            }
        }
        // 未按分组渲染时，整体渲染一个页签
        if (key) {
            // 判断指标项集合中是否存在除总体分析外的数据
            List<DynamicObject> indicatorCollect = indicatorEntry.stream().filter(dynamicObject -> !"2".equals(dynamicObject.get("areacode"))).collect(Collectors.toList());
            // Indicators whose areacode is "2" belong to the overall analysis and are excluded
            // here. Content whose only indicators are overall ones therefore gets no fallback tab.
            if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                // 根据配置内容渲染页签
                FlexPanelAp flexPanelAp = new FlexPanelAp();
                // No group id applies to the fallback tab, so the evaluator id serves as the
                // container suffix.
                EVAL_DETAIL_FORM_SERVICE.buildContainer("evalresflex", getView(), String.valueOf(id), flexPanelAp);
                flexKeyList.add("evalresflex".concat(String.valueOf(id)));
                HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(8);
                map.put("taskId", taskId);
                map.put("contentId", contentId);
                map.put("overAll", "3");
                map.put("id", id);
                map.put("realOrAnon", realOrAnon);
                map.put("carrytype", carryType);
                EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalgroup", getView(), flexPanelAp, map);
            }

        }
        // The key list is stored even when it is empty, so the next beforeBindData deletes exactly
        // the containers built by this run.
        this.getView().getPageCache().put("flexkey-cache", SerializationUtils.toJsonString(flexKeyList));
    }

    /**
     * 获取按领域顺序排序的评分组数据
     *
     * @param areaEntry 领域BOS对象
     * @param groupEntry 评分组BOS对象
     * @return 按领域顺序排列的评分组数据集合
     */
    private List<DynamicObject> getDatabaseSortGroup(DynamicObjectCollection areaEntry, DynamicObjectCollection groupEntry) {
        // 1. 首先按领域(acode)分组评分组
        Map<String, List<DynamicObject>> areaToGroupsMap = new HashMap<>();

        // 遍历所有评分组，按领域分类并存储
        for (DynamicObject group : groupEntry) {
            String groupAreaCode = group.getString("groupareacode");
            areaToGroupsMap.computeIfAbsent(groupAreaCode, k -> Lists.newArrayList()).add(group);
        }

        // 2. 根据领域排序后的顺序，获取各领域下的评分组
        List<DynamicObject> groupDyCol = Lists.newArrayListWithExpectedSize(10);

        // 按领域排序后的顺序获取评分组
        for (DynamicObject area : areaEntry) {
            // Areas decide the order. Groups whose groupareacode matches no area are dropped, and
            // groups within one area keep their groupEntry order. Example: areas X then Y with
            // groups g1(Y), g2(X), g3(Z) give g2, g1. An area code listed twice in areaEntry adds
            // its groups twice.
            String areaCode = area.getString("acode");
            if (areaToGroupsMap.containsKey(areaCode)) {
                groupDyCol.addAll(areaToGroupsMap.get(areaCode));
            }
        }

        return groupDyCol;
    }


    /**
     * Fills the progress labels and one object grid from the evaluator's sub-tasks. With no
     * sub-tasks it returns at once, leaving perdatasource, the labels and both grids untouched.
     * perdatasource comes from the first sub-task, so all sub-tasks are treated as sharing one
     * data source. A value of "1" or "2" selects the person grid, anything else the organisation
     * grid, and the unused grid is hidden.
     */
    private void setEvalObjEntry(Object taskId, Object contentId, DynamicObject[] dynamicObjects,DynamicObject content) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        String perDataSource = dynamicObjects[0].getString("perdatasource");
        this.getView().getModel().setValue("perdatasource", perDataSource);
        // Sub-tasks in status C or D count as complete. Example: statuses C, D, A, C, B give
        // progressnum 5 and completenum 3.
        long completeNum = Arrays.stream(dynamicObjects).filter(dynamicObject -> "C".equals(dynamicObject.get("taskstatus")) || "D".equals(dynamicObject.get("taskstatus"))).count();
        Label proLab = (Label) this.getView().getControl("progressnum");
        proLab.setText(String.valueOf(dynamicObjects.length));
        Label comLab = (Label) this.getView().getControl("completenum");
        comLab.setText(String.valueOf(completeNum));
        if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
            List<Long> objInfoPerEntryIdList = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("objinfoperentryid")).collect(Collectors.toList());
            LOG.info("TrackEvalDetailPlugin.setEvalObjEntry.query:{}",objInfoPerEntryIdList.toString());
            // Object rows are fetched by the objinfoperentryid of each sub-task, within the same
            // task and content.
            DynamicObject[] evalObjPer = TRACK_EVAL_OBJ_PER_ENTITY_SERVICE.queryByObjEntryId(objInfoPerEntryIdList, taskId, contentId);
            // 对查询出来的评价对象数据需要进行排序
            List<DynamicObject> evalObjPerSort = sortObj(evalObjPer, content);
            initEvalObjPer(evalObjPerSort, dynamicObjects);
            this.getView().setVisible(Boolean.FALSE, "orgentryentity");
        } else {
            List<Long> objInfoOrgEntryId = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("objinfoorgentryid")).collect(Collectors.toList());
            DynamicObject[] evalObjOrg = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryOrgByObjEntryId(objInfoOrgEntryId, taskId, contentId);
            // 对查询出来的评价对象数据需要进行排序
            List<DynamicObject> evalObjPerSort = sortOrgObj(evalObjOrg, content);
            initEvalObjOrg(evalObjPerSort, dynamicObjects);
            this.getView().setVisible(Boolean.FALSE, "perentryentity");
        }
    }

    /**
     * 数据库获取的评价对象数据按content里的评价对象顺序做一次排序
     */
    private List<DynamicObject> sortObj(DynamicObject[] evalObjPer, DynamicObject content) {
        // Reorders the fetched rows to follow the objinfopersubentry order of the content. Fetched
        // rows whose id is not in that entry are dropped, and content ids with no fetched row are
        // skipped. Example: content order 7, 3, 9 with fetched rows 3 and 7 gives 7, 3.
        // Collectors.toMap throws IllegalStateException if two fetched rows share an
        // objinfoperentryid.
        DynamicObjectCollection objectCollection = content.getDynamicObjectCollection("objinfopersubentry");
        // 创建评价对象数据的索引
        Map<Long, DynamicObject> evalObjMap = Arrays.stream(evalObjPer)
                .collect(Collectors.toMap(obj -> obj.getLong("objinfoperentryid"), obj -> obj));
        // 按照objectCollection中的顺序重新组织有序集合
        List<DynamicObject> objectSortList = new ArrayList<>();
        for (DynamicObject objectDataBase : objectCollection) {
            Long id = objectDataBase.getLong("id");
            if (evalObjMap.containsKey(id)) {
                objectSortList.add(evalObjMap.get(id));
            }
        }
        return objectSortList;
    }

    /**
     * Does the same reordering as sortObj, but keyed by objinfoorgentryid and following
     * objinfoorgsubentry of the content.
     */
    private List<DynamicObject> sortOrgObj(DynamicObject[] evalObjPer, DynamicObject content) {
        DynamicObjectCollection objectCollection = content.getDynamicObjectCollection("objinfoorgsubentry");
        // 创建评价对象数据的索引
        Map<Long, DynamicObject> evalObjMap = Arrays.stream(evalObjPer)
                .collect(Collectors.toMap(obj -> obj.getLong("objinfoorgentryid"), obj -> obj));
        // 按照objectCollection中的顺序重新组织有序集合
        List<DynamicObject> objectSortList = new ArrayList<>();
        for (DynamicObject objectDataBase : objectCollection) {
            Long id = objectDataBase.getLong("id");
            if (evalObjMap.containsKey(id)) {
                objectSortList.add(evalObjMap.get(id));
            }
        }
        return objectSortList;
    }

    /**
     * Rebuilds the organisation grid from scratch. Existing rows are deleted first, then one row
     * is created per sorted object and filled by index, so row n holds the nth object. Each row
     * also gets the status, end time and id of the sub-task with the same objinfoorgentryid;
     * returnOpt and viewEvalOpt later use orgsubtaskfid to find that sub-task.
     */
    private void initEvalObjOrg(List<DynamicObject> evalObjOrg, DynamicObject[] dynamicObjects) {
        this.getView().getModel().deleteEntryData("orgentryentity");
        if (!ObjectUtils.isEmpty(evalObjOrg)) {
            this.getView().getModel().batchCreateNewEntryRow("orgentryentity", evalObjOrg.size());
            int num = 0;
            for (DynamicObject dynamicObject : evalObjOrg) {
                this.getView().getModel().setValue("orgnumber", dynamicObject.get("orgnumber"), num);
                this.getView().getModel().setValue("orgname", dynamicObject.get("orgname"), num);
                this.getView().getModel().setValue("institutionaltype", dynamicObject.get("institutionaltype"), num);
                this.getView().getModel().setValue("registerdate", dynamicObject.get("registerdate"), num);
                this.getView().getModel().setValue("subcompany", dynamicObject.get("subcompany"), num);
                this.getView().getModel().setValue("parmanageorg", dynamicObject.get("parmanageorg"), num);

                this.getView().getModel().setValue("objinfoorgentryid", dynamicObject.get("objinfoorgentryid"), num);

                // The objects were fetched by the ids of these same sub-tasks, so a match is
                // expected. If none exists, get() throws NoSuchElementException.
                DynamicObject subTask = Arrays.stream(dynamicObjects).filter(obj -> obj.getLong("objinfoorgentryid") == dynamicObject.getLong("objinfoorgentryid"))
                        .findAny().get();
                this.getView().getModel().setValue("evalstatusorg",subTask.get("taskstatus"),num);
                this.getView().getModel().setValue("endtimeorg", subTask.get("endtime"), num);
                this.getView().getModel().setValue("orgsubtaskfid", subTask.get("id"), num);
                num++;
            }
        }
    }

    private void initEvalObjPer(List<DynamicObject> evalObjPer, DynamicObject[] dynamicObjects) {
        // This is the person-grid counterpart of initEvalObjOrg. The log records how many object
        // rows and sub-tasks were found; the counts differ when sortObj dropped rows.
        LOG.info("TrackEvalDetailPlugin.initEvalObjPer.trackQuery:{}.subQuery:{}",evalObjPer.size(),dynamicObjects.length);
        this.getView().getModel().deleteEntryData("perentryentity");
        if (!ObjectUtils.isEmpty(evalObjPer)) {
            this.getView().getModel().batchCreateNewEntryRow("perentryentity", evalObjPer.size());
            int num = 0;
            for (DynamicObject dynamicObject : evalObjPer) {
                this.getView().getModel().setValue("pername", dynamicObject.get("pername"), num);
                this.getView().getModel().setValue("pernumber", dynamicObject.get("pernumber"), num);
                this.getView().getModel().setValue("telephone", dynamicObject.get("telephone"), num);
                this.getView().getModel().setValue("percompany", dynamicObject.get("percompany"), num);
                this.getView().getModel().setValue("peradminorg", dynamicObject.get("peradminorg"), num);
                this.getView().getModel().setValue("perposition", dynamicObject.get("perposition"), num);
                this.getView().getModel().setValue("perstdpos", dynamicObject.get("perstdpos"), num);
                this.getView().getModel().setValue("perjob", dynamicObject.get("perjob"), num);
                this.getView().getModel().setValue("evalstatus", dynamicObject.get("evalstatus"), num);
                this.getView().getModel().setValue("objinfoperentryid", dynamicObject.get("objinfoperentryid"), num);
                DynamicObject subTask = Arrays.stream(dynamicObjects).filter(obj ->  obj.getLong("objinfoperentryid") == dynamicObject.getLong("objinfoperentryid"))
                        .findAny().get();
                // Overwrites the evalstatus value set above from the object row, so the grid shows
                // the sub-task's taskstatus.
                this.getView().getModel().setValue("evalstatus",subTask.get("taskstatus"),num);
                this.getView().getModel().setValue("endtime", subTask.get("endtime"), num);
                this.getView().getModel().setValue("persubtaskfid", subTask.get("id"), num);
                num++;
            }
        }
    }

    private void setAnonEvalInfo(DynamicObject anonEvalObj) {
        // Copies the anonymous evaluator's number, account, body name and body weight into the
        // header, each read as a string.
        this.getModel().setValue("evaluatornumber", anonEvalObj.getString("evaluatornumber"));
        this.getModel().setValue("accountanon", anonEvalObj.getString("accountanon"));
        this.getModel().setValue("evalbodynameanon", anonEvalObj.getString("evalbodynameanon"));
        this.getModel().setValue("evalbodyweightanon", anonEvalObj.getString("evalbodyweightanon"));
    }

    private void setRealEvalInfo(DynamicObject evalObj) {
        // The same evaloroutname and evaloroutnumber style fields fill the header for internal and
        // outside real-name evaluators alike, because this runs before the source split.
        this.getModel().setValue("name", evalObj.getString("evaloroutname"));
        this.getModel().setValue("number", evalObj.getString("evaloroutnumber"));
        this.getModel().setValue("evaloroutcompany", evalObj.getString("evaloroutcompany"));
        this.getModel().setValue("evaloroutadminorg", evalObj.getString("evaloroutadminorg"));
        this.getModel().setValue("evaloroutpos", evalObj.getString("evaloroutpos"));
        this.getModel().setValue("evaloroutstdpos", evalObj.getString("evaloroutstdpos"));
        this.getModel().setValue("evaloroutjob", evalObj.getString("evaloroutjob"));
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Called after the base class has finished binding, so the helper works on a view whose
        // model is already filled.
        EvalTrackListHelper.setEvaluationInfoDrawer(this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        // Only the operation keys vieweval and optreturn are handled here; any other operation
        // ends after the base call.
        String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "vieweval")) {
            viewEvalOpt();
        } else if (HRStringUtils.equals(key, "optreturn")) {
            returnOpt();
        }
    }

    /**
     * 退回操作
     */
    private void returnOpt() {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        // The checks run in this order: the task must be in progress, a return message template
        // must exist, and only then are the selected rows read. Each failure shows a tip, writes
        // an application log entry and returns without changing data. taskId and id are cast to
        // Long, so the opening call must pass them as Long values.
        Long taskId = (Long) parentParam.getCustomParam("taskId");
        Long id = (Long) parentParam.getCustomParam("id");
        String realOrAnon = (String) parentParam.getCustomParam("realorcryptonym");
        DynamicObject taskDy = EVAL_TASK_ENTITY_SERVICE.queryOneById(taskId);
        String evalTaskStatus = taskDy.getString("evaltaskstatus");
        // 校验任务状态
        if (!HRStringUtils.equals(evalTaskStatus, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            this.getView().showTipNotification(
                ResManager.loadKDString("只有“进行中”的评价任务允许退回，请刷新查看最新评价任务状态。", "TrackEvalDetailPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]),ResManager.loadKDString("只有“进行中”的评价任务允许退回，请刷新查看最新评价任务状态。", "TrackEvalDetailPlugin_1", "sihc-soeem-formplugin", new Object[0]),
                this.getView().getFormShowParameter().getAppId());
            return;
        }

        // A null template id means no template matched the return scene, and the return is refused
        // before any sub-task changes.
        Long returnTplId = EVAL_MSG_SEND_DOMAIN_SERVICE.mateMsgTemp(EvalMsgOpEnum.RETURN);
        if (Objects.isNull(returnTplId)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("退回失败，未找到符合条件的消息模板，请检查消息模板数据。", "TrackEvalDetailPlugin_2",
                            "sihc-soeem-formplugin", new Object[0]));
            AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager
                .loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager
                .loadKDString("退回失败，未找到符合条件的消息模板，请检查消息模板数据。", "TrackEvalDetailPlugin_2", "sihc-soeem-formplugin", new Object[0]),
                this.getView().getFormShowParameter().getAppId());
            return;
        }
        Long msgTplId = returnTplId;

        // Collects the sub-task ids of the selected rows in the grid that perdatasource selects.
        // The hidden fields persubtaskfid and orgsubtaskfid were filled by initEvalObjPer and
        // initEvalObjOrg. Selected indexes map directly onto entry positions because each grid was
        // built in a single pass.
        List<Long> idList = new ArrayList<>(8);
        String perDataSource = this.getView().getModel().getDataEntity(true).getString("perdatasource");
        if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
            DynamicObjectCollection perEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("perentryentity");
            EntryGrid entryGrid = this.getView().getControl("perentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                idList.add(perEntry.get(selectRow).getLong("persubtaskfid"));
            }
        } else {
            DynamicObjectCollection perEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
            EntryGrid entryGrid = this.getView().getControl("orgentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                idList.add(perEntry.get(selectRow).getLong("orgsubtaskfid"));
            }
        }

        DynamicObject[] subTaskArray = EVAL_SUB_TASK_ENTITY_SERVICE.queryByIds(idList);
        List<DynamicObject> subTask = Arrays.asList(subTaskArray);
        // If the query returns no sub-tasks, the method ends without any notice.
        if (CollectionUtils.isNotEmpty(subTask)) {
            // With one sub-task, status A or B is refused. Any other status is returned, and a
            // real-name evaluator also gets a message.
            if (subTask.size() == 1) {
                String taskStatus = subTask.get(0).getString("taskstatus");
                if ("A".equals(taskStatus) || "B".equals(taskStatus)) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("仅“已评价”或“弃权”的数据允许退回。", "TrackEvalDetailPlugin_3",
                                    "sihc-soeem-formplugin", new Object[0]));
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager
                            .loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager
                            .loadKDString("仅“已评价”或“弃权”的数据允许退回。", "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin", new Object[0]),
                            this.getView().getFormShowParameter().getAppId());
                } else {
                    updateSubTask(subTask);
                    if ("1".equals(realOrAnon)) {
                        // 发送退回消息
                        sendMsg(taskId, id, msgTplId);
                    }
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin", new Object[0]));
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager
                            .loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager
                            .loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin", new Object[0]),
                            this.getView().getFormShowParameter().getAppId());
                }
            } else {
                // 批量退回,需要提示成功、失败多少条
                List<DynamicObject> proList = subTask.stream().filter(obj -> "B".equals(obj.getString("taskstatus"))
                        || "A".equals(obj.getString("taskstatus"))).collect(Collectors.toList());
                // proList holds A and B sub-tasks, which fail; comList holds C and D sub-tasks,
                // which are returned. A status outside A to D falls into neither list, so it
                // counts toward the total but not toward successes or failures. Example: statuses
                // C, A, D, B give a total of 4 with 2 successes and 2 failures, error lines for
                // the A and B rows, and a return of the other two.
                List<DynamicObject> comList = subTask.stream().filter(obj -> "C".equals(obj.getString("taskstatus"))
                        || "D".equals(obj.getString("taskstatus"))).collect(Collectors.toList());
                // 存在不允许退回的数据时提示错误信息
                if (CollectionUtils.isNotEmpty(proList)) {
                    List<String> errorList = new ArrayList<>(8);
                    String retFailMsg = ResManager.loadKDString("仅“已评价”或“弃权”的数据允许退回。", "TrackEvalDetailPlugin_3",
                            "sihc-soeem-formplugin", new Object[0]);

                    // Failures are labelled by name. duplicates holds every name that occurs more
                    // than once in the whole grid, not only among the failed rows, and those rows
                    // also show their number in brackets. Example: two rows named N produce
                    // N（number）：message, while a unique name produces name：message.
                    String perOrOrgParam = "1".equals(perDataSource) || "2".equals(perDataSource) ? "perentryentity" : "orgentryentity";
                    String getParam = "1".equals(perDataSource) || "2".equals(perDataSource) ? "pername" : "orgname";
                    DynamicObjectCollection perEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(perOrOrgParam);
                    List<String> nameLists = Lists.newArrayListWithExpectedSize(10);
                    perEntry.forEach(per -> nameLists.add(per.getString(getParam)));
                    // 使用Java 8 Stream API计算重复值
                    List<String> duplicates = nameLists.stream()  // 将List转换为Stream，以便使用Stream API进行操作
                            .collect(Collectors.groupingBy(  // 使用Collectors.groupingBy方法，将相同的值分组在一起
                                    name -> name,  // 使用名称作为分组键
                                    Collectors.counting()  // 计算每个组中元素的数量，即每个名称出现的次数
                            ))
                            .entrySet().stream()  // 将分组后的Map转换为Stream
                            .filter(entry -> entry.getValue() > 1)  // 过滤出计数大于1的条目，即重复的值
                            .map(Map.Entry::getKey)  // 将过滤后的条目转换回键，即重复的名称
                            .collect(Collectors.toList());  // 将重复的名称收集到一个List中

                    for (DynamicObject dyn : proList) {
                        if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
                            long objInfoPerEntryId = dyn.getLong("objinfoperentryid");
                            // Each failed sub-task is matched back to its grid row through
                            // objinfoperentryid; get() throws if the grid has no such row.
                            DynamicObject object = perEntry.stream().filter(obj -> obj.getLong("objinfoperentryid") == objInfoPerEntryId).findAny().get();
                            if (duplicates.contains(object.getString("pername"))) {
                                String buffer = object.getString("pername") + "（" + object.getString("pernumber") + "）：" + retFailMsg;
                                errorList.add(buffer);
                            } else {
                                errorList.add(object.getString("pername") + "：" + retFailMsg);
                            }
                        } else {
                            long objInfoOrgEntryId = dyn.getLong("objinfoorgentryid");
                            DynamicObject object = perEntry.stream().filter(obj -> obj.getLong("objinfoorgentryid") == objInfoOrgEntryId).findAny().get();
                            if (duplicates.contains(object.getString("orgname"))) {
                                String buffer = object.getString("orgname") + "（" + object.getString("orgnumber") + "）：" + retFailMsg;
                                errorList.add(buffer);
                            } else {
                                errorList.add(object.getString("orgname") + "：" + retFailMsg);
                            }
                        }
                    }
                    // The summary counts the whole selection, then comList, then proList. It is
                    // shown with the per-row errors in an operation-result form, and the log entry
                    // records a failure even when some rows succeeded.
                    String errorMsg = ResManager.loadKDString("共%1$s条，成功%2$s条，失败%3$s条。", "TrackEvalDetailPlugin_5",
                            "sihc-soeem-formplugin", new Object[]{subTask.size(), comList.size(), proList.size()});
                    FormShowParameter showParameter = EVAL_DETAIL_FORM_SERVICE.generateBosOperationResultFormShowParam(errorMsg, errorList, false);
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager
                            .loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager
                            .loadKDString("退回失败。", "TrackEvalDetailPlugin_10", "sihc-soeem-formplugin", new Object[0]),
                            this.getView().getFormShowParameter().getAppId());
                    this.getView().showForm(showParameter);
                } else {
                    // The success notice and log entry are issued before comList is saved below.
                    // If the save fails, updateSubTask adds its own error notice and throws.
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin", new Object[0]));
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager
                            .loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager
                            .loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin", new Object[0]),
                            this.getView().getFormShowParameter().getAppId());
                }
                // Only C and D sub-tasks are saved, and the return message is sent once for the
                // evaluator, not once per sub-task.
                if (CollectionUtils.isNotEmpty(comList)) {
                    updateSubTask(comList);
                    if ("1".equals(realOrAnon)) {
                        // 发送退回消息
                        sendMsg(taskId, id, msgTplId);
                    }
                }
            }
        }
    }

    /**
     * 查看评价详情
     */
    private void viewEvalOpt() {
        // Opens the evaluation-info drawer for the current row of the visible grid. The drawer
        // receives the task, the content, the evaluated object's entry id, and an evaluator id
        // with its source. Which evaluator field is sent depends on the sub-task's evaldatasource,
        // the evaluator kind and anonmode.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String realOrAnon = (String) customParams.get("realorcryptonym");
        Object id = customParams.get("id");
        Object taskId = customParams.get("taskId");
        Object contentId = customParams.get("contentId");
        String anonMode = (String) customParams.get("anonmode");
        Object perDataSource = this.getView().getModel().getValue("perdatasource");
        Map<String, Object> infoMap = new HashMap<>(8);
        String evalDataSource = "";
        if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
            DynamicObjectCollection perEntryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("perentryentity");
            // Uses the current row index, not the checkbox selection that the return action reads.
            int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("perentryentity");
            DynamicObject object = perEntryEntity.get(rowIndex);
            long subTaskId = object.getLong("persubtaskfid");
            DynamicObject[] objects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByIds(Collections.singletonList(subTaskId));
            // Only status C passes. If the sub-task is not found, the check is skipped and
            // evalDataSource stays empty, so the code takes the non-system-user branches below.
            if (objects != null && objects.length != 0) {
                evalDataSource = objects[0].getString("evaldatasource");
                if (!"C".equals(objects[0].getString("taskstatus"))) {
                    // 仅已评价允许查看
                    this.getView().showTipNotification(ResManager.loadKDString("只有“已评价”的数据允许查看评价详情。", "TrackEvalDetailPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                    return;
                }
            }
            long objInfoPerEntryId = object.getLong("objinfoperentryid");
            infoMap.put("evaluatedentryid", objInfoPerEntryId);
        } else {
            DynamicObjectCollection perEntryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
            int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("orgentryentity");
            DynamicObject object = perEntryEntity.get(rowIndex);
            long subTaskId = object.getLong("orgsubtaskfid");
            DynamicObject[] objects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByIds(Collections.singletonList(subTaskId));
            if (objects != null && objects.length != 0) {
                evalDataSource = objects[0].getString("evaldatasource");
                if (!"C".equals(objects[0].getString("taskstatus"))) {
                    // 仅已评价允许查看
                    this.getView().showTipNotification(ResManager.loadKDString("只有“已评价”的数据允许查看评价详情。", "TrackEvalDetailPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                    return;
                }
            }
            long objInfoOrgEntryId = object.getLong("objinfoorgentryid");
            infoMap.put("evaluatedentryid", objInfoOrgEntryId);
        }
        if ("1".equals(realOrAnon)) {
            DynamicObject evalObj = TRACK_EVALUATOR_REAL_ENTITY_SERVICE.queryAllById(id);
            // For a real-name evaluator, an evaldatasource equal to the SYSTEM_USER code takes
            // precedence and sends the user id. Otherwise evaluatorsource "1" sends the internal
            // person id, and any other value sends the outsider entry id.
            if (EvalDataSourceEnum.SYSTEM_USER.getCode().equals(evalDataSource)) {
                infoMap.put("evaluatorsource", EvalDataSourceEnum.SYSTEM_USER.getCode());
                infoMap.put("evaluatorid", evalObj.getString("user.id"));
            } else if ("1".equals(evalObj.getString("evaluatorsource"))) {
                infoMap.put("evaluatorsource", EvalDataSourceEnum.ENTERPRISE_PERSON.getCode());
                infoMap.put("evaluatorid", evalObj.getString("evalinternalper.id"));
            } else {
                infoMap.put("evaluatorsource", EvalDataSourceEnum.OUTSIDE_PERSON.getCode());
                infoMap.put("evaluatorid", evalObj.getString("evaloutsiderentryid"));
            }
        } else {
            DynamicObject anonEvalObj = TRACK_EVALUATOR_ANON_ENTITY_SERVICE.queryAllById(id);
            // For an anonymous evaluator, evaldatasource "23" takes precedence and sends
            // evaluatornumber. Otherwise anonmode "10" sends the account, and every other case
            // sends evaluatornumber.
            if ("23".equals(evalDataSource)) {
                infoMap.put("evaluatorid", anonEvalObj.getString("evaluatornumber"));
                infoMap.put("evaluatorsource", EvalDataSourceEnum.NUMBER_ANON.getCode());
            } else if ("10".equals(anonMode)) {
                infoMap.put("evaluatorid", anonEvalObj.getString("accountanon"));
                infoMap.put("evaluatorsource", EvalDataSourceEnum.ACCOUNT_ANON.getCode());
            } else {
                infoMap.put("evaluatorid", anonEvalObj.getString("evaluatornumber"));
                infoMap.put("evaluatorsource", EvalDataSourceEnum.NUMBER_ANON.getCode());
            }
        }
        infoMap.put("evaltask", taskId);
        infoMap.put("taskcontentid", contentId);
        LOG.info("TrackEvalDetailPlugin afterDoOperation infoMap is {} ", infoMap);
        EvalTrackListHelper.showEvaluationInfoDrawerByEvaluator(this.getView(), infoMap);
    }

    /**
     * 点击退回后,更新数据为 未评价 状态
     *
     * @param subTask 待退回的子任务
     */
    private void updateSubTask(List<DynamicObject> subTask) {
        // An empty list does nothing, not even a view refresh.
        if (CollectionUtils.isNotEmpty(subTask)) {
            // 置为未评价
            subTask.forEach(obj -> {
                // Status and end time are changed on the loaded objects before the transaction
                // begins. A rollback undoes the database work but not these in-memory changes.
                obj.set("taskstatus",EvalSubTaskStatusEnum.UN_EVALUATE.getCode());
                obj.set("endtime", null);
            });
            TXHandle txHandle = TX.required();
            try {
                // The save and the result refresh run under one transaction handle. Only the task
                // of the first sub-task is refreshed, so every sub-task in the list must belong to
                // that task; here they all come from grids loaded for this form's task.
                EVAL_SUB_TASK_ENTITY_SERVICE.save(subTask.toArray(new DynamicObject[0]));
                // 刷新评价结果
                EVAL_TASK_DOMAIN_SERVICE.refreshEvalResult(Collections.singletonList(subTask.get(0).getLong("evaltask.id")));
            } catch (Exception exception) {
                // On failure the handle is marked for rollback, the user sees an error, a log
                // entry is written and the exception is rethrown, which stops the caller. close()
                // in finally runs on both paths.
                txHandle.markRollback();
                LOG.error("TrackEvalDetailPlugin.updateSubTask error:",exception);
                this.getView().showErrorNotification(ResManager.loadKDString("退回操作异常，请联系管理员。", "TrackEvalDetailPlugin_7", "sihc-soeem-formplugin", new Object[0]));
                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager
                        .loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager
                        .loadKDString("退回操作异常，请联系管理员。", "TrackEvalDetailPlugin_7", "sihc-soeem-formplugin", new Object[0]),
                        this.getView().getFormShowParameter().getAppId());
                throw new KDException(exception, new ErrorCode(this.getClass().getSimpleName(), exception.getMessage()));
            } finally {
                txHandle.close();
            }
            // Reached only after a successful save; it reloads the form so the grid shows the new
            // statuses.
            this.getView().updateView();
        }
    }

    /**
     * 执行退回后若为实名评价人，则需要发送消息
     *
     * @param taskId 评价任务id
     * @param id 评价人id
     * @param msgTplId 消息模板id
     */
    private void sendMsg(Long taskId, Long id, Long msgTplId) {
        // Exactly one evaluator id goes into either the internal set or the outsider set, chosen
        // by evaluatorsource "1" as in beforeBindData. The content id is read again from the
        // custom parameters.
        Set<Long> realOutsiderIds = new HashSet<>();
        Set<Long> realInnerIds = new HashSet<>();
        Set<Long> contentIds = new HashSet<>();
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentId");
        contentIds.add(contentId);
        DynamicObject evalObj = TRACK_EVALUATOR_REAL_ENTITY_SERVICE.queryAllById(id);
        String source = evalObj.getString("evaluatorsource");
        if ("1".equals(source)) {
            realInnerIds.add(evalObj.getLong("evalinternalper.id"));
        } else {
            realOutsiderIds.add(evalObj.getLong("evaloutsiderentryid"));
        }
        LOG.info("TrackEvalDetailPlugin.sendMsg param is taskId:{},msgTplId:{},sceneEnum:{},realOutsiderIds:{},realInnerIds:{}",
                taskId, msgTplId, EvalMsgOpEnum.RETURN, realOutsiderIds, realInnerIds);
        // Sends the return-scene message for this single task using the template found in
        // returnOpt.
        EVAL_MSG_SEND_DOMAIN_SERVICE.send(Collections.singletonList(taskId), msgTplId, EvalMsgOpEnum.RETURN, realOutsiderIds, realInnerIds, contentIds);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Blocks the return item when no row is selected in the grid that perdatasource selects.
        // Cancelling the event stops the click from going any further.
        String itemKey = evt.getItemKey();
        // 退回时校验是否选择了数据
        if ("return".equals(itemKey)) {
            String perDataSource = this.getView().getModel().getDataEntity(true).getString("perdatasource");
            EntryGrid entryGrid;
            if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
                entryGrid = this.getView().getControl("perentryentity");
            } else {
                entryGrid = this.getView().getControl("orgentryentity");
            }
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TrackEvalDetailPlugin_6", "sihc-soeem-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // refresh only calls updateView; every other item key from the two toolbars is left to the
        // base class.
        if ("refresh".equals(itemKey)) {
            this.getView().updateView();
        }
    }

}
