/*
 * Form plugin for a modal child view that edits the evaluator relationships of one evaluation
 * content row held in the parent view's "contententryentity". It copies the content's switches
 * into its own model, and picks which fields are visible from a three-way key. It renders a person
 * grid or an organisation grid and opens selector dialogs from click operations. Close callbacks
 * write internal evaluator ids into the parent's "inevaluator" sub-entry field, and external
 * evaluators into "realoutsidersubentry", capped at 500 per content. Switch changes that would
 * discard data ask for confirmation first. On cancel the old value is restored, and page-cache
 * flags make the re-entrant propertyChanged return at once.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.common.utils.OuterEvalFieldUtil;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.formplugin.web.task.cont.EvalContentCommonPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 评价关系与评价者调整插件[实时数据]
 */
public class EvaluatorRealPlugin extends HRDynamicFormBasePlugin implements EvalContentCommonPlugin,EvaluatorRealCommonPlugin {

    private static final Log log = LogFactory.getLog(EvaluatorRealPlugin.class);

    /**
     * Maps a layout key to a pair whose left set holds control keys to show and whose right set
     * holds keys to hide. It is filled once in the static block and only read afterwards, so all
     * instances share it. The keys are "one_one" (specific evaluators with an evaluation body),
     * "one_zero" (specific evaluators, no body) and "zero" (general evaluation).
     */
    private static final Map<String, Pair<Set<String>,Set<String>>> visibleIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Operation keys that need every selected grid row to have an evaluation body when
     * evalmainbody is "10"; validIsEvalBody cancels them otherwise.
     */
    private static final List<String> KEY_FORMOPERATE_EVALUATOR = Lists.newArrayList("selectouter","selectinner","editinner","editouter");

    /**
     * Running count, per thread, of newly accepted internal evaluators in one callback pass.
     * validEvaluatorCount increments it and compares it with needNum. closedCallBack calls
     * remove() after each row or batch, so the next row, or the next request served by the same
     * thread, starts again from 0.
     */
    private static final ThreadLocal<Integer> VALID_EVALUATOR_COUNT = ThreadLocal.withInitial(()->0);
    static {
        //特定对象评价,有评价主体
        visibleIdMap.put("one_one", Pair.of(Sets.newHashSet("evalmainbody","setouterevaluator","evalorinfoflex","evalbodynamereal",
                "evalbodyweightreal","evalbodydesreal","setevalbody","evalbodynamerealorg","evalbodyweightrealorg",
                "evalbodydesrealorg"),  Sets.newHashSet("evaluatornummax","nospecificevaluatorflex")));
        //特定对象评价,无评价主体
        visibleIdMap.put("one_zero",Pair.of(Sets.newHashSet("evalmainbody","evalorinfoflex","setouterevaluator"),Sets.newHashSet("evaluatornummax","evalbodynamereal",
                "evalbodyweightreal","evalbodydesreal","setevalbody","evalbodynamerealorg","evalbodyweightrealorg",
                "evalbodydesrealorg", "nospecificevaluatorflex")));
        //普遍评价
        visibleIdMap.put("zero",Pair.of(Sets.newHashSet("evaluatornummax","nospecificevaluatorflex"),
                Sets.newHashSet("evalmainbody","setouterevaluator","evalorinfoflex",
                        "evalbodynamereal","evalbodyweightreal","evalbodydesreal","setevalbody","evalbodynamerealorg","evalbodyweightrealorg",
                        "evalbodydesrealorg")));
    }

    /**
     * Registers click handling for the evaluator buttons and item clicks for the toolbar. The
     * operations they raise are then handled in beforeDoOperation and afterDoOperation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("selectouter");
        addClickListeners("selectinner");
        addClickListeners("delevaluator");
        addItemClickListeners("opentoolbarap");
    }

    /**
     * Chooses the layout key from the current content. Example: specificevaluator "10" with
     * evalmainbody "10" gives "one_one"; "10" with any other body value gives "one_zero"; any
     * other specificevaluator gives "zero". It then shows the person or organisation grid,
     * re-renders the evaluator info of every content row in the parent, and refreshes the parent.
     * Next it renders the evaluated person or organisation rows of the current content, and
     * finally sets the visibility of the send-message button.
     */
    @Override
    public void afterBindData(EventObject e) {

        log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis1: {}",System.currentTimeMillis());
        super.afterBindData(e);

        DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
        String bodyIsVisableKey;
        if (HRStringUtils.equals("10",contentEntry.getString("specificevaluator"))){
            if (HRStringUtils.equals("10",contentEntry.getString("evalmainbody"))){
                bodyIsVisableKey = "one_one";
            }else {
                bodyIsVisableKey = "one_zero";
            }
        }else {
            bodyIsVisableKey = "zero";
        }
        // The key is always one of the three that the static block fills, so the lookup never
        // returns null. The left set is shown first and the right set is then hidden; the two sets
        // of each key share no entries.
        Pair<Set<String>,Set<String>> initVisibleIdPair = visibleIdMap.get(bodyIsVisableKey);
        getView().setVisible(true,initVisibleIdPair.getLeft().stream().toArray(String[]::new));
        getView().setVisible(false,initVisibleIdPair.getRight().stream().toArray(String[]::new));

        // "10" shows the person grid and "20" the organisation grid. Any other value leaves both
        // grids as the form defines them.
        String evaledObjType = contentEntry.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            this.getView().setVisible(true, new String[]{"entryentity"});
            this.getView().setVisible(false, new String[]{"entryentityorg"});
        }
        if (HRStringUtils.equals(evaledObjType, "20")) {
            this.getView().setVisible(true, new String[]{"entryentityorg"});
            this.getView().setVisible(false, new String[]{"entryentity"});
        }

        log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis2: {}",System.currentTimeMillis());

        IFormView parentView = this.getView().getParentView();
        DynamicObjectCollection contents = parentView.getModel().getEntryEntity("contententryentity");
        //渲染普遍评价单岗位评价关系
        //仅会展示评价内容的评价关系
        for (DynamicObject content:contents){

            //评价关系子单据体
            DynamicObjectCollection evaluatorRealSubEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");

            log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis21: {}",System.currentTimeMillis());
            renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel)this.getModel(),content,evaluatorRealSubEntry,false);
            log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis22: {}",System.currentTimeMillis());
        }
        //更新主动作，暂时只能在这里了，如果外部评价者有变化，评价内容填充的外部评价者个数列需要更新
        //否则setOuterEvaluator可以不再刷新主动作。
        IFormView view = this.getView();
        // The parent's three entries are redrawn, and sendFormAction then sends the parent's
        // queued client actions with this view's response. Without it, the parent page would not
        // show the changed counts until its own next request.
        view.getParentView().updateView("contententryentity");
        view.getParentView().updateView("evaluatorrealsubentry");
        view.getParentView().updateView("realoutsidersubentry");

        view.sendFormAction(view.getParentView());

        //特定对象评价，渲染被评价对象信息
        log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis3: {}",System.currentTimeMillis());

        // Only person-type content renders evaluated persons. It uses the current content's
        // relation sub-entry so that each evaluated row can find its evaluators.
        if (HRStringUtils.equals(evaledObjType, "10")){
            //被评价人
            DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");

            log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis31: {}",System.currentTimeMillis());
            renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel)this.getModel(),contentEntry,objInfoPerSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
            log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis32: {}",System.currentTimeMillis());
        }
        //特定对象评价，渲染被评价组织信息
        if (HRStringUtils.equals(evaledObjType, "20")) {
            //被评价组织
            DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");

            renderEvaluatorInfoEntryOrg(this.getView(), (AbstractFormDataModel)this.getModel(), contentEntry, objInfoOrgSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
        }

        log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis4: {}",System.currentTimeMillis());
        //根据是否指定针对性评价者设置发送提醒按钮是否可见
        setBtnSendMsgVisible();
    }
    /**
     * "setevaluatorbody" and "setmsg" open their dialogs whatever the operation result.
     * "selectinner" and "delevaluator" act only when a result exists and reports success, so an
     * operation cancelled in beforeDoOperation opens nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
        if (HRStringUtils.equals("setevaluatorbody", args.getOperateKey())) {
            showSetEvaluatorBody(this.getView(), this, contentEntry.getString("evaledobjtype"));
        }
        //发送评价提醒
        if (HRStringUtils.equals("setmsg", args.getOperateKey())) {
            showSetEvaluatorMsg(this.getView(), this, contentEntry);
        }
        if (!ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            switch (operateKey) {
                case "selectinner":
                    //添加内部评价者
                    addInnerEvaluatorF7(contentEntry);
                    break;
                case "delevaluator":
                    showDeleEvaluator(contentEntry.getString("evaledobjtype"));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The selection check shows a tip and returns when nothing is chosen. Otherwise it opens the
     * "soeem_delevaluator" dialog modally, passing the selected grid row indexes and the content
     * id. Its result returns to closedCallBack under the same action id.
     */
    private void showDeleEvaluator(String evaledObjType) {
        int[] selectData = isSelectData();
        if (selectData == null || selectData.length == 0){
            return;
        }
        DynamicObject contentDy = getContentDy();
        EntryGrid entryGrid = ((EntryGrid)this.getControl(getEntryName(contentDy)));
        int[] selectRows = entryGrid.getSelectRows();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_delevaluator");
        formShowParameter.setCustomParam("selectRows",selectRows);
        formShowParameter.setCustomParam("contententryentityid",this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"soeem_delevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);

    }

    /**
     * Returns the grid key for the content's type. "10" gives the person grid, and every other
     * value, null included, gives the organisation grid.
     */
    private String getEntryName(DynamicObject contentDy) {
        String evaledObjType = contentDy.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            return "entryentity";
        } else {
            return "entryentityorg";
        }
    }

    /**
     * Returns the grid selection as it is and shows a tip when it is empty. Callers must still
     * test for null or length 0 themselves and stop.
     */
    private int[] isSelectData() {
        DynamicObject contentDy = getContentDy();
        EntryGrid entryGrid = ((EntryGrid)this.getControl(getEntryName(contentDy)));
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SetIndicatorPlugin_1", "sihc-soeem-formplugin", new Object[0]));
        }
        return selectRows;
    }

    /**
     * Copies the four switch values from the parent content row into this form's model before data
     * binding, so the fields open showing the content's current settings.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject contentEntry = getCurEvalContDynObj(this.getView());

        //指定针对性评价者:10是；20否
        this.getModel().setValue("specificevaluator",contentEntry.get("specificevaluator"));
        //评价者人数上限
        this.getModel().setValue("evaluatornummax",contentEntry.get("evaluatornummax"));
        //评价主体默认自评:10是；20否
        this.getModel().setValue("evalmainbody",contentEntry.get("evalmainbody"));
        //允许上级设置评价主体:10是；20否
        this.getModel().setValue("setouterevaluator",contentEntry.get("setouterevaluator"));
    }

    /**
     * Handles the four switch fields. The branches match with contains on the property's string
     * form, so any property whose text holds a key enters that branch. An early return in a branch
     * also skips the later branches and the button-visibility step at the end.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeProperty = e.getProperty().toString();
        DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
        // confirmCallBack puts this flag just before it restores the old value. Finding it means
        // this change is that restore, so the flag is consumed and nothing is prompted or written
        // again.
        if (changeProperty.contains("specificevaluator")){
            //解决内部调用
            if (!HRStringUtils.isEmpty((String) this.getView().getPageCache().get("ischange_specificevaluator"))){
                this.getView().getPageCache().remove("ischange_specificevaluator");
                return;
            }
            String specificeValuator = (String) this.getModel().getValue("specificevaluator");
            // Switching to specific evaluators clears the maximum count, and forces evalmainbody
            // and setouterevaluator to "20". It writes the switch into the content and applies the
            // "one_zero" layout without asking, because this direction discards no evaluator data.
            if (HRStringUtils.equals(specificeValuator,"10")){
                this.getModel().setValue("evaluatornummax",null);
                this.getModel().setValue("evalmainbody","20");
                this.getModel().setValue("setouterevaluator","20");
                updateContentModel("specificevaluator",this.getView());
                Pair<Set<String>,Set<String>> initVisibleIdPair = visibleIdMap.get("one_zero");
                this.getView().setVisible(true,initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                this.getView().setVisible(false,initVisibleIdPair.getRight().stream().toArray(String[]::new));
            }else if (HRStringUtils.equals(specificeValuator,"20")){
                boolean isShow = false;
                //评价关系子单据体
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                for (DynamicObject evaluator:evaluatorRealSubEntry){
                    if (!CollectionUtils.isEmpty(evaluator.getDynamicObjectCollection("inevaluator"))
                            || HRStringUtils.isNotEmpty(evaluator.getString("outevaluator_tag"))
                            || Objects.nonNull(evaluator.get("evalbody"))){
                        isShow = true;
                        break;
                    }
                }
                //评价关系不为空时改变提示信息
                if (isShow){
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("specificevaluator_change",this);
                    this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“评价者信息”，确定切换？", "EvaluatorRealPlugin_4", "sihc-soeem-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBackListener);
                }else {
                    updateContentModel("specificevaluator",this.getView());
                    Pair<Set<String>,Set<String>> initVisibleIdPair = visibleIdMap.get("zero");
                    this.getView().setVisible(true,initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                    this.getView().setVisible(false,initVisibleIdPair.getRight().stream().toArray(String[]::new));
                }
            }
        }

        // Two separate flags exist because the restore for each direction sets its own flag in
        // confirmCallBack. Either one ends this change.
        if (changeProperty.contains("evalmainbody")){
            //解决内部调用
            if (!HRStringUtils.isEmpty((String) this.getView().getPageCache().get("ischange_evalmainbody_yes"))){
                this.getView().getPageCache().remove("ischange_evalmainbody_yes");
                return;
            }
            if (!HRStringUtils.isEmpty((String) this.getView().getPageCache().get("ischange_evalmainbody_no"))){
                this.getView().getPageCache().remove("ischange_evalmainbody_no");
                return;
            }
            // Turning the default evaluation body off loses only the bodies set on relations, so
            // only those trigger the confirmation "evalmainbody_no_change". Otherwise the value is
            // written at once and the "one_zero" layout applied.
            if (HRStringUtils.equals((String) this.getModel().getValue("evalmainbody"),"20")){
                boolean isShow = false;
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                for (DynamicObject evaluator:evaluatorRealSubEntry){
                    if (Objects.nonNull(evaluator.get("evalbody"))
                    ){
                        isShow = true;
                        break;
                    }
                }
                if (isShow){
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("evalmainbody_no_change",this);
                    this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“评价者信息”，确定切换？", "EvaluatorRealPlugin_4", "sihc-soeem-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBackListener);
                }else {
                    updateContentModel("evalmainbody",this.getView());
                    Pair<Set<String>,Set<String>> initVisibleIdPair = visibleIdMap.get("one_zero");
                    this.getView().setVisible(true,initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                    this.getView().setVisible(false,initVisibleIdPair.getRight().stream().toArray(String[]::new));
                }
            }

            // Turning it on loses only the evaluators already chosen, internal or external, so
            // only those trigger the confirmation "evalmainbody_yes_change". Otherwise the value
            // is written at once and the "one_one" layout applied.
            if (HRStringUtils.equals((String) this.getModel().getValue("evalmainbody"),"10")){
                boolean isShow = false;
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                for (DynamicObject evaluator:evaluatorRealSubEntry){
                    if (!CollectionUtils.isEmpty(evaluator.getDynamicObjectCollection("inevaluator"))
                            || HRStringUtils.isNotEmpty(evaluator.getString("outevaluator_tag"))){
                        isShow = true;
                        break;
                    }
                }
                if (isShow){
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("evalmainbody_yes_change",this);
                    this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“评价者信息”，确定切换？", "EvaluatorRealPlugin_4", "sihc-soeem-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBackListener);
                }else {
                    updateContentModel("evalmainbody",this.getView());
                    //评价内容主界面
                    Pair<Set<String>,Set<String>> initVisibleIdPair = visibleIdMap.get("one_one");
                    this.getView().setVisible(true,initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                    this.getView().setVisible(false,initVisibleIdPair.getRight().stream().toArray(String[]::new));
                }
            }
        }
        // The maximum evaluator count is written straight into the content with no confirmation.
        if (changeProperty.contains("evaluatornummax")){
            updateContentModel("evaluatornummax",this.getView());
        }
        if (changeProperty.contains("setouterevaluator")){
            changOuterEvaluator(contentEntry);
        }
        // This matches the exact property name, unlike the contains checks above. It runs only
        // when no branch returned early.
        String name = e.getProperty().getName();
        if ("specificevaluator".equals(name)){
            setBtnSendMsgVisible();
        }
    }

    /**
     * The flag skips the change that confirmCallBack makes when it restores the cached value after
     * a cancel. Turning external evaluators off asks first only when the content already has
     * external evaluator rows, and answers come back as "setouterevaluator_no_change". Turning it
     * on, or turning it off with no rows, is written at once.
     */
    private void changOuterEvaluator(DynamicObject contentEntry) {
        //解决内部调用
        if (!HRStringUtils.isEmpty((String) this.getView().getPageCache().get("ischange_setouterevaluator_no"))){
            this.getView().getPageCache().remove("ischange_setouterevaluator_no");
            return;
        }
        if (HRStringUtils.equals((String) this.getModel().getValue("setouterevaluator"),"20")){
            boolean isShow = false;
            DynamicObjectCollection evaluatorOutRealSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
            if (!evaluatorOutRealSubEntry.isEmpty()){
                isShow = true;
            }
            if (isShow){
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("setouterevaluator_no_change",this);
                this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“外部评价者信息”，确定切换？", "EvaluatorRealPlugin_6", "sihc-soeem-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }else {
                updateContentModel("setouterevaluator",this.getView());
            }
        }else {
            updateContentModel("setouterevaluator",this.getView());
        }
    }

    /**
     * 设置按钮是否可见
     */
    private void setBtnSendMsgVisible() {
        // A null value leaves the button as it is; "10" shows it and any other value hides it.
        Object value = this.getModel().getValue("specificevaluator");
        if (value == null) {
            return;
        }
        String val = value.toString();
        this.getView().setVisible(HRStringUtils.equals(val, "10"), new String[]{"setmsg"});
    }

    /**
     * Dispatches dialog results by action id. The body and message dialogs are handled and return
     * early. For every other id, including "soeem_delevaluator" and unknown ids, the shared
     * refresh at the end runs. The three add branches write evaluator ids both into the parent
     * content's relation rows and into the matching grid rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        int validEvaluatorCount = 0;
        int needNum = 0;
        String actionId = closedCallBackEvent.getActionId();
        // Collects the duplicate-evaluator messages of all processed rows, so showTipMessage can
        // show them together once.
        StringJoiner stringJoiner=new StringJoiner("\r\n");
        //评价主体选择器回调
        if (HRStringUtils.equals("setevaluatorbody", actionId)) {
            setEvaluatorBody(closedCallBackEvent.getReturnData(), getCurEvalContDynObj(this.getView()), this.getView());
            return;
        }
        //评价提醒消息信息设置
        if (HRStringUtils.equals("setmsg",actionId)) {
            setEvaluatorMsg(closedCallBackEvent.getReturnData(),getCurEvalContDynObj(this.getView()),this.getView());
            return;
        }
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        DynamicObject contentDy = getContentDy();
        //外部评价者子单据体数据
        DynamicObjectCollection subOutRealEntryCol = contentDy.getDynamicObjectCollection("realoutsidersubentry");
        //评价关系子单据体数据
        DynamicObjectCollection subEvaluatorRealCol = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
        // Position of this content among the parent's content rows. Parent setValue calls on
        // "inevaluator" need it to reach the sub-entry row of the right content.
        int contentIndex=TaskAddevalIndicatorHelper.getContentIndex(contentDy, this.getView());

        //取表格中选中的行
        EntryGrid entryGrid = ((EntryGrid)this.getControl(getEntryName(contentDy)));
        int[] selectRows = entryGrid.getSelectRows();

        DynamicObjectCollection entity = this.getView().getModel().getEntryEntity(getEntryName(contentDy));
        // The result of soeem_setevaluator is a list of maps. A map may carry comma-separated
        // "inevaluatorids", and maps for external evaluators carry "outerid" with name, tel and
        // the other fields. Each selected row is rebuilt from scratch: its old external evaluators
        // are removed, its internal evaluators cleared, and both are then added again from the
        // result.
        if (HRStringUtils.equals(actionId, "soeem_editsetoutevaluator")) {
            //取外部评价者对话框回调的内容
            List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                //获取里面信息，对内部评价者进行操作
                List<DynamicObject> innerList =getReturnInnerList(returnData);
                if (selectRows !=null && selectRows.length > 0 ){
                    for (int selectRow : selectRows) {

                        Map<String, String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                        DynamicObject objFormDy = entity.get(selectRow);
                        // Returning here leaves the whole callback, so the shared refresh at the
                        // end does not run.
                        if (objFormDy == null) {
                            return;
                        }

                        //得到评价的对应的评价者的信息
                        DynamicObject evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, objFormDy);
                        if (evaluatorRealDy == null) {
                            return;
                        }
                        List<Object> evaluatorIdList = new ArrayList<>(10);
                        for (Map<String, String> returnDataRow : returnData) {
                            if (returnDataRow.containsKey("inevaluatorids")) {
                                String inevaluatorids = returnDataRow.get("inevaluatorids");
                                //添加内部评价者
                                if (HRStringUtils.isNotEmpty(inevaluatorids)) {
                                    // The ids are counted only for the warning. Example: "1,2"
                                    // plus one map with an outerid gives 3. Empty id strings add
                                    // nothing.
                                    evaluatorIdList.addAll(Arrays.asList(inevaluatorids.split(",")));
                                }
                            }
                            //添加外部评价者
                            if (returnDataRow.containsKey("outerid")) {
                                evaluatorIdList.add(returnDataRow.get("outerid"));
                            }
                        }
                        // This only warns. The cap itself is applied per evaluator by
                        // validEvaluatorCount and validEvaluatorOuterNum.
                        if (evaluatorIdList.size() > 500) {
                            this.getView().showErrorNotification(ResManager.loadKDString("当前测评内容下评价者数量已超500上限，超出部分不会添加。", "EvaluatorRealPlugin_2", "sihc-soeem-formplugin", new Object[0]));
                        }
                        //返回到该评价关系在评价关系子单据体中的位置
                        int evaluatorRealDyIndex = getEvaluatorRealDyIndex(subEvaluatorRealCol, evaluatorRealDy);
                        //删除该评价关系下已有的外部评价者
                        deleteOuterByReal(subOutRealEntryCol, evaluatorRealDy, parentViewModel, contentDy, subEvaluatorRealCol);
                        // The grid row index also serves as the row index in the parent's relation
                        // sub-entry here. Clearing both before the capacity is computed lets the
                        // freed slots count again.
                        getModel().setValue(getEmployeeName(contentDy), new Long[]{}, selectRow);
                        this.getView().getParentView().getModel().setValue("inevaluator", new Long[]{}, selectRow,contentIndex);
                        //获取当前可添加评价者的个数
                        needNum = validNeedEvaluatorNum(subEvaluatorRealCol, subOutRealEntryCol);
                        //内部评价者对应的id不为空
                        if (!innerList.isEmpty()) {
                            //设置内部评价者
                            byBodySetInValue(innerList, evaluatorRealDy, subEvaluatorRealCol, stringJoiner, objFormDy, evaluatorRealDyIndex, contentIndex, contentDy, selectRow, validEvaluatorCount, needNum, evalBodyRepeatNameMap);
                        }
                        //设置外部评价者
                        editSetOuterIdsValue(returnData, subOutRealEntryCol, selectRow, evaluatorRealDy, subEvaluatorRealCol, evalBodyRepeatNameMap, contentIndex);
                        // Resetting after each row gives every selected row its own budget against
                        // needNum.
                        validEvaluatorCount  = 0;
                        VALID_EVALUATOR_COUNT.remove();
                    }
                    showTipMessage(stringJoiner);
                }
            }
        } else if (HRStringUtils.equals(actionId, "selectinner")) {
            DynamicObject dynamicObject = entity.get(selectRows[0]);

            DynamicObject evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, dynamicObject);
            if (evaluatorRealDy != null) {

                //返回到该评价关系在评价关系子单据体中的位置
                int evaluatorRealDyIndex = getEvaluatorRealDyIndex(subEvaluatorRealCol, evaluatorRealDy);

                this.getView().getParentView().getModel().setValue("inevaluator",new Long[]{},evaluatorRealDyIndex,contentIndex);
                //获取当前可添加评价者的个数
                needNum = validNeedEvaluatorNum(subEvaluatorRealCol, subOutRealEntryCol);
                //返回选中的内部评价者
                List<DynamicObject> innerDyList = getInnerDyList(closedCallBackEvent);
                if (innerDyList.isEmpty()) {
                    return;
                }
                if (selectRows !=null && selectRows.length > 0 ){
                    for ( int selectRow : selectRows){
                        // Each row gets a fresh map, so duplicate-body messages of one row do not
                        // carry into the next.
                        Map<String,String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                        byBodySetInValue(innerDyList, evaluatorRealDy, subEvaluatorRealCol, stringJoiner, dynamicObject, evaluatorRealDyIndex, contentIndex, contentDy, selectRow, validEvaluatorCount, needNum, evalBodyRepeatNameMap);
                    }
                }
                //提示是否已有同评价主体
                showTipMessage(stringJoiner);
                //全局变量移除
                VALID_EVALUATOR_COUNT.remove();
            }
        } else if (HRStringUtils.equals(actionId, "add_selectinner")) {
            //获取当前可添加评价者的个数
            needNum = validNeedEvaluatorNum(subEvaluatorRealCol, subOutRealEntryCol);
            List<DynamicObject> innerDyList = getInnerDyList(closedCallBackEvent);
            if (innerDyList.isEmpty()) {
                return;
            }
            if (selectRows !=null && selectRows.length > 0 ){
                for (int selectRow : selectRows){
                    Map<String,String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                    DynamicObject oldDynamicObject = entity.get(selectRow);
                    DynamicObject evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, oldDynamicObject);
                    if (evaluatorRealDy != null) {
                        //返回到该评价关系在评价关系子单据体中的位置
                        int evaluatorRealDyIndex = getEvaluatorRealDyIndex(subEvaluatorRealCol, evaluatorRealDy);
                        List<Long> employeIds = new ArrayList<>(10);
                        for (DynamicObject dynamicObject : innerDyList) {
                            if (HRStringUtils.equals(this.getModel().getDataEntity(true).getString("evalmainbody"),"10")){
                                validNeedEvalbody(evaluatorRealDy, dynamicObject, subEvaluatorRealCol, employeIds, evalBodyRepeatNameMap, validEvaluatorCount,needNum);
                            }else {
                                Long employeId = dynamicObject.getLong("id");
                                //获取本次复选已选的评价者个数，是否超过需要的量
                                validEvaluatorCount(dynamicObject, employeIds, evaluatorRealDy, subEvaluatorRealCol, validEvaluatorCount,needNum);
                            }
                        }
                        //是否相同评价对象评价主体的判断
                        setShowTipMessage(evalBodyRepeatNameMap, oldDynamicObject, stringJoiner);
                        this.getView().getParentView().getModel().setValue("inevaluator", employeIds.toArray(new Long[0]), evaluatorRealDyIndex, contentIndex);
                        // The grid field is copied from the parent relation just written, so both
                        // hold the same ids.
                        this.getModel().setValue(getEmployeeName(contentDy), evaluatorRealDy.get("inevaluator"), selectRow);
                    }

                    VALID_EVALUATOR_COUNT.remove();
                    validEvaluatorCount = 0;
                }

                showTipMessage(stringJoiner);
            }

        }
        // Shared refresh for every id that did not return early. The parent redraws and pushes its
        // actions, and the evaluator text of each grid row is rebuilt from its internal and
        // external evaluators. Both grids are then updated and the "refresh" operation is invoked.
        validEvaluatorCount = 0;
        needNum = 0;
        //更新单据体数据
        this.getView().updateView("evaluatorinfoflex");
        this.getView().getParentView().updateView("realoutsidersubentry");
        this.getView().getParentView().updateView("evaluatorrealsubentry");
        this.getView().sendFormAction(this.getView().getParentView());
        setEvaluatorOrOrg(contentDy, subOutRealEntryCol, entity);
        this.getView().updateView("entryentity");
        this.getView().updateView("entryentityorg");
        this.getView().invokeOperation("refresh");
        // The delete dialog returns maps with "evaledobj", "evalbody", "perdatasource" and
        // "employeeid". A relation matches on evaluated object and body when evalmainbody is "10",
        // and on evaluated object alone when it is "20". "1" in perdatasource marks an internal
        // evaluator and any other value an external one.
        if(actionId.equals("soeem_delevaluator")){
            List<Map<Object,Object>> returnData = (List<Map<Object,Object>>) closedCallBackEvent.getReturnData();
            DynamicObject content = this.getContentDy();
            Object evalmainbody = contentDy.get("evalmainbody");
            DynamicObjectCollection evaluatorrealsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
            if(!HRObjectUtils.isEmpty(returnData)){
                if(evalmainbody.equals("10")){
                    for (Map<Object,Object> returnDatum : returnData) {
                        Object evaledobj = returnDatum.get("evaledobj");
                        Object evalbody = returnDatum.get("evalbody");
                        List<Object> employee = new ArrayList<>(10);
                        List<Object> outer = new ArrayList<>(10);
                        // The id goes in once for each matching relation, so the list may hold
                        // repeats. It is used only for contains checks, where repeats do not
                        // matter.
                        for( DynamicObject evaluator : evaluatorrealsubentry){

                            if(HRObjectUtils.equals(evaluator.get("evaledobj"),evaledobj) && HRObjectUtils.equals(evaluator.getString("evalbody.id"),evalbody)){

                                if(returnDatum.get("perdatasource").equals("1")){
                                    employee.add(returnDatum.get("employeeid"));
                                }else{
                                    outer.add(returnDatum.get("employeeid"));
                                }

                            }
                        }
                        DynamicObjectCollection evaluatorreal = content.getDynamicObjectCollection("evaluatorrealsubentry");
                        // evaluatorreal and evaluatorrealsubentry are the same collection of the
                        // content. The snapshot must be taken before clear(), or the loop below
                        // would have no rows to rebuild from.
                        List<DynamicObject> oldevaluatorrealsubentry = evaluatorreal.stream().collect(Collectors.toList());
                        evaluatorrealsubentry.clear();
                        // Rows are added back in their old order. A matching row is replaced by a
                        // new object that keeps its id, evaluated object, body fields and filtered
                        // evaluators. Any other row is added back unchanged.
                        for( DynamicObject evaluatorDot : oldevaluatorrealsubentry){
                            if(HRObjectUtils.equals(evaluatorDot.get("evaledobj"),evaledobj) && HRObjectUtils.equals(evaluatorDot.getString("evalbody.id"),evalbody)){
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id",evaluatorDot.get("id"));
                                evaluator.set("evaledobj",evaluatorDot.get("evaledobj"));
                                evaluator.set("evaledobjtypereal",evaluatorDot.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid",evaluatorDot.get("evalrelaevalobjid"));
                                evaluator.set("evalbody",evaluatorDot.getDynamicObject("evalbody"));
                                evaluator.set("evalbodyweightreal",evaluatorDot.get("evalbodyweightreal"));
                                evaluator.set("evalbodydesreal",evaluatorDot.get("evalbodydesreal"));
                                // Keeps the existing ids that are not in the removed list; for
                                // example, 1,2,3 with 2 removed gives 1,2 → 1,3. contains uses
                                // equals, so a returned id removes a row only when it is a Long of
                                // the same value.
                                if(!employee.isEmpty()){
                                    DynamicObjectCollection inevaluator = evaluatorDot.getDynamicObjectCollection("inevaluator");
                                    List<Long> employeIds = new ArrayList<>(10);
                                    for (DynamicObject object : inevaluator) {
                                        //已有的内部评价者id
                                        long empId = object.getLong("fbasedataid_id");
                                        if (!employee.contains(empId)) {
                                            employeIds.add(empId);
                                        }
                                    }
                                    // The old row's collection is cleared and refilled in place,
                                    // then attached to the new row, so the same collection object
                                    // carries over.
                                    DynamicObjectCollection dynamicObjects =(DynamicObjectCollection) evaluatorDot.get("inevaluator");
                                    dynamicObjects.clear();
                                    for(Long employeId : employeIds ){
                                        DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                                        object.set("fbasedataid_id",employeId);
                                        dynamicObjects.add(object);
                                    }
                                    evaluator.set("inevaluator",dynamicObjects);
                                    evaluator.set("outevaluator_tag",evaluatorDot.get("outevaluator_tag"));
                                }
                                // The tag is rebuilt from the kept ids with a trailing comma; for
                                // example, "11,12," with 12 removed becomes "11,". Afterwards,
                                // each external row whose id is still kept is looked up by id in
                                // the relation collection, and when none is found that row object
                                // is removed from the relation collection.
                                if(!outer.isEmpty()){
                                    String outevaluator = evaluatorDot.getString("outevaluator_tag");
                                    //外部评价者id
                                    List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(outevaluator);
                                    StringBuilder outIdString = new StringBuilder();
                                    for (Long oueterId : outerEvalInfoIdList) {
                                        if (!outer.contains(oueterId)) {
                                            outIdString.append(oueterId).append(",");
                                        }
                                    }
                                    evaluator.set("outevaluator_tag",outIdString.toString());
                                    evaluator.set("inevaluator",evaluatorDot.getDynamicObjectCollection("inevaluator"));
                                    List<Long> outerIdList = getOuterEvalInfoIdList(outIdString.toString());
                                    List<DynamicObject> removeOuter = new ArrayList<>(outerIdList.size());
                                    //已有评价关系中的外部评价者，并判断外部评价者信息不相同
                                    for (DynamicObject outReal : subOutRealEntryCol) {
                                        String id = outReal.getString("id");
                                        if (outerIdList.contains(Long.valueOf(id))) {
                                            DynamicObject outerRealSubEntryDy = getOuterRealSubEntryDy(subEvaluatorRealCol, id);
                                            if (outerRealSubEntryDy == null) {
                                                removeOuter.add(outReal);
                                            }
                                        }
                                    }
                                    subEvaluatorRealCol.removeAll(removeOuter);
                                }
                                evaluatorrealsubentry.add(evaluator);
                            }else{
                                evaluatorrealsubentry.add(evaluatorDot);
                            }
                        }
                    }
                    // Redraws the parent and this view again, because the rebuild above ran after
                    // the shared refresh.
                    this.getView().getParentView().updateView("realoutsidersubentry");
                    this.getView().getParentView().updateView("evaluatorrealsubentry");
                    this.getView().sendFormAction(this.getView().getParentView());
                    setEvaluatorOrOrg(contentDy, subOutRealEntryCol, entity);
                    this.getView().updateView("entryentity");
                    this.getView().updateView("entryentityorg");
                    this.getView().invokeOperation("refresh");
                }else if(evalmainbody.equals("20")){
                    // Same rebuild as the branch above, matching only on evaluated object. The new
                    // row does not copy the body, weight or description fields.
                    for (Map<Object,Object> returnDatum : returnData) {
                        Object evaledobj = returnDatum.get("evaledobj");
                        List<Object> employee = new ArrayList<>(10);
                        List<Object> outer = new ArrayList<>(10);
                        for( DynamicObject evaluator : evaluatorrealsubentry){
                            if(HRObjectUtils.equals(evaluator.get("evaledobj"),evaledobj)){
                                if(returnDatum.get("perdatasource").equals("1")){
                                    employee.add(returnDatum.get("employeeid"));
                                }else{
                                    outer.add(returnDatum.get("employeeid"));
                                }
                            }
                        }
                        DynamicObjectCollection evaluatorreal = content.getDynamicObjectCollection("evaluatorrealsubentry");
                        List<DynamicObject> oldevaluatorrealsubentry = evaluatorreal.stream().collect(Collectors.toList());
                        evaluatorrealsubentry.clear();
                        for( DynamicObject evaluatorDot : oldevaluatorrealsubentry){
                            if(HRObjectUtils.equals(evaluatorDot.get("evaledobj"),evaledobj)){
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id",evaluatorDot.get("id"));
                                evaluator.set("evaledobj",evaluatorDot.get("evaledobj"));
                                evaluator.set("evaledobjtypereal",evaluatorDot.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid",evaluatorDot.get("evalrelaevalobjid"));
                                if(!employee.isEmpty()){
                                    DynamicObjectCollection inevaluator = evaluatorDot.getDynamicObjectCollection("inevaluator");
                                    List<Long> employeIds = new ArrayList<>(10);
                                    for (DynamicObject object : inevaluator) {
                                        //已有的内部评价者id
                                        long empId = object.getLong("fbasedataid_id");
                                        if (!employee.contains(empId)) {
                                            employeIds.add(empId);
                                        }
                                    }
                                    DynamicObjectCollection dynamicObjects =(DynamicObjectCollection) evaluatorDot.get("inevaluator");
                                    dynamicObjects.clear();
                                    for(Long employeId : employeIds ){
                                        DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                                        object.set("fbasedataid_id",employeId);
                                        dynamicObjects.add(object);
                                    }
                                    evaluator.set("inevaluator",dynamicObjects);
                                    evaluator.set("outevaluator_tag",evaluatorDot.get("outevaluator_tag"));
                                }
                                if(!outer.isEmpty()){
                                    String outevaluator = evaluatorDot.getString("outevaluator_tag");
                                    //外部评价者id
                                    List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(outevaluator);
                                    StringBuilder outIdString = new StringBuilder();
                                    for (Long oueterId : outerEvalInfoIdList) {
                                        if (!outer.contains(oueterId)) {
                                            outIdString.append(oueterId).append(",");
                                        }
                                    }
                                    evaluator.set("outevaluator_tag",outIdString.toString());
                                    evaluator.set("inevaluator",evaluatorDot.getDynamicObjectCollection("inevaluator"));
                                    List<Long> outerIdList = getOuterEvalInfoIdList(outIdString.toString());
                                    List<DynamicObject> removeOuter = new ArrayList<>(outerIdList.size());
                                    //已有评价关系中的外部评价者，并判断外部评价者信息不相同
                                    for (DynamicObject outReal : subOutRealEntryCol) {
                                        String id = outReal.getString("id");
                                        if (outerIdList.contains(Long.valueOf(id))) {
                                            DynamicObject outerRealSubEntryDy = getOuterRealSubEntryDy(subEvaluatorRealCol, id);
                                            if (outerRealSubEntryDy == null) {
                                                removeOuter.add(outReal);
                                            }
                                        }
                                    }
                                    subEvaluatorRealCol.removeAll(removeOuter);
                                }
                                evaluatorrealsubentry.add(evaluator);
                            }else{
                                evaluatorrealsubentry.add(evaluatorDot);
                            }
                        }
                    }
                    this.getView().getParentView().updateView("realoutsidersubentry");
                    this.getView().getParentView().updateView("evaluatorrealsubentry");
                    this.getView().sendFormAction(this.getView().getParentView());
                    setEvaluatorOrOrg(contentDy, subOutRealEntryCol, entity);
                    this.getView().updateView("entryentity");
                    this.getView().updateView("entryentityorg");
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * Precondition: at least one map carries "inevaluatorids"; with none, get(0) on the empty
     * filtered list throws. An empty id string yields an empty list.
     */
    private List<DynamicObject> getReturnInnerList(List<Map<String, String>> returnData) {
        //要判断有没有有多个inevaluatorids的情况，如果有，以第一个为准
        List<Map<String, String>> inEvaluatorMap = returnData.stream().filter(returnMap -> returnMap.containsKey("inevaluatorids"))
                .collect(Collectors.toList());
        //内部评价者id
        String inEvaluatorIdsIng = inEvaluatorMap.get(0).get("inevaluatorids");

        if (!HRStringUtils.isEmpty(inEvaluatorIdsIng)) {
            List<DynamicObject> innerDyList = getInEvaluatorList(inEvaluatorIdsIng);
            return innerDyList;
        }
        return new ArrayList<>();
    }

    /**
     * Builds the accepted id list by running every employee through the duplicate-body check
     * (evalmainbody "10") or through the cap alone. The result replaces the relation's internal
     * evaluators in the parent row at evaluatorRealDyIndex and in the grid row at selectRow. It
     * does not append to them.
     */
    private void byBodySetInValue(List<DynamicObject> innerDyList, DynamicObject evaluatorDy,
                                  DynamicObjectCollection subEvaluatorRealCol, StringJoiner stringJoiner, DynamicObject objFormDy,
                                  int evaluatorRealDyIndex, int contentIndex, DynamicObject contentDy, int selectRow, int validEvaluatorCount,
                                  int needNum, Map<String, String> evalBodyRepeatNameMap) {
        List<Long> employeIds = new ArrayList<>(10);
        for (DynamicObject object : innerDyList) {
            if (HRStringUtils.equals(this.getModel().getDataEntity(true).getString("evalmainbody"),"10")) {
                //校验评价者和被评价关系/被测评单位关系是否已经存在
                // 1.如果不存在，选中行的评价关系已有评价者加上现在选中的内部评价者,最大评价者500个
                // 2.如果存在，提示已经存在了该评价关系
                validNeedEvalbody(evaluatorDy, object, subEvaluatorRealCol, employeIds, evalBodyRepeatNameMap, validEvaluatorCount,needNum);
            } else {
                //获取本次复选已选的评价者个数，是否超过需要的量
                validEvaluatorCount(object, employeIds, evaluatorDy, subEvaluatorRealCol, validEvaluatorCount,needNum);
            }
        }
        //是否相同评价对象评价主体的判断
        setShowTipMessage(evalBodyRepeatNameMap, objFormDy, stringJoiner);
        this.getView().getParentView().getModel().setValue("inevaluator", employeIds.toArray(new Long[0]), evaluatorRealDyIndex, contentIndex);
        this.getModel().setValue(getEmployeeName(contentDy), employeIds.toArray(new Long[0]), selectRow);

    }

    /**
     * Every comma-separated part is parsed with Long.parseLong, so a blank or non-numeric part
     * throws. The loaded employees are sorted by empnumber as text, null counting as "". For
     * example, "10" sorts before "9". The list from Arrays.asList has a fixed size, but sorting it
     * in place is allowed.
     */
    private List<DynamicObject> getInEvaluatorList(String inEvaluatorIdsIng) {
        String[] inEvaluatorIds = inEvaluatorIdsIng.split(",");
        List<Long> innerIds = Lists.newArrayListWithExpectedSize(10);
        for (String inEvaluatorId : inEvaluatorIds) {
            innerIds.add(Long.parseLong(inEvaluatorId));
        }
        HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
        DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerIds)});

        List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
        innerDyList.sort(Comparator.comparing(obj -> {
            Object empNumber = obj.get("empnumber");
            return empNumber != null ? empNumber.toString() : "";
        }));
        return innerDyList;
    }

    /**
     * 判断选择的评价者信息是否重复
     *
     * @param evalBodyRepeatNameMap
     * @param objFormDy
     * @param stringJoiner
     */
    private void setShowTipMessage(Map<String, String> evalBodyRepeatNameMap, DynamicObject objFormDy, StringJoiner stringJoiner) {
        // Combine the filtering and formatting in the stream operation
        String finalMessage = evalBodyRepeatNameMap.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
                .map(entry -> String.format(ResManager.loadKDString("%1$s:【%2$s】已有评价者“%3$s”，不再重复添加。",
                                "EvaluatorRealPlugin_3", "sihc-soeem-formplugin", new Object[0]),
                        objFormDy.getString(getEvaluatorName()), entry.getKey(), entry.getValue()))
                .filter(msg -> !msg.isEmpty())
                .collect(Collectors.joining("\r\n"));
        // Only bodies that gathered at least one name produce a line, in the form "row
        // name:【body】…“names”". With no duplicates an empty string is added, and showTipMessage's
        // trim later discards it.
        stringJoiner.add(finalMessage);
    }

    /**
     * 未超过可添加评价者个数时加入该评价者，否则提示
     *
     * @param selectDy
     * @param employeIds
     * @param evaluatorRealDy
     * @param subEvaluatorRealCol
     * @param validEvaluatorCount
     * @param needNum
     */
    private void validEvaluatorCount(DynamicObject selectDy, List<Long> employeIds, DynamicObject evaluatorRealDy,
                                     DynamicObjectCollection subEvaluatorRealCol, int validEvaluatorCount, int needNum) {
        // An employee costs capacity only when it is not already an internal evaluator anywhere in
        // the content. Once the thread's running count exceeds needNum, every further new employee
        // is rejected with an error. Example: with needNum 2 and three new employees, the third is
        // rejected. Employees already present are still accepted while the count is within
        // needNum.
        Long employeId = selectDy.getLong("id");
        Set<Long> realInnerNums = getRealInnerNums(subEvaluatorRealCol);
        if (!realInnerNums.contains(employeId)) {
            validEvaluatorCount++;
            VALID_EVALUATOR_COUNT.set(VALID_EVALUATOR_COUNT.get() + 1);
        }
        if (VALID_EVALUATOR_COUNT.get() > needNum) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前测评内容下评价者数量已超500上限，超出部分不会添加。",
                    "EvaluatorRealPlugin_2", "sihc-soeem-formplugin", new Object[0]));
        } else {
            employeIds.add(employeId);
        }
    }

    /**
     * 默认情况下，选择的什么主体什么对象，只允许选择一个主体，不允许复选
     * 当前的校验目前是采用定位到选择的那一条主体信息和对象信息，根据单独的主体信息和对象信息，进行校验是否在主体对象列表下已经存在主体信息
     * 另外，确认配置最大评价者个数的时候。要考虑目前主体对象可能已经有选择的评价者
     *
     * @param evaluatorDy
     * @param object
     * @param subEvaluatorRealCol
     * @param employeIds
     * @param evalBodyRepeatNameMap
     */
    private void validNeedEvalbody(DynamicObject evaluatorDy, DynamicObject object, DynamicObjectCollection subEvaluatorRealCol,
                                   List<Long> employeIds, Map<String, String> evalBodyRepeatNameMap,int validEvaluatorCount,int needNum) {
        // Looks at the other relations of the same evaluated object. With none, only the cap
        // applies. Otherwise every other body's name is registered, and the employee's name is
        // recorded under each body whose relation already lists that employee. The employee goes
        // on to the cap check only if no such body is found.
        List<DynamicObject> otherEvalObjList = getOtherEvalObjList(subEvaluatorRealCol, evaluatorDy);
        if (otherEvalObjList.isEmpty()) {
            //满足选择评价者的要求,判断
            validEvaluatorCount(object, employeIds, evaluatorDy, subEvaluatorRealCol, validEvaluatorCount,needNum);
        } else {
            int count = 0;
            //只设置被评价主体名称
            handleEvalBodyName(otherEvalObjList, evalBodyRepeatNameMap);
            for (DynamicObject otherEvalObj : otherEvalObjList) {
                DynamicObjectCollection interDyColl = otherEvalObj.getDynamicObjectCollection("inevaluator");
                for (DynamicObject innerDy : interDyColl) {
                    if (innerDy.get("fbasedataid.id").equals(object.get("id"))) {
                        //追加评价者数量
                        appendEvalName(evalBodyRepeatNameMap, innerDy, otherEvalObj);
                        count = count + 1;
                    }
                }
            }
            if (count == 0) {
                //满足选择评价者的要求,判断
                validEvaluatorCount(object, employeIds, evaluatorDy, subEvaluatorRealCol, validEvaluatorCount,needNum);
            }
        }
    }

    /**
     * Appends the external evaluator's name to every key that contains the body's name, joined by
     * a full-width comma. Because the test is contains, a body named "A" also matches a key "AB".
     */
    private void appendOuterEvalName(Map<String, String> evalBodyRepeatNameMap, Map<String, String> returnDatum, DynamicObject otherEvalObj) {
        String outerName = returnDatum.get("evaloroutname");
        DynamicObject evalBody = otherEvalObj.getDynamicObject("evalbody");
        for (Map.Entry<String, String> entry : evalBodyRepeatNameMap.entrySet()) {
            if (entry.getKey().contains(evalBody.getString("name"))) {
                String existingValue = entry.getValue();
                String newValue = existingValue.isEmpty() ? outerName : existingValue + "，" + outerName;
                evalBodyRepeatNameMap.put(entry.getKey(), newValue);
            }
        }
    }

    /**
     * Same as the external variant, appending the employee's person.name under every key
     * containing the body's name.
     */
    private void appendEvalName(Map<String, String> evalBodyRepeatNameMap, DynamicObject innerDy, DynamicObject otherEvalObj) {
        DynamicObject employee = (DynamicObject) innerDy.get("fbasedataid");
        String empName = employee.getString("person.name");
        DynamicObject evalBody = otherEvalObj.getDynamicObject("evalbody");
        for (Map.Entry<String, String> entry : evalBodyRepeatNameMap.entrySet()) {
            if (entry.getKey().contains(evalBody.getString("name"))) {
                String existingValue = entry.getValue();
                String newValue = existingValue.isEmpty() ? empName : existingValue + "，" + empName;
                evalBodyRepeatNameMap.put(entry.getKey(), newValue);
            }
        }
    }

    /**
     * Existing keys are not overwritten, so names gathered for earlier employees of the same row
     * survive later calls.
     */
    private void handleEvalBodyName(List<DynamicObject> otherEvalObjList, Map<String, String> evalBodyRepeatNameMap) {
        for (DynamicObject otherEvalObj : otherEvalObjList) {
            DynamicObject evalBody = otherEvalObj.getDynamicObject("evalbody");
            String evalBodyName = evalBody.getString("name");
            if (!evalBodyRepeatNameMap.containsKey(evalBodyName)) {
                evalBodyRepeatNameMap.put(evalBodyName, "");
            }
        }
    }

    /**
     * A single-line text becomes a tip. Several lines lose any line made only of spaces or tabs
     * and are then shown in a message dialog whose title comes from the "保存失败" resource.
     */
    private void showTipMessage(StringJoiner stringJoiner) {
        String errorMessage = stringJoiner.toString().trim(); // 使用 trim 去除头尾空格

        if (!errorMessage.isEmpty()) {
            if (!errorMessage.contains("\r\n")) {
                this.getView().showTipNotification(errorMessage);
            } else {
                if (errorMessage.split("\r\n").length == 1) {
                    this.getView().showTipNotification(errorMessage.trim());
                }else {
                    // 去除第一行的空格和空行问题
                    String cleanedErrorMessage = errorMessage.replaceAll("(?m)^[\\s&&[^\\S\\r\\n]]+$[\r\n]*", "").trim();
                    this.getView().showMessage(ResManager.loadKDString("保存失败","EvaluationTplEdit_1","sihc-soeem-formplugin",new Object[0]),cleanedErrorMessage,MessageTypes.Default);
                }
            }
        }
    }

    /**
     * Grid field that holds internal evaluators; any type other than "10" uses the organisation
     * grid's field.
     */
    private String getEmployeeName(DynamicObject contentDy) {
        String evaledObjType = contentDy.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            return "employee";
        } else {
            return "employeeorg";
        }
    }

    private void setEvaluatorOrOrg(DynamicObject contentDy, DynamicObjectCollection subOutRealEntryCol, DynamicObjectCollection entryentity) {
        //设置最后的字段
        String evaledObjType = contentDy.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            setEvaluator(subOutRealEntryCol, entryentity);
        } else {
            setEvaluatorOrg( subOutRealEntryCol, entryentity);
        }
    }
    /**
     * The parent content row is found from the "contententryentityid" custom parameter, which must
     * be a Long for this cast to succeed.
     */
    private DynamicObject getContentDy() {
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection contententryEntity = parentViewModel.getEntryEntity("contententryentity");
        return TaskAddevalIndicatorHelper.getContentDy(contententryEntity, contentId);
    }

    /**
     * 得到返回的内部评价者内容
     *
     * @param closedCallBackEvent
     * @return
     */
    private List<DynamicObject> getInnerDyList(ClosedCallBackEvent closedCallBackEvent) {
        // Loads employees by the list's selected primary keys. Unlike getInEvaluatorList, the load
        // order is kept and not sorted. No selection gives an empty list, and callers then return
        // early.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        List<DynamicObject> innerDyList = new ArrayList<>(10);
        List<Object> innerDyIds = new ArrayList<>(10);
        if (!HRObjectUtils.isEmpty(returnData)) {
            for (ListSelectedRow returnDatum : returnData) {
                Object primaryKeyValue = returnDatum.getPrimaryKeyValue();
                innerDyIds.add(primaryKeyValue);
            }
            HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
            DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerDyIds)});
            for (DynamicObject inEmployee : inEmployees) {
                innerDyList.add(inEmployee);
            }
        }
        return innerDyList;
    }

    /**
     * 当前可添加评价者的个数
     *
     * @param subEvaluatorRealCol
     * @param subOutRealEntryCol
     * @return
     */
    private int validNeedEvaluatorNum(DynamicObjectCollection subEvaluatorRealCol, DynamicObjectCollection subOutRealEntryCol) {
        // Capacity counts each internal id once across all relations, plus every external row.
        // Example: 120 distinct internal and 30 external evaluators leave 350. The result goes
        // below zero when the content is already over 500.
        int nowEvaluatorNum = 0;
        Set<Long> realInnerSets = getRealInnerNums(subEvaluatorRealCol);
        return 500 - (realInnerSets.size() + subOutRealEntryCol.size());
    }

    /**
     * 选择内部评价者和外部评价者返回评价者后，设置外部评价者
     *
     * @param returnData
     * @param subOutRealEntryCol
     * @param selectRow
     * @param evaluatorRealDy
     * @param subEvaluatorRealCol
     * @param evalBodyRepeatNameMap
     * @param contentIndex
     */
    private void editSetOuterIdsValue(List<Map<String, String>> returnData, DynamicObjectCollection subOutRealEntryCol, int selectRow, DynamicObject evaluatorRealDy, DynamicObjectCollection subEvaluatorRealCol, Map<String, String> evalBodyRepeatNameMap, int contentIndex) {
        // For every returned map it either runs the duplicate check across other bodies
        // (evalmainbody "10") or applies the cap and resolves an external id, appending accepted
        // ids to one builder. The ids are then parsed, formatted by OuterEvalFieldUtil, and
        // written to the grid's tag field and the relation's "outevaluator_tag". A map carrying
        // only "inevaluatorids" adds no external id.
        DynamicObject contentDy = getContentDy();

        StringBuilder outIdString = new StringBuilder();
        for (Map<String, String> returnDatum : returnData) {
            //要校验外部评价者和被评价者关系是否存在，
            // 如果存在，从外部评价者中选择返回的评价者
            // 不存在,新增第一条
            if (HRStringUtils.equals(this.getModel().getDataEntity(true).getString("evalmainbody"),"10")) {
                validOuterOtherEvalBodyPro(evaluatorRealDy, returnDatum, subEvaluatorRealCol, subOutRealEntryCol, outIdString, selectRow, evalBodyRepeatNameMap);
            } else {
                //判断是新增还是编辑
                Boolean validEvaluatorNum = validEvaluatorOuterNum(subEvaluatorRealCol, subOutRealEntryCol, returnDatum);
                if (validEvaluatorNum) {
                    continue;
                }
                validExistOuterId(subOutRealEntryCol, returnDatum, outIdString);
            }
        }
        //外部评价者id
        String outerIdString = outIdString.toString();
        List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(outerIdString);
        //字段添加外部评价者
        String outIdStrings = OuterEvalFieldUtil.handleOuterIdString(outerEvalInfoIdList);

        //设置评价关系子单据体中外部评价信息
        setOuterEvalFeild(contentDy, outIdStrings.trim(), selectRow);
        evaluatorRealDy.set("outevaluator_tag", outIdStrings.trim());
    }

    /**
     * The grid tag field depends on type: "10" uses the person grid's field and other values the
     * organisation grid's.
     */
    private void setOuterEvalFeild(DynamicObject contentDy, String outIdString, int selectRow) {
        if (HRStringUtils.equals(contentDy.getString("evaledobjtype"), "10")) {
            this.getModel().setValue("evaluatorrealid_tag", outIdString, selectRow);
        } else {
            this.getModel().setValue("evaluatorrealidorg_tag", outIdString, selectRow);
        }
    }

    /**
     * 满足最大量要求,则判断当前能否添加多个返回的评价者
     *
     * @param subEvaluatorRealCol
     * @param subOutRealEntryCol
     * @param returnDatum
     * @return
     */
    private Boolean validEvaluatorOuterNum(DynamicObjectCollection subEvaluatorRealCol, DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum) {
        //校验外部评价者
        String outerId = validDataEqual(subOutRealEntryCol, returnDatum);
        // An external evaluator identical to an existing row costs no slot, and a new one costs 1.
        // Example: 400 distinct internal and 100 external evaluators plus a new one make 501, so
        // it shows the error and returns true, meaning "skip".
        int returnOutNum;
        if (!HRStringUtils.equals(outerId, "")) {
            returnOutNum = 0;
        } else {
            returnOutNum = 1;
        }

        Set<Long> realInnerSets = getRealInnerNums(subEvaluatorRealCol);
        if (returnOutNum + realInnerSets.size() + subOutRealEntryCol.size() > 500) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前测评内容下评价者数量已超500上限，超出部分不会添加。",
                    "EvaluatorRealPlugin_2", "sihc-soeem-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 获取已选的内部评价者的信息
     *
     * @param subEvaluatorRealCol
     * @return
     */
    private Set<Long> getRealInnerNums(DynamicObjectCollection subEvaluatorRealCol) {
        //已选的内部评价者个数
        Set<Long> realInnerSets = Sets.newHashSetWithExpectedSize(10);
        // A set is used so that an employee chosen in several relations of the content counts
        // once.
        for (DynamicObject subEvaluatorRealDy : subEvaluatorRealCol) {
            DynamicObjectCollection inEvaluatorCol = subEvaluatorRealDy.getDynamicObjectCollection("inevaluator");
            for (DynamicObject inEvaluator : inEvaluatorCol) {
                Long inEvaluatorId = inEvaluator.getLong("fbasedataid.id");
                realInnerSets.add(inEvaluatorId);
            }
        }
        return realInnerSets;
    }

    /**
     * 评价者的id不为空,判断除了自身的其他的主体对象中是否有返回的外部评价者信息相同的
     * 1.如果有，不添加，并提示
     * 2.如果没有，在外部评价者子单据体校验是否有相同外部评价者，如果有，直接返回id，如果没有，新增一个外部评价者相关的信息
     *
     * @param evaluatorRealDy
     * @param returnDatum
     * @param subEvaluatorRealCol
     * @param subOutRealEntryCol
     * @param outIdString
     * @param selectRow
     * @param evalBodyRepeatNameMap
     */
    private void validOuterOtherEvalBodyPro(DynamicObject evaluatorRealDy, Map<String, String> returnDatum, DynamicObjectCollection subEvaluatorRealCol,
                                            DynamicObjectCollection subOutRealEntryCol, StringBuilder outIdString, int selectRow, Map<String, String> evalBodyRepeatNameMap) {

        // If another body of the same evaluated object already uses an external evaluator with the
        // same name and tel, the name is recorded under that body and nothing is added. A map
        // without "evalorouttel" leaves the method as soon as a referenced external row is found,
        // adding nothing. When no match is found, the id is resolved as for a new evaluator.
        List<DynamicObject> otherEvalObjList = getOtherEvalObjList(subEvaluatorRealCol, evaluatorRealDy);
        if (otherEvalObjList.isEmpty()) {
            handleNonExistingEvalInfo(evaluatorRealDy, returnDatum, subOutRealEntryCol, outIdString, selectRow, subEvaluatorRealCol);
        } else {
            int count = 0;
            //只设置被评价主体名称
            handleEvalBodyName(otherEvalObjList, evalBodyRepeatNameMap);
            for (DynamicObject otherEvalObj : otherEvalObjList) {
                String evaluatorOuter = otherEvalObj.getString("outevaluator_tag");
                if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                    //字段外部评价者id
                    List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(evaluatorOuter);
                    for (DynamicObject outerEvalDy : subOutRealEntryCol) {
                        if (outerEvalInfoIdList.contains(outerEvalDy.getLong("id"))) {
                            if (!returnDatum.containsKey("evalorouttel")) {
                                return;
                            }
                            if (returnDatum.get("evaloroutname").equals(outerEvalDy.getString("evaloroutname"))
                                    && returnDatum.get("evalorouttel").equals(outerEvalDy.getString("evalorouttel"))) {
                                //追加评价者数量
                                appendOuterEvalName(evalBodyRepeatNameMap, returnDatum, otherEvalObj);
                                count = count + 1;
                            }
                        }
                    }
                }
            }
            if (count == 0) {
                handleNonExistingEvalInfo(evaluatorRealDy, returnDatum, subOutRealEntryCol, outIdString, selectRow, subEvaluatorRealCol);
            }

        }
    }

    /**
     * The cap check comes before resolving, so a rejected evaluator neither gets a new row nor is
     * appended to the id string.
     */
    private void handleNonExistingEvalInfo(DynamicObject evaluatorRealDy, Map<String, String> returnDatum,
                                           DynamicObjectCollection subOutRealEntryCol, StringBuilder outIdString,
                                           int selectRow, DynamicObjectCollection subEvaluatorRealCol) {
        //超过最大量则不添加
        Boolean validEvaluatorNum = validEvaluatorOuterNum(subEvaluatorRealCol, subOutRealEntryCol, returnDatum);
        if (validEvaluatorNum) {
            return;
        }
        validExistOuterId(subOutRealEntryCol, returnDatum, outIdString);
    }

    /**
     * Grid column that holds the evaluated object's name, used as the row label in messages.
     */
    private String getEvaluatorName() {
        DynamicObject contentDy = getContentDy();
        if (HRStringUtils.equals(contentDy.getString("evaledobjtype"), "10")) {
            return "pername";
        } else {
            return "orgname";
        }
    }

    /**
     * 获取除了当前评价外的评价关系
     *
     * @param subEvaluatorRealCol
     * @param evaluatorRealDy
     * @return
     */
    private List<DynamicObject> getOtherEvalObjList(DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorRealDy) {
        // Relations for the same evaluated object but with a different relation id, meaning the
        // object's other evaluation bodies.
        List<DynamicObject> otherEvalObjList = Lists.newArrayListWithExpectedSize(10);
        subEvaluatorRealCol.forEach(dy -> {
            if (dy.getLong("evaledobj") == evaluatorRealDy.getLong("evaledobj")) {
                if (evaluatorRealDy.getLong("id") != dy.getLong("id")) {
                    otherEvalObjList.add(dy);
                }
            }
        });
        return otherEvalObjList;
    }

    /**
     * 得到已存在的外部评价者id
     *
     * @param evaluatorOuter
     * @return
     */
    private List<Long> getOuterEvalInfoIdList(String evaluatorOuter) {
        // Blank parts are skipped and each part is trimmed before parsing, so "11, 12," gives [11,
        // 12] and "" gives an empty list.
        String[] evaluatorOuters = evaluatorOuter.split(",");
        List<Long> evaluatorOuterList = Lists.newArrayListWithExpectedSize(10);
        for (String evaluatorOuterId : evaluatorOuters) {
            if (!HRStringUtils.isEmpty(evaluatorOuterId)) {
                evaluatorOuterList.add(Long.parseLong(evaluatorOuterId.trim()));
            }
        }
        return evaluatorOuterList;
    }

    /**
     * 需要生成新的外部评价者id
     *
     * @param subOutRealEntryCol
     * @param returnDatum
     * @param outIdString
     */
    private void genOuterIdAndSetValue(DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum, StringBuilder outIdString) {
        // Creates an external row with the id handed back, else one generated by the ORM for the
        // sub-entry type. It fills the row from the map, appends "id," to the builder, and adds the
        // row to the content's in-memory collection.
        DynamicObjectType subEntryType = subOutRealEntryCol.getDynamicObjectType();
        DynamicObject outerDy = new DynamicObject(subEntryType);
        //生成新的id，并获取值
        // An outer evaluator handed back with his id (the edit callback removed him just before) keeps it.
        String returnOuterId = returnDatum.get("outerid");
        Long outerId = HRStringUtils.isEmpty(returnOuterId) || HRStringUtils.equals(returnOuterId, "0")
                ? ORM.create().genLongId(subEntryType) : Long.valueOf(returnOuterId);
        //设置id值
        outerDy.set("id", outerId);
        setOuterEntryValue(outerDy, returnDatum);
        outIdString.append(outerId).append(",");
        subOutRealEntryCol.add(outerDy);
    }

    /**
     * 给外部评价者设置值
     * @param outerDy
     * @param returnDatum
     */
    private void setOuterEntryValue(DynamicObject outerDy, Map<String, String> returnDatum) {

        // A key missing from the map sets that field to null.
        outerDy.set("evaloroutname", returnDatum.get("evaloroutname"));
        outerDy.set("evalorouttel", returnDatum.get("evalorouttel"));
        outerDy.set("evaloroutemail", returnDatum.get("evaloroutemail"));
        outerDy.set("evaloroutcompany", returnDatum.get("evaloroutcompany"));
        outerDy.set("evaloroutadminorg", returnDatum.get("evaloroutadminorg"));
        outerDy.set("evaloroutpos", returnDatum.get("evaloroutpos"));
        outerDy.set("evaloroutstdpos", returnDatum.get("evaloroutstdpos"));
        outerDy.set("evaloroutjob", returnDatum.get("evaloroutjob"));
    }

    private void validExistOuterId(DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum, StringBuilder outIdString) {
        // An outerid of "0" reuses an existing row whose eight fields are all equal, or else
        // creates a new one. Any other outerid, when the map has a tel, overwrites that existing
        // row's fields and reuses its id. If that id is not found, a new row is created under
        // that id. A non-"0" outerid without tel adds nothing.
        String returnOuterId = returnDatum.get("outerid");
        if (HRStringUtils.equals(returnOuterId, "0")) {
            //判断外部评价者是否已存在，如果有,沿用已有id,如果没有，追加到外部评价者中
            String outerId = validDataEqual(subOutRealEntryCol, returnDatum);
            if (!HRStringUtils.equals(outerId, "")) {
                outIdString.append(outerId).append(",");
            } else {
                genOuterIdAndSetValue(subOutRealEntryCol, returnDatum, outIdString);
            }
        } else {
            //校验当前数据id是否存在在已有的外部评价者中
            if (returnDatum.containsKey("evalorouttel")) {
                DynamicObject outerRealSubEntryDy = getOuterRealSubEntryDy(subOutRealEntryCol, returnOuterId);
                if (outerRealSubEntryDy != null) {
                    setOuterEntryValue(outerRealSubEntryDy, returnDatum);
                    outIdString.append(returnOuterId).append(",");
                } else {
                    genOuterIdAndSetValue(subOutRealEntryCol, returnDatum, outIdString);
                }
            }
        }
    }

    /**
     * Linear search comparing ids as strings; returns null when nothing matches. The delete branch
     * also passes the relation collection here.
     */
    private DynamicObject getOuterRealSubEntryDy(DynamicObjectCollection subOutRealEntryCol, String returnOuterId) {
        for (DynamicObject subOutRealDy : subOutRealEntryCol) {
            String evaluatorRealId = subOutRealDy.getString("id");
            if (evaluatorRealId.equals(returnOuterId)) {
                return subOutRealDy;
            }
        }
        return null;
    }

    /**
     * A match needs all eight fields equal, and the first matching row's id is returned. A map
     * without "evalorouttel" always returns "", so callers treat it as new.
     */
    private String validDataEqual(DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum) {
        if (!returnDatum.containsKey("evalorouttel")) {
            return "";
        }
        String evaluatorTele = returnDatum.get("evalorouttel");
        for (DynamicObject subOuterDy : subOutRealEntryCol) {
            if (HRStringUtils.equals(evaluatorTele, subOuterDy.getString("evalorouttel"))
                    && HRStringUtils.equals(returnDatum.get("evaloroutname"), subOuterDy.getString("evaloroutname"))
                    && HRStringUtils.equals(returnDatum.get("evaloroutemail"), subOuterDy.getString("evaloroutemail"))
                    && HRStringUtils.equals(returnDatum.get("evaloroutcompany"), subOuterDy.getString("evaloroutcompany"))
                    && HRStringUtils.equals(returnDatum.get("evaloroutadminorg"), subOuterDy.getString("evaloroutadminorg"))
                    && HRStringUtils.equals(returnDatum.get("evaloroutpos"), subOuterDy.getString("evaloroutpos"))
                    && HRStringUtils.equals(returnDatum.get("evaloroutstdpos"), subOuterDy.getString("evaloroutstdpos"))
                    && HRStringUtils.equals(returnDatum.get("evaloroutjob"), subOuterDy.getString("evaloroutjob"))
                    ) {
                return subOuterDy.getString("id");
            }
        }
        return "";
    }

    /**
     * 得到内部评价者和外部评价者设置值
     *
     * @param subOutRealEntryCol
     * @param entryentity
     */
    private void setEvaluator(DynamicObjectCollection subOutRealEntryCol, DynamicObjectCollection entryentity) {
        // The passed collection only gives the row count; each row is read again from the model.
        // The display text is built from the row's internal evaluators and its external id tag.
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject objDy = (DynamicObject) this.getView().getModel().getEntryEntity("entryentity").get(i);
            DynamicObjectCollection innerEvaluatorCol = objDy.getDynamicObjectCollection("employee");
            String evaluatorRealString = objDy.getString("evaluatorrealid_tag");
            StringBuilder evaluator = new StringBuilder();
            appendEvaluatorName(innerEvaluatorCol, evaluatorRealString, evaluator, subOutRealEntryCol);
            this.getModel().setValue("evaluator_tag", evaluator.toString(), i);
        }
    }

    private void setEvaluatorOrg(DynamicObjectCollection subOutRealEntryCol, DynamicObjectCollection entryentity) {
        // Organisation counterpart of setEvaluator. It reads the "employeeorg" and
        // "evaluatorrealidorg_tag" fields and writes "evaluatororg_tag".
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject objDy = (DynamicObject) this.getView().getModel().getEntryEntity("entryentityorg").get(i);
            DynamicObjectCollection innerEvaluatorCol = objDy.getDynamicObjectCollection("employeeorg");
            String evaluatorRealString = objDy.getString("evaluatorrealidorg_tag");
            StringBuilder evaluator = new StringBuilder();
            appendEvaluatorName(innerEvaluatorCol, evaluatorRealString, evaluator, subOutRealEntryCol);
            this.getModel().setValue("evaluatororg_tag", evaluator.toString(), i);
        }
    }

    /**
     * 返回到该评价关系在评价关系子单据体中的位置
     *
     * @param subEvaluatorRealCol
     * @param evaluatorRealDy
     * @return
     */
    private int getEvaluatorRealDyIndex(DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorRealDy) {
        // Returns 0 when the relation is absent, which cannot be told apart from a match at the
        // first row.
        for (int index = 0; index < subEvaluatorRealCol.size(); index++) {
            Long evaluatorRealId = subEvaluatorRealCol.get(index).getLong("id");
            if (evaluatorRealId.equals(evaluatorRealDy.getLong("id"))) {
                return index;
            }
        }
        return 0;
    }

    /**
     * 删除该评价关系下已有的外部评价者
     *
     * @param subOutRealEntryCol
     * @param evaluatorRealDy
     * @param parentViewModel
     * @param contentDy
     * @param subEvaluatorRealCol
     */
    private void deleteOuterByReal(DynamicObjectCollection subOutRealEntryCol, DynamicObject evaluatorRealDy,
                                   IDataModel parentViewModel, DynamicObject contentDy, DynamicObjectCollection subEvaluatorRealCol) {
        // Each part of the relation's tag is parsed directly, with no blank check. Only external
        // rows that this relation references and no other relation references are collected. The
        // parent's current content row is set first, because deleteEntryRows on the sub-entry acts
        // on the rows of the current parent row. An empty tag deletes nothing.
        List<Integer> indexInt = Lists.newArrayListWithExpectedSize(10);
        List<Long> outerIdList = Lists.newArrayListWithExpectedSize(10);

        String outEvaluator = evaluatorRealDy.getString("outevaluator_tag");
        if (HRStringUtils.isNotEmpty(outEvaluator)) {
            String[] outEvaluatorIds = outEvaluator.split(",");
            for (String id : outEvaluatorIds) {
                outerIdList.add(Long.parseLong(id));
            }

            for (int index = 0; index < subOutRealEntryCol.size(); index++) {
                Long entryid = subOutRealEntryCol.get(index).getLong("id");
                if (outerIdList.contains(entryid)) {
                    //判断是否有其它相同的外部评价者的id,如果没有，将原来的评价者删除
                    Boolean validOuterIdIsEqual = validOuterIdIsEqual(entryid, subEvaluatorRealCol, evaluatorRealDy);
                    if (!validOuterIdIsEqual) {
                        int index2 = index;
                        indexInt.add(index2);
                    }
                }
            }
            int[] indexIntArray = indexInt.stream().mapToInt(i -> i).toArray();
            this.getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(contentDy, this.getView()));
            //模型中外部评价者单据体中的评价关系
            //需要指向当前的评价任务
            parentViewModel.deleteEntryRows("realoutsidersubentry", indexIntArray);
        }
    }

    /**
     * 除了选中的外部评价者外，判断是否还有其他关联这个外部评价者的评价者
     *
     * @param entryid
     * @param subEvaluatorRealCol
     * @param evaluatorRealDy
     * @return
     */
    private Boolean validOuterIdIsEqual(Long entryid, DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorRealDy) {
        // Returns true when any other relation's tag references the id, meaning the row must stay.
        // Example: A holds "11,12" and B holds "12"; clearing A deletes 11 and keeps 12.
        List<DynamicObject> otherSubOutRealEntryList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject subOutRealEvaluator : subEvaluatorRealCol) {
            Long subOutRealEvaluatorId = subOutRealEvaluator.getLong("id");
            if (!subOutRealEvaluatorId.equals(evaluatorRealDy.getLong("id"))) {
                otherSubOutRealEntryList.add(subOutRealEvaluator);
            }
        }

        for (DynamicObject otherSubOutRealEvaluator : otherSubOutRealEntryList) {
            List<Long> outerIdList = Lists.newArrayListWithExpectedSize(10);
            String outEvaluator = otherSubOutRealEvaluator.getString("outevaluator_tag");
            if (HRStringUtils.isNotEmpty(outEvaluator)) {
                String[] outEvaluatorIds = outEvaluator.split(",");
                for (String id : outEvaluatorIds) {
                    outerIdList.add(Long.parseLong(id));
                }
            }
            //如果存在，说明同一个外部评价者被多个评价者关联，不删除
            if (outerIdList.contains(entryid)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Grid rows carry the same ids as the relation rows, so a grid row's id finds its relation.
     * Returns null when there is no match.
     */
    private DynamicObject getEvaluatorRealSubEntryDy(DynamicObjectCollection subEvaluatorRealCol, DynamicObject dynamicObject) {
        for (DynamicObject object : subEvaluatorRealCol) {
            Long evaluatorRealId = object.getLong("id");
            if (evaluatorRealId.equals(dynamicObject.getLong("id"))) {
                return object;
            }
        }
        return null;
    }

    /**
     * setouterevaluator "10" opens soeem_setevaluator, in edit mode with the row's ids for one row
     * or add mode for several. "20" opens the employee list, preselected for one row or empty for
     * several. Any other value opens nothing.
     */
    private void addInnerEvaluatorF7(DynamicObject contentEntry) {
        String isNeedOuter = this.getView().getModel().getDataEntity().getString("setouterevaluator");
        int[] selectData = isSelectData();
        if (selectData == null || selectData.length == 0) {
            return;
        }
        if (HRStringUtils.equals(isNeedOuter, "10")) {//是，弹出外部评价者弹框
            if (selectData.length == 1) {//单选
                showSingleOuetAndInner(contentEntry, selectData);
            } else {
                showMulOuetAndInner();
            }
        } else if (HRStringUtils.equals(isNeedOuter, "20")) {//否， 弹出内部评价者f7
            if (selectData.length == 1) {
                showEmployeeF7();
            } else {
                showEmptyEmployeeF7();
            }
        }
    }

    //多选时打开评价者设置页面
    private void showMulOuetAndInner() {
        // Add mode with no preset ids; the result comes back under the same
        // "soeem_editsetoutevaluator" id as the single-row edit.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_setevaluator");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParam("contententryentityid", this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_editsetoutevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Takes the relation at the grid row's index from the content's sub-entry, so the grid and
     * sub-entry must keep the same order. Its id and external tag let the dialog open with the
     * current evaluators.
     */
    private void showSingleOuetAndInner(DynamicObject contentEntry, int[] selectData) {
        //如果已选的评价关系有内部评价者/外部评价者,打开外部/内部评价者中选中的条目的id给外部评价者
        DynamicObjectCollection evaluatorRealSubentry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_setevaluator");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("realobjid", evaluatorRealSubentry.get(selectData[0]).getLong("id"));
        formShowParameter.setCustomParam("outerIds", evaluatorRealSubentry.get(selectData[0]).getString("outevaluator_tag"));
        formShowParameter.setCustomParam("contententryentityid", this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_editsetoutevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Multi-select employee list restricted to businessstatus "1", current versions and persons
     * with a name. It opens with nothing preselected and returns under "add_selectinner".
     */
    private void showEmptyEmployeeF7() {
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_employeef7querylist", true);
        showListForm.setShowApproved(false);
        showListForm.setFormId("hrpi_employeetreelistf7");
        showListForm.setShowUsed(true);
        showListForm.setCustomParam("nameKey", "person.name");
        showListForm.setCustomParam("numberKey", "person.number");
        showListForm.setCloseCallBack(new CloseCallBack(this, "add_selectinner"));
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        QFilter cFilter = new QFilter("iscurrentversion", "=", "1");
        //去掉人员没有名字的数据
        QFilter employNameFilter = new QFilter("person.name", "!=", null);

        showListForm.getListFilterParameter().getQFilters().add(businessstatusFilter.and(cFilter).and(employNameFilter));
        this.getView().showForm(showListForm);
    }

    /**
     * Same list and filters, but it preselects the internal evaluators already in the selected
     * row's relation and returns under "selectinner".
     */
    private void showEmployeeF7() {
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_employeef7querylist", true);
        showListForm.setShowApproved(false);
        showListForm.setFormId("hrpi_employeetreelistf7");
        showListForm.setShowUsed(true);
        showListForm.setCustomParam("nameKey", "person.name");
        showListForm.setCustomParam("numberKey", "person.number");
        showListForm.setCloseCallBack(new CloseCallBack(this, "selectinner"));
        DynamicObject contentDy = getContentDy();
        EntryGrid entryGrid = ((EntryGrid)this.getControl(getEntryName(contentDy)));
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(getEntryName(contentDy));
        DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
        //是否已经添加了内部评价者
        DynamicObjectCollection subEvaluatorRealCol = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
        DynamicObject evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, dynamicObject);
        if (evaluatorRealDy != null) {
            DynamicObjectCollection inevaluator = evaluatorRealDy.getDynamicObjectCollection("inevaluator");
            if (!inevaluator.isEmpty() && inevaluator.size() > 0) {
                //需要回选员工
                List<Long> employes = new ArrayList<>(entryEntity.size());
                inevaluator.forEach(entity -> {
                    employes.add(entity.getLong("fbasedataid.id"));
                });
                showListForm.setSelectedRows(employes.toArray());
            }
        }
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        QFilter cFilter = new QFilter("iscurrentversion", "=", "1");
        //去掉人员没有名字的数据
        QFilter employNameFilter = new QFilter("person.name", "!=", null);

        showListForm.getListFilterParameter().getQFilters().add(businessstatusFilter.and(cFilter).and(employNameFilter));
        this.getView().showForm(showListForm);
    }

    /**
     * validIsEvalBody runs first and may cancel. The selectinner check then still runs when
     * evalmainbody is "10". Selected rows without a body are skipped. Example: rows (P, body A)
     * and (P, body B) give one message for P, and the operation is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Map<String,String> seenEvalBodyName = Maps.newHashMapWithExpectedSize(16);
        FormOperate formOperate = (FormOperate) args.getSource();
        String  evalMainBody = this.getModel().getDataEntity().getString("evalmainbody");
        DynamicObject contentDy = getContentDy();
        //有评价主体，但是评价主体未设置的相关操作写在下面
        validIsEvalBody(formOperate,evalMainBody,args,contentDy);
        if (HRStringUtils.equals("selectinner",formOperate.getOperateKey()) && HRStringUtils.equals(evalMainBody,"10")) {
            EntryGrid entryGrid = ((EntryGrid)this.getControl(getEntryName(contentDy)));
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(getEntryName(contentDy));
            Set<String> perNameSet = Sets.newHashSetWithExpectedSize(entryEntity.size());
            DynamicObject evalBodyNameDy;
            StringJoiner stringJoiner=new StringJoiner("\r\n");
            String evalBodyNameReal;
            String perName;
            String message;
            for (int selectRow : selectRows) {
                perName = entryEntity.get(selectRow).getString(getEvaluatorName());
                if (HRStringUtils.equals(contentDy.getString("evaledobjtype"), "10")) {
                    evalBodyNameDy  = entryEntity.get(selectRow).getDynamicObject("evalbody");
                } else {
                    evalBodyNameDy  = entryEntity.get(selectRow).getDynamicObject("evalbodyorg");
                }
                if (evalBodyNameDy == null) {
                    continue;
                }
                evalBodyNameReal = evalBodyNameDy.getString("name");
                if (perNameSet.contains(perName)) {
                    if (!evalBodyNameReal.equals(seenEvalBodyName.get(perName))) {
                        message = ResManager.loadKDString("%s:不允许同时对相同被测评对象的不同评价主体设置评价者。","EvaluatorRealPlugin_1","sihc-soeem-formplugin",new Object[]{perName});
                        String[] tipMessageSet = stringJoiner.toString().split("\r\n");
                        List<String> tipMessageList = Arrays.asList(tipMessageSet);
                        // The joined text is split to avoid adding the same evaluated-object
                        // message twice.
                        if (!tipMessageList.contains(message)) {
                            stringJoiner.add(message);
                        }
                    }
                } else {
                    perNameSet.add(perName);
                    seenEvalBodyName.put(perName, evalBodyNameReal);
                }
            }
            showMessage(stringJoiner, args);
        }
        // Cancelled only when every selected row has empty evaluator text. Example: 3 selected
        // with 3 empty is cancelled, while 2 empty of 3 goes ahead.
        if(HRStringUtils.equals("delevaluator",formOperate.getOperateKey())){
            Object evaledobjtype = contentDy.get("evaledobjtype");
            EntryGrid entryGrid = ((EntryGrid)this.getControl(getEntryName(contentDy)));
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length == 0){
                return;
            }
            int index = 0;
            if(evaledobjtype.equals("10")){
                DynamicObjectCollection entryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (int selectRow : selectRows) {
                    Object evaluator = entryentity.get(selectRow).get("evaluator_tag");
                    if(HRObjectUtils.isEmpty(evaluator)){
                        index++;
                    }
                }
            }else{
                DynamicObjectCollection entryentityorg = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentityorg");
                for (int selectRow : selectRows) {
                    Object evaluator = entryentityorg.get(selectRow).get("evaluatororg_tag");
                    if(HRObjectUtils.isEmpty(evaluator)){
                        index++;
                    }
                }
            }
            if(index == selectRows.length){
                this.getView().showTipNotification(ResManager.loadKDString("请设置评价者。", "AdjustEvaluatorRelationPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    /**
     * One line is shown as a tip and several as a dialog. Either way, any message cancels the
     * operation.
     */
    private void showMessage(StringJoiner stringJoiner, BeforeDoOperationEventArgs args) {

        if (!stringJoiner.toString().isEmpty()) {
            if (stringJoiner.toString().split("\r\n").length == 1) {
                this.getView().showTipNotification(stringJoiner.toString());
            } else {
                this.getView().showMessage(ResManager.loadKDString("操作失败","EvalOuterObjectPlugin_4","sihc-soeem-formplugin",new Object[0]),stringJoiner.toString(),MessageTypes.Default);
            }
            args.setCancel(true);
        }
    }

    /**
     * Only the four evaluator operations with evalmainbody "10" are checked. The first selected
     * row without a body, read from "evalbody" or "evalbodyorg" by type, shows a tip, cancels, and
     * ends the check.
     */
    private void validIsEvalBody(FormOperate formOperate , String evalMainBody, BeforeDoOperationEventArgs args,DynamicObject contentDy) {
        if (KEY_FORMOPERATE_EVALUATOR.contains(formOperate.getOperateKey()) && HRStringUtils.equals(evalMainBody,"10")) {
            EntryGrid entryGrid = ((EntryGrid) this.getControl(getEntryName(contentDy)));
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(getEntryName(contentDy));
            DynamicObject evalBody;
            for (int index=0;index<selectRows.length;index++) {
                if (HRStringUtils.equals(contentDy.getString("evaledobjtype"), "10")) {
                    evalBody = entryEntity.get(selectRows[index]).getDynamicObject("evalbody");
                } else {
                    evalBody  = entryEntity.get(selectRows[index]).getDynamicObject("evalbodyorg");
                }
                if (HRObjectUtils.isEmpty(evalBody)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请设置评价主体。", "EvaluatorRealPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Saves the values held before the change so confirmCallBack can put them back on cancel.
     * specificevaluator is not cached; its cancel path restores "10" directly.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        if (HRStringUtils.equals(e.getProperty().getName(),"evalmainbody")){
            this.getView().getPageCache().put("evalmainbody_cache",this.getModel().getValue("evalmainbody").toString());
        }
        if (HRStringUtils.equals(e.getProperty().getName(),"setouterevaluator")){
            this.getView().getPageCache().put("setouterevaluator_cache",this.getModel().getValue("setouterevaluator").toString());
        }
    }

    /**
     * On Yes it writes the new switch value into the content and, for three of the ids, clears the
     * relations before re-rendering with true. It then redraws the parent, re-renders the
     * evaluated rows and applies the layout. On No it sets the matching flag, restores the old
     * model value and syncs through updateContentModel.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if("specificevaluator_change".equals(callBackId)){
            if(MessageBoxResult.Yes.equals(result)){
                //切换指定针对评价，清空特定对象评价部分信息
                DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
                //调整评价关系
                contentEntry.set("specificevaluator",this.getView().getModel().getValue("specificevaluator"));
                //评价关系子单据体
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                // Clearing comes before rendering, so the grid is rebuilt from an empty relation
                // list.
                evaluatorRealSubEntry.clear();
                //渲染普遍评价单岗位评价关系
                //仅会展示评价内容的评价关系
                renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel)this.getModel(),getCurEvalContDynObj(this.getView()),evaluatorRealSubEntry,true);
                //更新主动作
                IFormView view = this.getView();
                view.getParentView().updateView("contententryentity");
                view.getParentView().updateView("evaluatorrealsubentry");
                view.getParentView().updateView("realoutsidersubentry");

                view.sendFormAction(view.getParentView());

                String evaledObjType = contentEntry.getString("evaledobjtype");
                if (HRStringUtils.equals(evaledObjType, "10")){
                    //被评价人
                    DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
                    renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel)this.getModel(),contentEntry,objInfoPerSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                //特定对象评价，渲染被评价组织信息
                if (HRStringUtils.equals(evaledObjType, "20")) {
                    //被评价组织
                    DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
                    renderEvaluatorInfoEntryOrg(this.getView(), (AbstractFormDataModel)this.getModel(), contentEntry, objInfoOrgSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                //评价内容主界面
                Pair<Set<String>,Set<String>> initVisibleIdPair = visibleIdMap.get("zero");
                this.getView().setVisible(true,initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                this.getView().setVisible(false,initVisibleIdPair.getRight().stream().toArray(String[]::new));
            }else {
                // The flag must be set before setValue, because the resulting propertyChanged
                // consumes it and returns without prompting. The prompt only appears for a switch
                // to "20", so "10" is the value to restore.
                this.getView().getPageCache().put("ischange_specificevaluator","change");
                this.getModel().setValue("specificevaluator","10");
                //将原值传回移除
                updateContentModel("specificevaluator",this.getView());
            }
        }
        if("evalmainbody_no_change".equals(callBackId)){
            if(MessageBoxResult.Yes.equals(result)){
                //切换评价主体默认自评，清空评价关系信息
                DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
                //调整评价关系
                contentEntry.set("evalmainbody",this.getView().getModel().getValue("evalmainbody"));
                //评价关系子单据体
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                evaluatorRealSubEntry.clear();
                //渲染普遍评价单岗位评价关系
                //仅会展示评价内容的评价关系
                renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel)this.getModel(),getCurEvalContDynObj(this.getView()),evaluatorRealSubEntry,true);
                //更新主动作
                IFormView view = this.getView();
                view.getParentView().updateView("contententryentity");
                view.getParentView().updateView("evaluatorrealsubentry");
                view.getParentView().updateView("realoutsidersubentry");

                view.sendFormAction(view.getParentView());

                String evaledObjType = contentEntry.getString("evaledobjtype");
                if (HRStringUtils.equals(evaledObjType, "10")){
                    //被评价人
                    DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
                    renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel)this.getModel(),contentEntry,objInfoPerSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                //特定对象评价，渲染被评价组织信息
                if (HRStringUtils.equals(evaledObjType, "20")) {
                    //被评价组织
                    DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
                    renderEvaluatorInfoEntryOrg(this.getView(), (AbstractFormDataModel)this.getModel(), contentEntry, objInfoOrgSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                //评价内容主界面
                Pair<Set<String>,Set<String>> initVisibleIdPair = visibleIdMap.get("one_zero");
                this.getView().setVisible(true,initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                this.getView().setVisible(false,initVisibleIdPair.getRight().stream().toArray(String[]::new));
            }else {
                this.getView().getPageCache().put("ischange_evalmainbody_no","change");
                // The cached previous value from beforePropertyChanged is restored; the flag makes
                // the resulting propertyChanged return at once.
                this.getModel().setValue("evalmainbody",this.getView().getPageCache().get("evalmainbody_cache"));
                //将原值传回移除
                updateContentModel("specificevaluator",this.getView());
            }
        }
        if("evalmainbody_yes_change".equals(callBackId)){
            if(MessageBoxResult.Yes.equals(result)){
                //切换评价主体默认自评，清空评价关系信息
                DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
                //调整评价关系
                contentEntry.set("evalmainbody",this.getView().getModel().getValue("evalmainbody"));
                //评价关系子单据体
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                evaluatorRealSubEntry.clear();
                //渲染普遍评价单岗位评价关系
                //仅会展示评价内容的评价关系
                renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel)this.getModel(),getCurEvalContDynObj(this.getView()),evaluatorRealSubEntry,true);
                //更新主动作
                IFormView view = this.getView();
                view.getParentView().updateView("contententryentity");
                view.getParentView().updateView("evaluatorrealsubentry");
                view.getParentView().updateView("realoutsidersubentry");

                view.sendFormAction(view.getParentView());

                String evaledObjType = contentEntry.getString("evaledobjtype");
                if (HRStringUtils.equals(evaledObjType, "10")){
                    //被评价人
                    DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
                    renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel)this.getModel(),contentEntry,objInfoPerSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                //特定对象评价，渲染被评价组织信息
                if (HRStringUtils.equals(evaledObjType, "20")) {
                    //被评价组织
                    DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
                    renderEvaluatorInfoEntryOrg(this.getView(), (AbstractFormDataModel)this.getModel(), contentEntry, objInfoOrgSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                //评价内容主界面
                Pair<Set<String>,Set<String>> initVisibleIdPair = visibleIdMap.get("one_one");
                this.getView().setVisible(true,initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                this.getView().setVisible(false,initVisibleIdPair.getRight().stream().toArray(String[]::new));
            }else {
                this.getView().getPageCache().put("ischange_evalmainbody_yes","change");
                // Restores the cached value under the "yes" flag; otherwise the same as the "no"
                // direction above.
                this.getModel().setValue("evalmainbody",this.getView().getPageCache().get("evalmainbody_cache"));
                //将原值传回移除
                updateContentModel("evalmainbody",this.getView());
            }
        }
        if("setouterevaluator_no_change".equals(callBackId)){
            // Unlike the other confirmations, this one does not clear the relation sub-entry
            // before re-rendering, and it applies no layout change.
            if(MessageBoxResult.Yes.equals(result)){
                //切换指定针对评价，清空外部评价者信息
                DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
                contentEntry.set("setouterevaluator",this.getView().getModel().getValue("setouterevaluator"));
                //评价关系子单据体
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                //渲染普遍评价单岗位评价关系
                renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel)this.getModel(),getCurEvalContDynObj(this.getView()),evaluatorRealSubEntry,true);
                //更新主动作
                IFormView view = this.getView();
                view.getParentView().updateView("contententryentity");
                view.getParentView().updateView("evaluatorrealsubentry");
                view.getParentView().updateView("realoutsidersubentry");

                view.sendFormAction(view.getParentView());

                String evaledObjType = contentEntry.getString("evaledobjtype");
                if (HRStringUtils.equals(evaledObjType, "10")){
                    //被评价人
                    DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
                    renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel)this.getModel(),contentEntry,objInfoPerSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                //特定对象评价，渲染被评价组织信息
                if (HRStringUtils.equals(evaledObjType, "20")) {
                    //被评价组织
                    DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
                    renderEvaluatorInfoEntryOrg(this.getView(), (AbstractFormDataModel)this.getModel(), contentEntry, objInfoOrgSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
            }else {
                // The flag makes changOuterEvaluator return on the restore that follows.
                this.getView().getPageCache().put("ischange_setouterevaluator_no","change");
                this.getModel().setValue("setouterevaluator",this.getView().getPageCache().get("setouterevaluator_cache"));
                //将原值传回移除
                updateContentModel("specificevaluator",this.getView());
            }
        }

    }

}
