/*
 * Drives the tracking page for one evaluation task, opened with a "taskid" custom parameter (and
 * optionally "tasksource"). It loads the task from bes_evaltask to fill the header labels and
 * build a left-hand tree, then shows the list that belongs to a clicked or focused node in the
 * "incontainerpage" container. Before data binding, setTreeInfo picks a node to focus; after
 * binding, afterBindData focuses it and opens its list. Toolbar operations open modal dialogs,
 * rebuild the tree, or are cancelled when a data lock held by another user exists on the task.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.business.domain.track.EvalTrackListHelper;
import kd.sihc.soeem.business.domain.track.menu.EvalMenuShowFormHelper;

/**
 *
 * Summary:测评任务跟踪列表界面插件
 */
public class EvalTrackListPlugin extends HRDynamicFormBasePlugin implements TreeNodeClickListener {
    private static final Log LOG = LogFactory.getLog(EvalTrackListPlugin.class);
    /**
     * Every task lookup goes through getTaskInfoByField with this helper, each caller selecting
     * only the fields it needs.
     */
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    // 当前聚焦的 TreeNode
    private TreeNode FOCUS_TREE_NODE = null;

    /**
     * The fields setHeadInfo and setTreeInfo read; "contententryentity" and its "contentname"
     * supply one tree branch per evaluation content.
     */
    private static String SELECT_FIELDS = "id,name,evalscen,planenddate,enddate,terminatersn,realorcryptonym,evaltaskstatus,contententryentity,contententryentity.contentname";
    /**
     * Queried by checkHasMutex to find existing lock rows.
     */
    private static final HRBaseServiceHelper DATA_LOCK_HELPER = new HRBaseServiceHelper("bos_datalock");
    /**
     * Runs before the form opens, so a missing task id stops the page from opening at all rather
     * than rendering an empty tracking view.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args){
        super.preOpenForm(args);
        // The task id is the key for every later lookup on this page; the rest of the plugin casts
        // it to Long.
        Object taskId  =  args.getFormShowParameter().getCustomParam("taskid");
        if (taskId != null) {
            LOG.info("preOpenForm taskId is: {}", taskId);
            // Only "name" is selected here, since the caption is all this step needs.
            DynamicObject taskDy = getTaskInfoByField("name", taskId);
            if (taskDy != null) {
                String message = ResManager.loadKDString("测评任务", "EvalTrackListPlugin_0",
                        "sihc-soeem-formplugin", new Object[0]);
                // The caption becomes the localized label, a hyphen, then the task name; if no
                // task matches, the form's default caption stays.
                args.getFormShowParameter().setCaption(message + "-" + taskDy.getString("name"));
            }
        } else {
            LOG.info("preOpenForm taskId is null");
            // Cancelling here means no later lifecycle method runs with a null task id.
            args.setCancel(true);
        }
    }

    /**
     * Routes clicks on the "treeview" control to treeNodeClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl("treeview");
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Only the relation-adjustment operation is guarded; all other operations pass through
     * unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "adjustevalrelation")) {
            Long taskID = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
            // May cancel the operation when another user holds a modify lock on this task.
            handleNetContradiction(taskID, args);
        }
    }

    /**
     * Dispatches on the operation key after an operation has run; unknown keys fall through the
     * empty default.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch(operateKey) {
            // 变更计划结束时间
            case "changedeadline":
                // Opens the end-date dialog with a close callback keyed by its own form id.
                this.showParameter("soeem_adjustenddate");
                break;
            // 测评关系调整
            case "adjustevalrelation":
                Long taskID = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                // The target form depends on whether the task is anonymous or real-name, see
                // getAdjustFormId.
                String formId = getAdjustFormId(taskID);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId(formId);
                // The task id is both the primary key of the opened form and a custom parameter,
                // so the dialog can load the task either way.
                showParameter.setPkId(taskID);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("taskid", taskID);
                this.getView().showForm(showParameter);
                break;
            // 查看测评码
            case "evalqrcode":
                this.showQrParameter("soeem_viewevalqrcode");
                break;
            // Redraws the whole view, which runs the bind-data lifecycle again and so rebuilds
            // header and tree.
            case "refresh":
                this.getView().updateView();
                break;
            case "refreshtree":
                //重新加载树
                Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskid");
                // Rebuilds only the tree, re-reading the task so progress texts on the nodes
                // reflect current data; the header is left as is.
                DynamicObject taskDy = getTaskInfoByField(SELECT_FIELDS, taskId);
                if(taskDy != null){
                    this.setTreeInfo(taskDy);
                }
                break;
            default:
        }
    }

    /**
     * 根据真实、匿名得到要打开的调整关系表单
     */
    private String getAdjustFormId(Long taskID) {
        // Only "2" chooses soeem_adjustevalrelation; any other value, an empty value or a missing
        // task all fall back to soeem_adjustrealevalrel.
        DynamicObject evalTaskObj = getTaskInfoByField("realorcryptonym", taskID);
        if((evalTaskObj != null ) && "2".equals(evalTaskObj.getString("realorcryptonym"))) {
            return "soeem_adjustevalrelation";
        } else {
            return "soeem_adjustrealevalrel";
        }
    }

    /**
     * Checks for a lock row on this task under entity "soeem_evaltask" and operation "modify"; if
     * one exists, it shows a tip naming the first lock's user and cancels the pending operation.
     */
    private void handleNetContradiction(Long taskID, BeforeDoOperationEventArgs args) {
        //判断当前任务是否被他人锁定
        List<Object> taskIdList = new ArrayList<>();
        taskIdList.add(taskID);
        // Returns every matching lock row; an empty array means no lock and the operation
        // proceeds.
        DynamicObject[] dataLockDys = checkHasMutex("soeem_evaltask", taskIdList, "modify");
        if (dataLockDys.length > 0) {
            // Only the first lock's user is named, even when several rows match.
            String user = dataLockDys[0].getString("user.name");
            getView().showTipNotification(ResManager.loadKDString("“%1$s”正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                    "EvalTrackListPlugin_11", "sihc-soeem-formplugin", new Object[]{user}));
            args.setCancel(true);
        }
        taskIdList.clear();
    }

    /**
     * Finds lock rows whose object id is in the given list and whose entity key and operation key
     * both match exactly; callers decide what a non-empty result means.
     */
    public static DynamicObject[] checkHasMutex(String entityId, List<Object> pkIdLIst,  String operateKey) {

        // Ids are turned into strings because the filter compares them against "objectid" as text;
        // for example a Long 1001 becomes "1001".
        List<String> idStrList = new ArrayList<>();
        pkIdLIst.forEach(pkId -> {
            idStrList.add(String.valueOf(pkId));
        });
        QFilter operateKeyQFilter = new QFilter("operationkey", "=", operateKey);
        QFilter entityKeyQFilter = new QFilter("entitykey", "=", entityId);
        // All three filters are combined with AND, so a lock for the same record under another
        // operation key does not count.
        QFilter objectIdQFilter = new QFilter("objectid", "in", idStrList);
        DynamicObject[] dataLockDys = DATA_LOCK_HELPER.query("user",
                new QFilter[]{objectIdQFilter, operateKeyQFilter, entityKeyQFilter});
        return dataLockDys;
    }

    /**
     * 点击调整结束时间显示窗体
     */
    private void showParameter(String formId) {
        // Builds a modal dialog for the given form id with a fixed localized caption, passing the
        // task id as "taskid".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("调整结束日期", "EvalTrackListButtonPlugin_19", "sihc-soeem-formplugin",
                new Object[0]));
        // The callback is keyed by the form id, so a close handler can tell which dialog returned.
        CloseCallBack callBack = new CloseCallBack(this, formId);
        parameter.setCloseCallBack(callBack);
        Long taskID = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        // 清空缓存中的问卷ID和被测评人对象的ID
        IHRAppCache cache = HRAppCache.get("soeem");
        // Both keys are suffixed with the task id, so only this task's cached entries are
        // overwritten, each put with 86400 as its third argument.
        cache.put("ZXCPWJ" + taskID, null, 86400);
        cache.put("ZXCPOBJ" + taskID, null, 86400);
        parameter.setCustomParam("taskid", taskID);
        this.getView().showForm(parameter);
    }

    /**
     * 点击查看测评码时，显示窗体
     */
    private void showQrParameter(String formId) {
        // Opens the evaluation-code dialog for this task; when a bes_viewevalqrcode record already
        // exists for the task, that record is opened by its id, otherwise the form opens with no
        // primary key.
        Long taskID = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, formId);
        parameter.setCloseCallBack(callBack);
        parameter.setCustomParam("taskid", taskID);
        // 将当前操作的id取出来
        DynamicObject viewQrCodeDO = HRBaseServiceHelper.create("bes_viewevalqrcode").queryOriginalOne("id",
                new QFilter("evaltask", "=", taskID));
        // queryOriginalOne returns one matching record; without a match the parameter keeps no pk
        // id.
        if (viewQrCodeDO != null) {
            parameter.setPkId(viewQrCodeDO.getLong("id"));
        }
        this.getView().showForm(parameter);
    }

    /**
     * 左侧树,点击树状菜单的时候，右侧显示对应的列表界面
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids encode their role: "allEvalTask" opens the task page, while "evaluated",
        // "evaluator" and "resultdata" are followed by a content id that selects the list; nodes
        // such as "taskinfo", "trackinfo", "resultinfo" and bare content ids do nothing.
        String nodeId = (String)evt.getNodeId();
        if (HRStringUtils.isEmpty(nodeId)) {
            return;
        }
        // Exact match, so this node never reaches the prefix tests below.
        if (HRStringUtils.equals("allEvalTask", nodeId)) {
            showAllEvalTaskPage();
        } else if (nodeId.startsWith("evaluated")) {
            // Splitting "evaluated1001" on the prefix gives {"", "1001"}, so split[1] is the
            // content id; an id that repeats the prefix splits into more parts and is ignored by
            // the length check.
            String[] split = nodeId.split("evaluated");
            // A bare "evaluated" gives an array of length 0, so no list is opened; a non-numeric
            // suffix would make Long.parseLong throw.
            if (split.length == 2) {
                String contentId = split[1];
                long id = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                // Mode "1" is passed for the evaluated-object list, "2" for the evaluator list and
                // "3" for result data, each with the task id and the parsed content id.
                ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper(id, Long.parseLong(contentId), "1");
                //传一个单据状态
                Object source = this.getView().getFormShowParameter().getCustomParam("tasksource");
                listShowParameter.setCustomParam("tasksource", source);
                if (listShowParameter != null) {
                    listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                    this.getView().showForm(listShowParameter);
                }
                // After the list is shown the tree is rebuilt through the "refreshtree" operation,
                // so the progress text on the dimension nodes is recalculated.
                this.getView().invokeOperation("refreshtree");
            }

        } else if (nodeId.startsWith("evaluator")) {
            // Same parsing as the evaluated branch; "evaluator1001" yields content id "1001".
            String[] split = nodeId.split("evaluator");
            if (split.length == 2) {
                String contentId = split[1];
                long id = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                //来源
                Object source = this.getView().getFormShowParameter().getCustomParam("tasksource");
                ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper(id, Long.parseLong(contentId), "2");
                listShowParameter.setCustomParam("tasksource", source);
                if (listShowParameter != null) {
                    listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                    this.getView().showForm(listShowParameter);
                }
                this.getView().invokeOperation("refreshtree");
            }

        } else if (nodeId.startsWith("resultdata")) {
            // Result nodes open their list but do not trigger a tree refresh, and they pass no
            // "tasksource".
            String[] split = nodeId.split("resultdata");
            if (split.length == 2) {
                String contentId = split[1];
                long id = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper(id, Long.parseLong(contentId), "3");
                if (listShowParameter != null) {
                    listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                    this.getView().showForm(listShowParameter);
                }
            }
        }
    }

    /**
     * 测评任务信息页面
     *
     */
    private void showAllEvalTaskPage() {
        // Shows the task's own record read-only inside the same container the lists use, so it
        // replaces whatever list is showing there.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("soeem_evaltaskinfo");
        Object taskID = this.getView().getFormShowParameter().getCustomParam("taskid");
        showParameter.setPkId(taskID);
        // Both the show type and the target key are set so the form embeds in "incontainerpage"
        // instead of opening a new window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setTargetKey("incontainerpage");
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the task once with all tracking fields and, when it exists, fills the header first and
     * then the tree; the tree step also chooses the node afterBindData will focus.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Read as Object here; getTaskInfoByField returns null when it is missing, so nothing is
        // filled.
        Object taskID = this.getView().getFormShowParameter().getCustomParam("taskid");
        FOCUS_TREE_NODE = null;
        // taskDy 根据主键ID取到的单个对象
       DynamicObject taskDy = this.getTaskInfoByField(SELECT_FIELDS, taskID);
       if(taskDy != null){
           //初始化标题栏目控件数据
           this.setHeadInfo(taskDy);
           //初始化树状菜单数据
           this.setTreeInfo(taskDy);
       }
    }

    /**
     * Runs after beforeBindData, so the focus node chosen in setTreeInfo is already known here.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView treeView = this.getView().getControl("treeview");
        // Focusing a node does not itself show a list, so the code below opens the focused node's
        // list directly.
        if (FOCUS_TREE_NODE != null) {
            treeView.focusNode(FOCUS_TREE_NODE);
            String nodeId = FOCUS_TREE_NODE.getId();
            if (HRStringUtils.isEmpty(nodeId)) {
                return;
            }
            // Only "evaluated" and "resultdata" ids are handled because setTreeInfo only ever
            // assigns those kinds of node as the focus.
            if (nodeId.startsWith("evaluated")) {
                //被测评人维度
                String[] split = nodeId.split("evaluated");
                if (split.length == 2) {
                    String contentId = split[1];
                    long id = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                    ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper(id, Long.parseLong(contentId), "1");
                    if (listShowParameter != null) {
                        listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                        //传一个单据状态
                        Object source = this.getView().getFormShowParameter().getCustomParam("tasksource");
                        listShowParameter.setCustomParam("tasksource", source);
                        this.getView().showForm(listShowParameter);
                    }
                }
            }  else if (nodeId.startsWith("resultdata")) {
                //结果数据
               String[] split = nodeId.split("resultdata");
                if (split.length == 2) {
                    String contentId = split[1];
                    long id = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                    ListShowParameter listShowParameter = EvalMenuShowFormHelper.formShowParameterHelper(id, Long.parseLong(contentId), "3");
                    if (listShowParameter != null) {
                        listShowParameter.getOpenStyle().setTargetKey("incontainerpage");
                        this.getView().showForm(listShowParameter);
                    }
                }
            }
        }
        // When "tasksource" is anything other than "1", including null, all task action buttons
        // are hidden; this runs after setHeadInfo, so it overrides the visibility chosen there for
        // the task status.
        Object source = this.getView().getFormShowParameter().getCustomParam("tasksource");
        if (!HRStringUtils.equals((String) source, "1")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"changedeadline"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"adjustevalrelation"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"evalqrcode"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"suspend"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"complete"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"endevaltask"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"start"});
        }
    }

    /**
     * 初始化树状数据
     */
    private void setTreeInfo(DynamicObject taskDy ) {
        // With no content rows, or an empty status, the method returns before touching the tree,
        // so the previous nodes stay and the focus node is not changed.
        DynamicObjectCollection contentEntry = taskDy.getDynamicObjectCollection("contententryentity");
        if (contentEntry == null || contentEntry.size() == 0) {
            return;
        }
        // From the header comments, "D" is pending submission, "E" completed and "F" terminated;
        // any other value is treated as in progress.
        String status = taskDy.getString("evaltaskstatus");
        boolean isStop = false;
        if (HRStringUtils.isEmpty(status)) {
            return;
        }
        // For a terminated task the dimension nodes show plain labels without the progress suffix,
        // so no progress query is made.
        if (HRStringUtils.equals("F", status)) {
            isStop = true;
        }
        TreeView treeView = this.getView().getControl("treeview");
        // 在左侧树型生成的节点数据集合
        List<TreeNode> nodeList = new ArrayList<>(10);
        // The root has an empty parent and the task id as its id; it is hidden after the nodes are
        // added, so its children appear as top level.
        TreeNode root = new TreeNode("", taskDy.getString("id"), "root");
        root.setIsOpened(true);
        nodeList.add(root);
        //测评创建信息
        String taskInfo = ResManager.loadKDString("测评创建信息", "EvalTrackListPlugin_2", "sihc-soeem-formplugin", new Object[0]);
        // Top-level groups use the task id as parent, which makes them children of the hidden
        // root.
        TreeNode taskInfoNode = new TreeNode(taskDy.getString("id"), "taskinfo", taskInfo);
        taskInfoNode.setIsOpened(true);
        nodeList.add(taskInfoNode);

        String allEvalTask = ResManager.loadKDString("测评任务信息", "EvalTrackListPlugin_3", "sihc-soeem-formplugin", new Object[0]);
        // "allEvalTask" is the exact id treeNodeClick checks to open the task page.
        TreeNode allEvalTaskNode = new TreeNode("taskinfo", "allEvalTask", allEvalTask);
        nodeList.add(allEvalTaskNode);
        //测评跟踪信息
        String trackInfo = ResManager.loadKDString("测评跟踪信息", "EvalTrackListPlugin_4", "sihc-soeem-formplugin", new Object[0]);
        // Tracking nodes hang under "trackinfo"; their ids are a prefix plus the content id, which
        // treeNodeClick splits apart.
        TreeNode trackInfoNode = new TreeNode(taskDy.getString("id"), "trackinfo", trackInfo);
        trackInfoNode.setIsOpened(true);
        nodeList.add(trackInfoNode);

        String evaluatedInfo = ResManager.loadKDString("被测评对象维度", "EvalTrackListPlugin_5", "sihc-soeem-formplugin", new Object[0]);
        String evaluatorInfo = ResManager.loadKDString("评价者维度", "EvalTrackListPlugin_6", "sihc-soeem-formplugin", new Object[0]);
        // 根据测评内容生成子节点
        if (contentEntry.size() == 1) {
            //被测评人维度
            //评价者维度
            long contentId = contentEntry.get(0).getLong("id");
            TreeNode firstEvaluatedNode ;
            TreeNode firstEvaluatorNode ;
            // With one content the two dimension nodes sit directly under "trackinfo"; with more,
            // each content gets its own node and the dimension nodes go under it.
            if (isStop) {
                firstEvaluatedNode = new TreeNode("trackinfo", "evaluated"+contentId, evaluatedInfo);
                firstEvaluatorNode = new TreeNode("trackinfo", "evaluator"+contentId, evaluatorInfo);
            } else {
                firstEvaluatedNode = new TreeNode("trackinfo", "evaluated"+contentId, evaluatedInfo + EvalTrackListHelper.getEvalProgressByEvaluated(taskDy.getLong("id"), contentId));
                firstEvaluatorNode = new TreeNode("trackinfo", "evaluator"+contentId, evaluatorInfo + EvalTrackListHelper.getEvalProgressByEvaluator(taskDy.getLong("id"), contentId));
            }
            nodeList.add(firstEvaluatedNode);
            nodeList.add(firstEvaluatorNode);

            // Unless the task is completed, the evaluated-object node becomes the focus; a
            // completed task focuses the result node set later instead.
            if (!HRStringUtils.equals("E", status)) {
                FOCUS_TREE_NODE = firstEvaluatedNode;
            }
        } else if (contentEntry.size() > 1) {
            // The index limits the focus choice to the first content entry.
            int index = 0;
            for (DynamicObject entry : contentEntry) {
                String contentId = entry.getString("id");
                // 每个评价内容
                TreeNode contentNode = new TreeNode("trackinfo", contentId, entry.getString("contentname"));
                contentNode.setIsOpened(true);
                nodeList.add(contentNode);
                //测评信息 被测评人维度
                //评价者维度
                TreeNode firstEvaluatedNode;
                TreeNode firstEvaluatorNode;
                if (isStop) {
                    firstEvaluatedNode = new TreeNode(contentId, "evaluated"+contentId, evaluatedInfo);
                    firstEvaluatorNode = new TreeNode(contentId, "evaluator"+contentId, evaluatorInfo);
                } else {
                    firstEvaluatedNode = new TreeNode(contentId, "evaluated"+contentId, evaluatedInfo + EvalTrackListHelper.getEvalProgressByEvaluated(taskDy.getLong("id"), entry.getLong("id")));
                    firstEvaluatorNode = new TreeNode(contentId, "evaluator"+contentId, evaluatorInfo + EvalTrackListHelper.getEvalProgressByEvaluator(taskDy.getLong("id"), entry.getLong("id")));
                }
                // Only the first content's evaluated node is focused, and only when the task is
                // not completed.
                if (index == 0 && !HRStringUtils.equals("E", status)) {
                    FOCUS_TREE_NODE = firstEvaluatedNode;
                }
                nodeList.add(firstEvaluatedNode);
                nodeList.add(firstEvaluatorNode);
                index++;
            }
        }

        // 测评结果信息
        String resultInfo = ResManager.loadKDString("测评结果信息", "EvalTrackListPlugin_7", "sihc-soeem-formplugin", new Object[0]);
        // The result group is added for every status, after the tracking group.
        TreeNode resultInfoNode = new TreeNode(taskDy.getString("id"), "resultinfo", resultInfo);
        resultInfoNode.setIsOpened(true);
        nodeList.add(resultInfoNode);
        // One content gives a single result node under a fixed label; several give one result node
        // per content, labelled with the content name.
        if (contentEntry.size() == 1) {
            //结果数据
            String resultData = ResManager.loadKDString("测评任务结果", "EvalTrackListPlugin_8", "sihc-soeem-formplugin", new Object[0]);
            long contentId = contentEntry.get(0).getLong("id");
            TreeNode firstEvaluatedNode = new TreeNode("resultinfo", "resultdata"+contentId, resultData);
            nodeList.add(firstEvaluatedNode);

            // 已完成时聚焦结果节点
            if (HRStringUtils.equals("E", status)) {
                // For a completed task this overrides no earlier choice, since the tracking branch
                // skipped setting the focus when the status is "E".
                FOCUS_TREE_NODE = firstEvaluatedNode;
            }
        } else if (contentEntry.size() > 1) {
            int index = 0;
            for (DynamicObject entry : contentEntry) {
                //结果数据
                TreeNode firstEvaluatedNode = new TreeNode("resultinfo", "resultdata"+entry.getLong("id"), entry.getString("contentname"));
                // As with tracking, only the first content's result node can become the focus.
                if (index == 0 && HRStringUtils.equals("E", status)) {
                    FOCUS_TREE_NODE = firstEvaluatedNode;
                }
                nodeList.add(firstEvaluatedNode);
                index++;
            }
        }
        // All old nodes are removed before adding, so calling this again on "refreshtree" replaces
        // the tree instead of duplicating nodes.
        treeView.deleteAllNodes();
        treeView.addNodes(nodeList);
        treeView.setRootVisible(false);
    }

    /**
     * 初始化标题栏目控件数据
     *
     */
    private void setHeadInfo(DynamicObject taskDy) {
        // Fills the header labels from the task and switches which labels and buttons are visible
        // by status.
        String status = taskDy.getString("evaltaskstatus");
        // 设置标题栏中的名称
        Label name = this.getView().getControl("name");
        name.setText(taskDy.getString("name"));

        // 设置标题栏中的测评场景
        Label scene = this.getView().getControl("evalscen");
        scene.setText(taskDy.getString("evalscen.name"));
        // Dates are shown as year-month-day with no time part.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Terminated and completed tasks show the actual end date; terminated ones also show the
        // termination reason when it is not empty; all other statuses show the planned end date.
        if (HRStringUtils.equals("F", status)) {
            // 设置 终止原因
            String endReason = taskDy.getString("terminatersn");
            if (HRStringUtils.isNotEmpty(endReason)) {
                Label endReasonLabel = this.getView().getControl("terminatersn");
                endReasonLabel.setText(endReason);
            }

            // 设置实际结束日期
            Label endDataLabel = this.getView().getControl("enddate");
            Date date = taskDy.getDate("enddate");
            endDataLabel.setText(format.format(date));
        } else if (HRStringUtils.equals("E", status)) {
            // 设置实际结束日期
            Label endDataLabel = this.getView().getControl("enddate");
            Date date = taskDy.getDate("enddate");
            endDataLabel.setText(format.format(date));
        } else {
            // 设置计划结束日期
            Label dataLabel = this.getView().getControl("planenddate");
            Date date = taskDy.getDate("planenddate");
            dataLabel.setText(format.format(date));
        }

        //取评价方式的值  realorcryptonym
        String evalWay = taskDy.getString("realorcryptonym");
        // Only "2" changes the evaluation-mode label, to the localized anonymous text; other
        // values leave the label's default text.
        if (HRStringUtils.isNotEmpty(evalWay) &&
                HRStringUtils.equals("2", evalWay)){
            Label evalWayLabel = this.getView().getControl("realorcryptonym");
            evalWayLabel.setText(ResManager.loadKDString("匿名", "EvalTrackListPlugin_1", "sihc-soeem-formplugin", new Object[0]));
        }

        // 待提交
        if (HRStringUtils.equals("D", status)) {
            // Each status hides the labels of the other statuses and shows its own, plus the
            // matching date fields and the allowed action buttons.
            this.getView().setVisible(Boolean.FALSE, new String[]{"inprogresslabelap", "completelabelap", "endlabelap", "suspend"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"enddatelabelap", "enddate", "endreasonlabelap", "terminatersn","divideline"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"planenddatelabelap","planenddate",  "suspendlabelap",  "start"});
        } else if (HRStringUtils.equals("E", status)) {
            // 已完成
            this.getView().setVisible(Boolean.FALSE, new String[]{"inprogresslabelap", "suspendlabelap", "endlabelap"});
            // Completed tasks hide every action button, including the ones the tree and dialogs
            // depend on.
            this.getView().setVisible(Boolean.FALSE, new String[]{"changedeadline","adjustevalrelation","evalqrcode","suspend","complete","endevaltask","start"});

            this.getView().setVisible(Boolean.FALSE, new String[]{"planenddatelabelap", "planenddate", "endreasonlabelap", "terminatersn","divideline"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"enddatelabelap",  "enddate","completelabelap"});
        } else if (HRStringUtils.equals("F", status)) {
            // 已终止
            this.getView().setVisible(Boolean.FALSE, new String[]{"inprogresslabelap",  "suspendlabelap","completelabelap"});
            // Terminated tasks hide the same buttons and additionally show the termination reason,
            // its separator and the end label.
            this.getView().setVisible(Boolean.FALSE, new String[]{"changedeadline","adjustevalrelation","evalqrcode","suspend","complete","endevaltask","start"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"planenddatelabelap", "planenddate"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"enddatelabelap", "enddate", "endreasonlabelap", "terminatersn","divideline","endlabelap"});
        } else {
            // 进行中
            this.getView().setVisible(Boolean.FALSE, new String[]{"suspendlabelap", "completelabelap", "endlabelap" ,"start"});
            // The in-progress branch is the fallback for any status other than "D", "E" and "F".
            this.getView().setVisible(Boolean.FALSE, new String[]{"enddatelabelap", "enddate", "endreasonlabelap", "terminatersn","divideline"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"planenddatelabelap", "planenddate","inprogresslabelap","suspend"});
        }
    }

    /**
     * 根据id获取任务信息
     *
     * @return DynamicObject taskDy
     */
    private DynamicObject getTaskInfoByField(String field, Object taskId) {
        // Returns null without querying when the field list is empty or the id is null; callers
        // check for null before using the result.
        if (!HRStringUtils.isEmpty(field) && (taskId != null)) {
            QFilter filter = new QFilter("id", "=", taskId);
            // Selects only the requested fields of the task whose id equals taskId.
            return TASK_HELPER.queryOne(field, new QFilter[]{filter});
        }
        return null;
    }
}
