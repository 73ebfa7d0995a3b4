/*
 * Drives a pop-up editor that adjusts the evaluation relations of one evaluation task. A two-row
 * left navigation switches between an evaluated-object sub-form and an evaluator sub-form, both
 * opened inside containers of this page, while a card entry lists the task's evaluation contents.
 * On load, the page cache is seeded through AnonAdjustCacheHelper with the original main bodies,
 * the evaluator rows queried from the tracking service and empty delete lists. When either save
 * operation runs, beforeDoOperation passes an ordered chain of validators that may cancel it and
 * undo cached deletions. After a successful save, afterDoOperation applies the cached deletions
 * and additions to the task entity, saves it and adjusts the relations in one transaction, then
 * refreshes the parent view and logs the action.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.anonadjust.AnonMainBody;
import kd.hrmp.bes.business.domain.anonadjust.EvalAdjustRelHelper;
import kd.hrmp.bes.business.domain.evalsubtask.ITrackDomainService;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.hrmp.bes.business.util.AppLogUtils;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.hrmp.bes.common.utils.NumberNameConvertUtils;
import kd.sihc.soeem.common.constants.task.info.EvalTaskInfoConstants;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Handles row clicks from both card entries through one listener method. getCurView exposes this
 * form's view to the IAnonAdjustCommon contract that supplies the task-id, content and
 * evaluated-object-type helpers used throughout.
 */
public class AnonAdjustMainPopEdit extends HRDataBaseEdit implements IAnonAdjustCommon, RowClickEventListener, EvalTaskInfoConstants {

    /**
     * Created once per class and shared by every instance of this plugin; used for status lookup,
     * saving the task and adjusting evaluation relations.
     */
    private static final IEvalTaskDomainService taskDomainService = new EvalTaskDomainServiceImpl();

    /**
     * Shared tracking service used to query evaluator records and evaluation progress for deleted
     * objects and evaluators.
     */
    private static final ITrackDomainService trackDomainService = new TrackDomainServiceImpl();

    private static final Log log = LogFactory.getLog(AnonAdjustMainPopEdit.class);

    /**
     * 自定义被测评人帮助类
     */
    private AnonAdjustCustomEvalObjHelper getCustomEvalObjHelper(){
        // A fresh helper is built on each call, so nothing kept in a helper instance survives
        // between calls; persistent state has to live in the view or its page cache.
        return new AnonAdjustCustomEvalObjHelper(getView());
    }

    /**
     * 缓存管理帮助类
     */
    private AnonAdjustCacheHelper getCacheHelper(){
        // Built anew on every call like the helper above; every read and write of cached
        // adjustment state in this class goes through this method.
        return new AnonAdjustCacheHelper(getView());
    }

    @Override
    public void registerListener(EventObject e) {
        // Both card entries report to this plugin, so entryRowClick must tell them apart by entry
        // key.
        CardEntry navEntry = this.getView().getControl("naventry");
        navEntry.addRowClickListener(this);
        CardEntry evalContentEntry = this.getView().getControl("cardentry_setevalobj");
        evalContentEntry.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The source is cast to AbstractGrid only to read its entry key; the two checks are
        // independent, so a click from any other entry is ignored.
        AbstractGrid entryGrid = (AbstractGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        if ("naventry".equals(entryKey)) {
            leftNavEntryClick(evt);
        }
        if ("cardentry_setevalobj".equals(entryKey)) {
            evalContentEntryClick(evt);
        }
    }

    /**
     * 左侧导航单击事件
     *
     * @param evt
     */
    private void leftNavEntryClick(RowClickEvent evt) {
        // 行索引
        int row = evt.getRow();
        // 当前行索引
        int rowIndex = this.getModel().getEntryCurrentRowIndex("naventry");
        // The highlight uses the model's current row index, while the branch below uses the
        // clicked row from the event; both are expected to name the same row.
        this.fillActConfigData(rowIndex);
        // 0:被测评人  1:评价者
        if (row == 0) {
            // The sub-form page id is cached under eval_obj_page_id, so a second click on this row
            // reuses the open page instead of opening another one.
            controlPageVisible(false);
            loadOrUpdateView("eval_obj_page_id", this::evalObjShowForm);
        } else {
            controlPageVisible(true);
            // Hiding the evaluated-object area before showing the evaluator sub-form keeps only
            // one of the two containers visible at a time.
            loadOrUpdateView("evaluator_page_id", this::evaluatorShowForm);
        }
    }

    private void evalContentEntryClick(RowClickEvent evt) {
        // The last clicked content row is kept in the page cache as text, so "row" is compared
        // after parsing; an empty cache always takes the else branch.
        int row = evt.getRow();
        String cacheRow = this.getPageCache().get("row");
        // Example: with "1" cached, clicking row 1 only refreshes or reloads the existing page;
        // clicking row 2 caches "2" and the new content id, then opens a new sub-form.
        if (StringUtils.isNotBlank(cacheRow) && row == Integer.parseInt(cacheRow)) {
            loadOrUpdateView("eval_obj_page_id", this::evalObjShowForm);
        } else {
            this.getView().getPageCache().put("row", String.valueOf(row));
            // 获取当前点击的评价内容ID
            String curRowEvalContentId = ((DynamicObject) this.getModel().getEntryEntity("contententryentity").get(row)).getString("id");
            this.getPageCache().put("cache_eval_content_id", curRowEvalContentId);
            // A new sub-form is always opened here, because evalContentId reaches the sub-form
            // only through show parameters, which are fixed when the form is shown.
            loadView("eval_obj_page_id", this::evalObjShowForm);
        }
    }

    /**
     * 被测评对象页面Id
     */
    private String evalObjShowForm() {
        // Opens the evaluated-object sub-form inside the evalobj_show_flex container and returns
        // its page id for caching.
        return showAdjustForm("soeem_evaladjustaono", "evalobj_show_flex");
    }

    /**
     * 评价者页面Id
     */
    private String evaluatorShowForm() {
        // Opens the evaluator sub-form inside the evaluator_show_flex container and returns its
        // page id for caching.
        return showAdjustForm("soeem_valuadjustaono", "evaluator_show_flex");
    }

    /**
     * 加载或者更新子界面
     *
     * @param pageCacheKey 页面id存放的key
     * @param showFormFun  显示子界面方法
     */
    private void loadOrUpdateView(String pageCacheKey, Supplier<String> showFormFun) {
        // An empty cache entry means the sub-form was never opened here, so the form is shown
        // fresh.
        String cachePageId = this.getPageCache().get(pageCacheKey);
        if (StringUtils.isNotEmpty(cachePageId)) {
            IFormView subView = this.getView().getView(cachePageId);
            // 子界面数据如果已加载过，直接更新，否则重新载入
            boolean dataLoaded = subView.getModel().isDataLoaded();
            if (dataLoaded) {
                subView.updateView();
                this.getView().sendFormAction(subView);
            } else {
                loadView(pageCacheKey, showFormFun);
            }
        } else {
            loadView(pageCacheKey, showFormFun);
        }
    }

    /**
     * 加载子界面
     *
     * @param pageIdCacheKey
     * @param showFormFun
     */
    private void loadView(String pageIdCacheKey, Supplier<String> showFormFun) {
        // showFormFun opens the sub-form; its page id then replaces any older id under the same
        // key, so later refreshes target the newest page.
        String pageId = showFormFun.get();
        this.getPageCache().put(pageIdCacheKey, pageId);
    }

    /**
     * 控制页面部分按钮是否可见
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Order matters: the navigation and content card rows are rebuilt before
        // setEvalContentNavStyle runs, because that method reads the card rows to decide which one
        // looks selected.
        saveBtnVisible();
        this.initNavData();
        this.initEvalContentNav();
        setEvalContentNavStyle();
    }


    /**
     * 保存按钮权限
     */
    private void saveBtnVisible() {
        // In custom evaluated-object mode anonadjustbtn is hidden, otherwise bizanonadjustbtn is,
        // so this method leaves at most one of the two save buttons visible.
        if(isCustomEvalObj()) {
            this.getView().setVisible(false, "anonadjustbtn");
        }else{
            this.getView().setVisible(false, "bizanonadjustbtn");
        }
    }

    /**
     * 控制页面是否可见
     *
     * @param flag
     */
    private void controlPageVisible(boolean flag) {
        // flag true shows the evaluator area and hides flexpanelap15 and the evaluated-object
        // area; false does the reverse.
        this.getView().setVisible(flag, "evaluator_show_flex");
        this.getView().setVisible(!flag, "flexpanelap15", "evalobj_show_flex");
        // With only one evaluation content, flexpanelap15 stays hidden whatever the flag is.
        if (singleContent()) {
            this.getView().setVisible(false, "flexpanelap15");
        }
    }

    /**
     * 初始化名称菜单
     */
    @Override
    public void afterBindData(EventObject e) {
        // Selecting navigation row 0 after binding makes the evaluated-object row the initial
        // selection.
        EntryGrid entryGrid = (EntryGrid) this.getControl("naventry");
        entryGrid.selectRows(0);
    }

    /**
     * 是否只有一项测评
     *
     * @return
     */
    private boolean singleContent() {
        // True only when the bound task has exactly one evaluation content row; zero rows or
        // several rows give false.
        return this.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity").size() == 1;
    }

    /**
     * 被测评对象 评价者 表单参数
     */
    private Map<String, String> getFormCustomParam(DynamicObject evalTaskObj) {
        // The flag is sent as text, "1" for a single content and "0" otherwise, since custom
        // parameters here are strings.
        boolean singleContent = evalTaskObj.getDynamicObjectCollection("contententryentity").size() == 1;
        // The content id comes from the page cache; afterLoadData seeds it with the first content,
        // and card clicks replace it.
        String evalContentIdFromCache = this.getPageCache().get("cache_eval_content_id");
        // The expected size is only a capacity hint; three entries are stored.
        Map<String, String> customParam = Maps.newHashMapWithExpectedSize(10);
        customParam.put("singleContent", singleContent?"1":"0");
        customParam.put("evalContentId", evalContentIdFromCache);
        String evalObjType = evalTaskObj.getString("realorcryptonym");
        customParam.put("realorcryptonym", evalObjType);
        log.info("AnonAdjustMainPopEdit.getFormCustomParam: {}", customParam);
        return customParam;
    }

    /**
     * Parameters are built from the task as bound at the moment the sub-form is opened, so later
     * changes to the cache row or content id need a new sub-form.
     */
    private String showAdjustForm(String formId, String targetKey) {
        Map<String, String> customParam = getFormCustomParam(this.getModel().getDataEntity(true));
        FormShowParameter formShowParameter = new FormShowParameter();
        FormShowParameter curShowParameter = this.getView().getFormShowParameter();
        // When this form was opened with a custom evaluated-object source, its four
        // custom_evalobj_* parameters are forwarded so the sub-form sees the same source.
        if(curShowParameter.getCustomParams().containsKey("custom_evalobj_source")){
            formShowParameter.setCustomParam("custom_evalobj_source", curShowParameter.getCustomParam("custom_evalobj_source"));
            formShowParameter.setCustomParam("custom_evalobj_source_form_id", curShowParameter.getCustomParam("custom_evalobj_source_form_id"));
            formShowParameter.setCustomParam("custom_evalobj_data_id", curShowParameter.getCustomParam("custom_evalobj_data_id"));
            formShowParameter.setCustomParam("custom_evalobj_source_f7form_id", curShowParameter.getCustomParam("custom_evalobj_source_f7form_id"));
        }
        // Task parameters are added after the forwarded ones, so a key present in both would take
        // the task value.
        customParam.forEach(formShowParameter::setCustomParam);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setHasRight(true);
        formShowParameter.setFormId(formId);
        // The page id is read after showForm and returned to loadView, which stores it under the
        // caller's cache key.
        this.getView().showForm(formShowParameter);
        return formShowParameter.getPageId();
    }

    private void setEvalContentNavStyle() {
        CardEntry cardEntry = (CardEntry) this.getView().getControl("cardentry_setevalobj");
        DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
        // The selected card row comes from the same "row" cache entry that evalContentEntryClick
        // writes, defaulting to row 0 when nothing is cached.
        String cacheRowIndex = this.getView().getPageCache().get("row");
        int selRowIndex;
        if (StringUtils.isEmpty(cacheRowIndex)) {
            selRowIndex = 0;
        } else {
            selRowIndex = Integer.parseInt(cacheRowIndex);
        }
        // Each card row has a selected and a not-selected panel, and exactly one is shown per row.
        // Example: with "2" cached and four rows, row 2 shows the selected panel and rows 0, 1 and
        // 3 the other; a cached index beyond the rows leaves none selected.
        for (int row = 0; row < entryRows.length; row++) {
            // 仅选择行
            if (row == selRowIndex) {
                cardEntry.setChildVisible(false, row, "notselectflex_setassobj");
                cardEntry.setChildVisible(true, row, "selectflex_setassobj");
            } else {
                cardEntry.setChildVisible(false, row, "selectflex_setassobj");
                cardEntry.setChildVisible(true, row, "notselectflex_setassobj");
            }
        }
    }

    /**
     * 对左侧名称提示设置(根据列表分组 需要按照分组顺序设定值)
     */
    public void fillActConfigData(int currentIndex) {
        // The current index is also kept in the page cache under "currentIndex".
        this.getPageCache().put("currentIndex", String.valueOf(currentIndex));
        int rowCount = this.getModel().getEntryRowCount("naventry");
        // Every navigation row is restyled on each call, so the previous highlight is cleared.
        // Example: two rows with currentIndex 1 give row 0 black text and row 1 the theme colour.
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String fc;
            if (rowIndex == currentIndex) {
                // 当前选中行改变其fc的值
                fc = "var(--theme-color)";
            } else {
                fc = "#000000";
            }
            Map<String, Object> root = Maps.newHashMapWithExpectedSize(1);
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put("fc", fc);
            // The style is nested under the inner panel key cardentryflexpanelap1 and applied per
            // row as custom properties of naventry.
            root.put("cardentryflexpanelap1", map);
            EntryGrid entryGrid = (EntryGrid) this.getControl("naventry");
            entryGrid.setCustomProperties("naventry", rowIndex, root);
        }
    }

    private void initEvalContentNav() {
        // The cast to AbstractFormDataModel is needed for deleteEntryData, which the plain model
        // interface does not offer here.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
        // An empty content entry leaves the card entry untouched.
        if (!CollectionUtils.isEmpty(contentEntry)) {
            // Existing card rows are cleared first, so rebinding never duplicates them.
            model.deleteEntryData("cardentry_setevalobj");
            TableValueSetter cardEntryTVS = new TableValueSetter();
            for (DynamicObject contentDO : contentEntry) {
                // Each pass appends one value per field, so card row i carries the id and name of
                // content row i in both its selected and not-selected labels.
                cardEntryTVS.addField("id", contentDO.get("id"))
                    .addField("select_setevalobj", contentDO.getString("contentname"))
                    .addField("notselect_setevalobj", contentDO.getString("contentname"));
            }
            model.batchCreateNewEntryRow("cardentry_setevalobj", cardEntryTVS);
        }
        // With one content the panel is hidden here as well, so the single-content layout holds
        // even before any navigation click.
        if (singleContent()) {
            this.getView().setVisible(false, "flexpanelap15");
        }
    }

    private void initNavData() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The navigation entry is rebuilt with exactly two rows; leftNavEntryClick relies on row 0
        // being evaluated objects and row 1 evaluators.
        model.deleteEntryData("naventry");
        this.getModel().batchCreateNewEntryRow("naventry", 2);
        this.getModel().setValue("navkey", ResManager.loadKDString("被测评对象","SetAnonEvaluatorPlugin_16",
                "sihc-soeem-formplugin", new Object[0]), 0);
        this.getModel().setValue("navkey", ResManager.loadKDString("评价者","SetAnonEvaluatorPlugin_17",
                "sihc-soeem-formplugin", new Object[0]), 1);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // 初始化被删除的测评关系id缓存map
        this.getCacheHelper().initDeleteEvalObjId();
        // 初始化被删除的评价者集合缓存
        this.getCacheHelper().initDeleteEvaluatorNumber();
        // 原有主体缓存
        this.cacheMainBody();
        // 被测评关系缓存
        this.cacheEvaluatorInfoNoMainBody();
        // 设置评价内容默认选中行
        defaultSelectEvalContent();
        // 初始化已选择的自定义被测评人
        if(isCustomEvalObj()){
            // The selected custom evaluated objects are loaded into the cache only in custom
            // evaluated-object mode.
            this.getCacheHelper().initCustomEvalObjList();
        }
    }

    private void defaultSelectEvalContent(){
        // Caches the first content's id so getFormCustomParam has a value before any card row is
        // clicked; this assumes the task has at least one evaluation content.
        String firstEvalContentId = getFirstEvalContent().getString("id");
        this.getPageCache().put("cache_eval_content_id", firstEvalContentId);
    }

    /**
     * 操作前事件
     * 验证测评数据（参与人数必填、原有主体模式下无可编辑评价者、测评关系配置功能和测评对象跟踪要求）
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the two adjust-save operations are checked here; every other operation passes
        // through untouched.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "anonadjustsave") ||
            HRStringUtils.equals(operateKey, "bizanonadjustsave")) {
            String anon = this.getModel().getDataEntity().getString("realorcryptonym");
            // Validation runs only when realorcryptonym is "2" and the first content's
            // specificevaluator is not "20"; in every other case the save proceeds without these
            // checks.
            if ("2".equals(anon)) {
                String specificEvaluator = getFirstEvalContent().getString("specificevaluator");
                if ("20".equals(specificEvaluator)) {
                    return;
                }
                validateData(args);
            }
        }
    }

    /**
     * 操作后事件
     * 保存评价者相关
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A missing or failed operation result skips all saving, so the cached adjustments stay
        // pending.
        OperationResult operationResult = args.getOperationResult();
        if(operationResult == null){
            return;
        }
        boolean success = operationResult.isSuccess();
        if (!success) {
            return;
        }
        String operateKey = args.getOperateKey();
        if ("anonadjustsave".equals(operateKey) ||
            HRStringUtils.equals(operateKey, "bizanonadjustsave")) {
            // saveData runs inside this transaction handle; on any exception the handle is marked
            // for rollback before a localized business exception is thrown, so the parent refresh
            // and success log below never run after a failure.
            try (TXHandle saveDataHandle = TX.required("EvalTaskDomainServiceImpl.adjustEvaluator")) {
                try {
                    saveData(args);
                } catch (Exception exception) {
                    saveDataHandle.markRollback();
                    throw new KDBizException(ResManager.loadKDString("测评任务数据保存失败。",
                            "SetAnonEvaluatorPlugin_13", "sihc-soeem-formplugin", new Object[0]));
                }
            }
            // This form is a pop-up, so the parent is refreshed and its actions are sent to the
            // client explicitly for the saved relations to appear there.
            this.getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
            // 记录明细操作
            recordSuccessLog();
        }
    }

    /**
     * 窗口关闭前事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //窗口关闭时设置为不进行数据变更确认，继续关闭流程
        e.setCheckDataChange(false);
    }

    private void recordSuccessLog() {
        // An empty app id falls back to "soeem" so the log entry always has an app.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            appId = "soeem";
        }
        String opName = ResManager.loadKDString("确定", "AnonAdjustMainPopEdit_1",
                "sihc-soeem-formplugin", new Object[]{});
        // Recorded with status flag "1", whereas showMessage records validation failures with "0".
        AppLogUtils.recordNew(appId, "soeem_adjustevalrelation", "anonadjustsave",
                opName, "1", null, new MultiLangEnumBridge(), new String[0]);
    }

    /**
     * 保存数据
     */
    private void saveData(AfterDoOperationEventArgs args) {
        // 保存被测评对象
        saveEvalObj();
        // 保存评价者
        saveEvaluator();
        // 保存数据
        taskDomainService.save(this.getModel().getDataEntity(true));
        // 调用更新评价者信息逻辑
        Map<String, AnonEntryRow> adjustEvaluatorRowMap = this.getCacheHelper().getAnonEvaluatorRowMapExcludedDelete();
        // Only the first evaluation content is handed to the relation adjustment, matching the
        // single-content assumption used when the caches were built.
        DynamicObject evalContent = getFirstEvalContent();
        taskDomainService.adjustingEvaluationRelAnon(this.getEvalTaskId(this.getView()), adjustEvaluatorRowMap, evalContent);
        // 清理缓存
        IHRAppCache cache = HRAppCache.get("soeem");
        Long evalTaskId = this.getEvalTaskId(this.getView());
        // Both task-keyed entries in the soeem app cache are overwritten with null using the given
        // timeout, so they no longer hold values from before the adjustment.
        cache.put("ZXCPWJ" + evalTaskId, null, 86400);
        cache.put("ZXCPOBJ" + evalTaskId, null, 86400);
        log.info("EvalTaskDomainServiceImpl.adjustingEvaluationRelAnon clear cache success taskid:{}", evalTaskId);
    }

    /**
     * 保存被测评对象 - 去除被删除对象
     */
    private void saveEvalObj() {
        // 删除的被测评对象ID
        Map<Long, List<Long>> deleteEvalObjIdByTask = this.getCacheHelper().getDeleteEvalObjIdByTask();
        // The delete map is keyed by evaluation content id even though its getter names the task.
        // Each content with deletions has matching rows removed from its person or organization
        // sub-entry, whichever getEvalObjTypeKey picks. Example: content 100 mapped to [7, 9] with
        // rows 5, 7, 9 keeps only row 5.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection evalContentColl = dataEntity.getDynamicObjectCollection("contententryentity");
        for (DynamicObject evalContent : evalContentColl) {
            long evalContentId = evalContent.getLong("id");
            List<Long> delEvalObjIdList = deleteEvalObjIdByTask.get(evalContentId);
            // Contents with no cached deletions are skipped, so their evaluated-object rows stay
            // as loaded.
            if (CollectionUtils.isEmpty(delEvalObjIdList)) {
                continue;
            }
            String evalObjTypeKey = getEvalObjTypeKey(evalContent);
            DynamicObjectCollection evalObjColl = evalContent.getDynamicObjectCollection(evalObjTypeKey);
            evalObjColl.removeIf(obj -> delEvalObjIdList.contains(obj.getLong("id")));
        }
    }

    /**
     * 保存评价者 - 去除删除评价者、添加修改后评价者
     */
    private void saveEvaluator() {
        // 被删除的评价者原始流水号
        List<String> deleteEvaluatorNumber = this.getCacheHelper().getDeleteEvaluatorNumber();
        // 所有参与人cache Map
        Map<String, AnonEntryRow> anonEvaluatorRowMap = this.getCacheHelper().getAnonEvaluatorRowMap();
        // 原有主体对应信息
        Map<String, AnonMainBody> anonMainBodyMap = this.getCacheHelper().getAnonMainBodyMap();
        // Three cached views drive the rebuild: deleted evaluator numbers, every cached evaluator
        // row keyed by number, and the original main bodies keyed by name.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection evalContentColl = dataEntity.getDynamicObjectCollection("contententryentity");
        for (DynamicObject evalContent : evalContentColl) {
            // The evaluator type, derived from the content, decides whether rows are rebuilt by
            // account or only have their participant counts refreshed.
            EvaluatorTypeEnum evaluatorTypeEnum = EvalAdjustRelHelper.getEvaluatorTypeEnum(evalContent);
            DynamicObjectCollection evaluatorEntry = evalContent.getDynamicObjectCollection("evaluatoranonsubentry");
            // 原有评价者
            // 按评价者流水号过滤删除
            if (EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY == evaluatorTypeEnum
                    || EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY == evaluatorTypeEnum) {
                // Entity rows carry accounts but not evaluator numbers, so deleted numbers are
                // first turned into their accounts. Example: deleting number N3 whose row has
                // account acc3 removes the entity row with accountanon acc3.
                Set<String> deleteAccount = anonEvaluatorRowMap.values().stream().filter(row -> deleteEvaluatorNumber.contains(row.getEvaluatorNumber()))
                                                               .map(AnonEntryRow::getAccountAnon).collect(Collectors.toSet());
                evaluatorEntry.removeIf(obj -> deleteAccount.contains(obj.getString("accountanon")));
                // Accounts left after removal are collected so rows already present are not added
                // twice.
                Set<String> curEvaluatorSet = evaluatorEntry.stream()
                                                            .map(obj -> obj.getString("accountanon"))
                                                            .collect(Collectors.toSet());
                // The rows to add come from the cache with deleted numbers excluded, and the
                // account check below also skips any row that shares an account with a deleted
                // evaluator.
                Map<String, AnonEntryRow> excludedDeleteEvaluator = this.getCacheHelper().getAnonEvaluatorRowMapExcludedDelete();
                // 过滤含有被去除的评价者
                for (AnonEntryRow anonEntryRow : excludedDeleteEvaluator.values()) {
                    String accountAnon = anonEntryRow.getAccountAnon();
                    // 如果账号已经存在或者账户在被删除的集合中，则不重复添加
                    if (curEvaluatorSet.contains(anonEntryRow.getAccountAnon()) || deleteAccount.contains(accountAnon)) {
                        continue;
                    }
                    // 添加没有存在的评价者信息
                    DynamicObject newRow = evaluatorEntry.addNew();
                    // In main-body mode the new row copies name, weight, participant count and
                    // description from the cached main body matched by the row's main body name,
                    // plus that body's sequence so sorting keeps it in its group.
                    if (EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY == evaluatorTypeEnum) {
                        // 如果是原有主体，需要在对应的主体下添加
                        String evalMainBody = anonEntryRow.getEvalMainBody();
                        AnonMainBody anonMainBody = anonMainBodyMap.get(evalMainBody);
                        newRow.set("evalbodynameanon", anonMainBody.getObjMainBodyName());
                        newRow.set("evalbodyweightanon", anonMainBody.getWeight());
                        newRow.set("participantnumber", anonMainBody.getParticipantNum());
                        newRow.set("descriptionanon", anonMainBody.getDesc());
                        // 将主体序号带上
                        newRow.set("evalmainbodyseq", anonEntryRow.getEvalMainBodySeq());
                    }
                    // 新增
                    newRow.set("accountanon", anonEntryRow.getAccountAnon());
                    // Password and generate time are filled in the cache only when anonmode is
                    // "10" and a matching entity row existed; otherwise these cells are set to
                    // null.
                    newRow.set("passwordanon", anonEntryRow.getPasswordAnon());
                    newRow.set("generatetime", anonEntryRow.getGenerateTime());
                }
                // Sorting by evalmainbodyseq groups rows by main body order, and seq is then
                // renumbered from 1. Example: main body sequences 2, 1, 2 sort to 1, 2, 2 and
                // receive seq 1, 2, 3.
                evaluatorEntry.sort(Comparator.comparing(obj -> obj.getInt("evalmainbodyseq")));
                // 重新赋序号
                int seq = 1;
                // 赋参与人数
                for (DynamicObject entryRow : evaluatorEntry) {
                    String mainBodyName = entryRow.getString("evalbodynameanon");
                    // Participant counts are refreshed from the cached main body on every row, so
                    // all rows of one main body carry the same count; rows whose name has no
                    // cached body keep their value.
                    AnonMainBody anonMainBody = anonMainBodyMap.get(mainBodyName);
                    if (anonMainBody != null) {
                        entryRow.set("participantnumber", anonMainBody.getParticipantNum());
                    }
                    entryRow.set("seq", seq++);
                }
            }
            // Main-body-only contents keep their rows as they are; only the participant count is
            // copied from the cached main body with the same name.
            if (EvaluatorTypeEnum.ANON_MAIN_BODY == evaluatorTypeEnum) {
                for (DynamicObject mainBodyRow : evaluatorEntry) {
                    String mainBodyName = mainBodyRow.getString("evalbodynameanon");
                    AnonMainBody anonMainBody = anonMainBodyMap.get(mainBodyName);
                    int participantNum = anonMainBody.getParticipantNum();
                    mainBodyRow.set("participantnumber", participantNum);
                }
            }
        }
    }

    /**
     * 缓存主体信息
     */
    private void cacheMainBody() {
        // 获取测评任务只有一个评价内容
        DynamicObject evalContent = this.getEvalContentCollByCurView(this.getView()).get(0);
        // 特定评价主体
        String evalMainBody = evalContent.getString("evalmainbody");
        // Contents with evalmainbody "20" cache an empty map, so later main body lookups find
        // nothing and validations take the evaluator-limit branch.
        if ("20".equals(evalMainBody)) { // 无主体
            this.getCacheHelper().cacheAnonMainBodyMap(Collections.emptyMap());
            return;
        }
        DynamicObjectCollection anonInfoEntry = evalContent.getDynamicObjectCollection("evaluatoranonsubentry");
        // A LinkedHashMap keeps main bodies in the order first seen. Only the first row for each
        // name supplies weight, count, description and sequence. Example: rows named A, A, B give
        // entries A from the first row and B from the third.
        Map<String, AnonMainBody> mainBodyMap = new LinkedHashMap<>(8);
        for (DynamicObject anonInfo : anonInfoEntry) {
            String mainBodyName = anonInfo.getString("evalbodynameanon");
            if (!mainBodyMap.containsKey(mainBodyName)) {
                AnonMainBody anonMainBody = new AnonMainBody();
                anonMainBody.setMainBodyName(mainBodyName);
                anonMainBody.setObjMainBodyName(anonInfo.get("evalbodynameanon"));
                anonMainBody.setWeight(anonInfo.getBigDecimal("evalbodyweightanon"));
                anonMainBody.setParticipantNum(anonInfo.getInt("participantnumber"));
                anonMainBody.setDesc(anonInfo.get("descriptionanon"));
                anonMainBody.setEvalMainBodySeq(anonInfo.getInt("evalmainbodyseq"));
                mainBodyMap.put(mainBodyName, anonMainBody);
            }
        }
        // The cached map is the baseline that saveEvaluator and the count validations read back by
        // main body name.
        this.getCacheHelper().cacheAnonMainBodyMap(mainBodyMap);
    }

    /**
     * 缓存评价者信息
     */
    private void cacheEvaluatorInfoNoMainBody() {
        // 获取测评任务只有一个评价内容
        DynamicObject evalContent = this.getEvalContentCollByCurView(this.getView()).get(0);
        // Evaluator records are queried for this task and its first content only, then keyed by
        // evaluator number in query order; a repeated number keeps the later record.
        long evalTaskId = this.getEvalTaskId(this.getView());
        long evalContentId = evalContent.getLong("id");
        // 查询评价内容下的评价者信息
        List<DynamicObject> evaluatorAnonList = trackDomainService.queryEvaluatorByEvalTaskAndContent(evalTaskId, evalContentId);
        // 封装评价者信息
        Map<String, AnonEntryRow> evaluatorNumberMap = new LinkedHashMap<>(16);
        for (DynamicObject evaluator : evaluatorAnonList) {
            // 封装信息
            AnonEntryRow anonEntryRow = new AnonEntryRow();
            anonEntryRow.setEvaluatorNumber(evaluator.getString("evaluatornumber"));
            anonEntryRow.setEvalMainBody(evaluator.getString("evalbodynameanon"));
            anonEntryRow.setCompleteEvalNum(evaluator.getInt("completeevalnum"));
            anonEntryRow.setAccountAnon(evaluator.getString("accountanon"));
            evaluatorNumberMap.put(evaluator.getString("evaluatornumber"), anonEntryRow);
        }
        String evalMainBody = evalContent.getString("evalmainbody");
        // When evalmainbody is "10", each evaluator gets its main body's sequence from the map
        // cached by cacheMainBody, which therefore has to run first.
        if ("10".equals(evalMainBody)) {
            Map<String, AnonMainBody> anonMainBodyMap = this.getCacheHelper().getAnonMainBodyMap();
            evaluatorNumberMap.forEach((key, anonEntryRow) -> {
                AnonMainBody anonMainBody = anonMainBodyMap.get(anonEntryRow.getEvalMainBody());
                anonEntryRow.setEvalMainBodySeq(anonMainBody.getEvalMainBodySeq());
            });
        }
        String anonMode = evalContent.getString("anonmode");
        // Only when anonmode is "10" are password and generate time copied from the entity's
        // evaluator rows, matched by account; accounts must be unique there, because
        // Collectors.toMap throws on a duplicate key.
        if ("10".equals(anonMode)) {
            DynamicObjectCollection evaluatorInfoEntry = evalContent.getDynamicObjectCollection("evaluatoranonsubentry");
            Map<String, DynamicObject> evaluatorAccountMap = evaluatorInfoEntry.stream().collect(Collectors.toMap(obj -> obj.getString("accountanon"), Function.identity()));
            evaluatorNumberMap.forEach((key, anonEntryRow) -> {
                DynamicObject evaluatorInfo = evaluatorAccountMap.get(anonEntryRow.getAccountAnon());
                // Evaluators with no matching entity row keep null password and generate time.
                if (evaluatorInfo == null) return;
                anonEntryRow.setAccountAnon(evaluatorInfo.getString("accountanon"));
                anonEntryRow.setPasswordAnon(evaluatorInfo.getString("passwordanon"));
                anonEntryRow.setGenerateTime(evaluatorInfo.getDate("generatetime"));
            });
        }
        // The map cached here is the source that saveEvaluator, the count checks and the relation
        // adjustment later read back.
        this.getCacheHelper().cacheAnonEvaluatorRowMap(evaluatorNumberMap);
    }

    @Override
    public IFormView getCurView() {
        return this.getView();
    }

    /**
     * 需要验证的数据（参与人数必填；原有主体模式下无可编辑评价者；测评关系配置功能和测评对象跟踪要求）
     *
     * @param args
     */
    private void validateData(BeforeDoOperationEventArgs args) {
        // 验证测评任务状态和当前页面数据状态
        Supplier<Boolean> validateEvalStatus = this::validateEvalStatus;
        // 验证被测评对象是否为空
        Supplier<Boolean> validateEvalObjEmpty = this::validateEvalObjEmpty;
        // 验证删除被测评对象的进度
        Supplier<Boolean> validateEvalObjProgress = this::validateEvalObjProgress;
        // 验证评价者必录（根据评价内容选择被测评对象选择逻辑）
        Supplier<Boolean> validateEvaluatorMustInput = this::validateEvaluatorMustInput;
        // 验证评价者人数必须等于参与人数
        Supplier<Boolean> validateEvaluatorNum = this::validateEvaluatorNum;
        // 验证删除评价者的评价进度
        Supplier<Boolean> validateEvaluatorProgress = this::validateEvaluatorProgress;
        // Validators run in this fixed order and the first failure cancels the operation and stops
        // the chain, so one save attempt reports at most one validator's messages. Some validators
        // also change cached deletions before failing, which is why status and emptiness are
        // checked first.
        List<Supplier<Boolean>> validateFunctionList = Lists.newArrayList(
                validateEvalStatus,
                validateEvalObjEmpty,
                validateEvalObjProgress,
                validateEvaluatorMustInput,
                validateEvaluatorNum,
                validateEvaluatorProgress
        );
        for (Supplier<Boolean> validateFun : validateFunctionList) {
            Boolean validateSuc = validateFun.get();
            if (!validateSuc) {
                args.setCancel(true);
                return;
            }
        }
    }

    private boolean validateEvalStatus() {
        // The status is read fresh from storage rather than from the form. Only in-progress or
        // paused tasks pass; a missing status fails as well.
        long evalTaskId = getEvalTaskId();
        Map<Long, String> evalTaskStatusMap = taskDomainService.queryByIds(Lists.newArrayList(evalTaskId));
        String taskStatus = evalTaskStatusMap.get(evalTaskId);
        if (!EvalTaskStatusEnum.IN_PROGRESS.getCode().equals(taskStatus)
                        && !EvalTaskStatusEnum.PAUSED.getCode().equals(taskStatus)) {
            String message = ResManager.loadKDString("只有”进行中“、”暂停中“的测评任务允许调整评价关系。","EvalTrackListButtonPlugin_15", "sihc-soeem-formplugin", new Object[0]);
            showMessage(message);
            return false;
        }
        return true;
    }

    /**
     * 校验每个评价内容下被测评对象不为空（排除删除的）
     */
    private boolean validateEvalObjEmpty() {
        // For each content the check passes only when the object collection is non-empty and its
        // size minus the cached delete count is non-zero. Example: three objects with three cached
        // deletions fail; three with two pass.
        DynamicObjectCollection evalContentColl = this.getEvalContentCollByCurView(this.getView());
        for (DynamicObject evalContent : evalContentColl) {
            String evalObjTypeKey = getEvalObjTypeKey(evalContent);
            long evalContentId = evalContent.getLong("id");
            List<Long> evalObjDelList = this.getCacheHelper().getDeleteEvalObjId(evalContentId);
            DynamicObjectCollection evalObjColl = evalContent.getDynamicObjectCollection(evalObjTypeKey);
            if (!evalObjColl.isEmpty() && (evalObjColl.size() - evalObjDelList.size()) != 0) {
                continue;
            }
            String message = ResManager.loadKDString("请录入被测评对象。",
                    "AdjustEvalRelationPlugin_2", "sihc-soeem-formplugin", new Object[0]);
            showMessage(message);
            return false;
        }
        return true;
    }

    /**
     * 验证是否能删除对象（被删对象不能包含有评价者跟踪的评价者范围评价者）
     */
    private boolean validateEvalObjProgress() {
        long evalTaskId = getEvalTaskId();
        DynamicObjectCollection evalContentColl = this.getEvalContentCollByCurView(this.getView());
        Map<Long, List<Long>> evalObjDelMap = this.getCacheHelper().getDeleteEvalObjIdByTask();
        // Tracking records of deleted objects are returned per content id; contents without
        // deletions are absent and skipped below.
        Map<Long, List<DynamicObject>> evalObjDelTrackObjMap = trackDomainService.queryEvalProgressByEvalTask(evalObjDelMap, evalContentColl, evalTaskId);

        List<DynamicObject> evalObjDelEvaluatorMap = trackDomainService.queryEvaluatorByEvalTask(evalTaskId);
        // Every evaluator record of the whole task, grouped by evaluator number; this is not
        // narrowed to the deleted objects.
        Map<String, List<DynamicObject>> evaluatorNumberList = evalObjDelEvaluatorMap.stream().collect(Collectors.groupingBy(obj -> obj.getString("evaluatornumber")));

        for (DynamicObject curEvalContentObj : evalContentColl) {
            long curEvalContentId = curEvalContentObj.getLong("id");
            List<DynamicObject> curContentEvalObjDelTrackList = evalObjDelTrackObjMap.get(curEvalContentId);
            if (CollectionUtils.isEmpty(curContentEvalObjDelTrackList)) {
                continue;
            }
            // Objects whose tracking shows completeevalnum above 0 have already been evaluated and
            // are the ones that block deletion.
            List<DynamicObject> curContentEvalObjComplete = curContentEvalObjDelTrackList.stream().filter(obj -> obj.getInt("completeevalnum") > 0).collect(Collectors.toList());
            String evalObjIdKey;
            // Person contents identify objects by objinfoperentryid and organization contents by
            // objinfoorgentryid; these ids are what the delete cache holds.
            if (isEvalObjPer(curEvalContentObj)) {
                evalObjIdKey = "objinfoperentryid";
            } else {
                evalObjIdKey = "objinfoorgentryid";
            }
            List<Long> restoreEvalObjIdList = curContentEvalObjComplete.stream().map(obj -> obj.getLong(evalObjIdKey)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(curContentEvalObjComplete)) {
                String tipMessage;
                boolean evalObjPer = isEvalObjPer(curEvalContentObj);
                if (evalObjPer) {
                    // Person names are resolved through NumberNameConvertUtils; organization names
                    // come straight from orgname.
                    Map<Long, String> evaluatorNumber = NumberNameConvertUtils.getNumberNameMapEvalObj(curContentEvalObjComplete.toArray(new DynamicObject[0]));
                    tipMessage = splitTipValue(evaluatorNumber.values());
                } else {
                    tipMessage = splitTipValue(curContentEvalObjComplete, "orgname");
                }
                // 被测评对象%s已被评价，不允许删除。
                String evalObjMessage = ResManager.loadKDString("被测评对象%s已被评价，不允许删除。",
                        "EvalTrackObjectSetPlugin_3", "sihc-soeem-formplugin", new Object[]{tipMessage});
                String contentName = curEvalContentObj.getString("contentname");
                // 多个已评价的被测评对象时，提示前加评价内容名称
                if (curContentEvalObjComplete.size() > 1) {
                    evalObjMessage = contentName + "：" + evalObjMessage;
                }
                showMessage(evalObjMessage);
                // The evaluated objects are taken back out of the delete cache, so they stay when
                // the user saves again.
                this.getCacheHelper().removeDeleteEvalObjIdIfExist(restoreEvalObjIdList, curEvalContentId);
                // 自定义的被测评人，将其从已删除缓存中移除
                if (isCustomEvalObj()){
                    DynamicObjectCollection evalObjColl = curEvalContentObj.getDynamicObjectCollection("objinfopersubentry");
                    List<DynamicObject> restoreEvalObjList = evalObjColl.stream().filter(obj -> restoreEvalObjIdList.contains(obj.getLong("id"))).collect(Collectors.toList());
                    updateCustomEvalObjCache(restoreEvalObjList, curEvalContentId);
                }
                // The view is redrawn to show the restored objects, and false cancels the save.
                this.getView().updateView();
                return false;
            } else if (MapUtils.isNotEmpty(evaluatorNumberList)) {
                // 被删除的对象下已有评价信息，不允许删除
                validateEvaluatorByEvalObj(evaluatorNumberList, curEvalContentObj, curContentEvalObjDelTrackList);
                this.getView().updateView();
                return false;
            }
        }
        return true;
    }

    private void updateCustomEvalObjCache(List<DynamicObject> restoreEvalObjList, long evalContentId) {
        // Each restored object is reduced to a unique key built by the helper from perdatasource
        // and pername, so it can be matched against the cached maps.
        Set<String> restoreEvalObjUniqueSet = restoreEvalObjList.stream().map(obj -> getCustomEvalObjHelper().getUniqueKeyByDynObj(obj, "perdatasource", "pername")).collect(Collectors.toSet());
        Map<Long, List<Map<String, Object>>> customEvalObjListCache = this.getCacheHelper().getCustomEvalObjListCache("del_eval_obj_info");
        List<Map<String, Object>> cacheDeleteEvalObjList = customEvalObjListCache.get(evalContentId);
        cacheDeleteEvalObjList.removeIf(evalObjListVar -> {
            String matchKey;
            // A cached entry matches either by depempId, when evalObjType is "1", or by name
            // followed by telephone. Example: name Li with telephone 123 matches the key Li123.
            if ("1".equals(String.valueOf(evalObjListVar.get("evalObjType")))) {
                matchKey = String.valueOf(evalObjListVar.get("depempId"));
            } else {
                matchKey = evalObjListVar.get("name") + String.valueOf(evalObjListVar.get("telephone"));
            }
            return restoreEvalObjUniqueSet.contains(matchKey);
        });

        // The changed map is stored again under the same key for the removal to take effect in the
        // cache.
        this.getCacheHelper().cacheCustomEvalObjList("del_eval_obj_info", customEvalObjListCache);
    }

    /**
     * 被删除的被测评对象下已有评价信息时，提示并重置缓存
     */
    private void validateEvaluatorByEvalObj(Map<String, List<DynamicObject>> evaluatorNumberList, DynamicObject curEvalContentObj,
                                            List<DynamicObject> curContentEvalObjDelTrackList) {
        // Evaluator numbers are sorted, each wrapped with the localized evaluator label in quotes,
        // and joined by 、. Example: numbers B2 and A1 produce the A1 part before the B2 part.
        String numberConcat = evaluatorNumberList.keySet().stream().sorted()
                                                 .map(evaluatorNumber -> "“" + ResManager.loadKDString("评价者", "EvalTrackObjectSetPlugin_10",
                                                         "sihc-soeem-formplugin", new Object[0]) +
                                                                                 evaluatorNumber + "”")
                                                 .collect(Collectors.joining("、"));
        List<String> tipMessage = Lists.newArrayListWithExpectedSize(curContentEvalObjDelTrackList.size());
        // One message per tracked deleted object, naming it by pername for person contents or
        // orgname otherwise, followed by the joined evaluator list.
        for (DynamicObject evalObjTrack : curContentEvalObjDelTrackList) {
            String evalObjName;
            if (isEvalObjPer(curEvalContentObj)) {
                evalObjName = evalObjTrack.getString("pername");
            } else {
                evalObjName = evalObjTrack.getString("orgname");
            }
            String evalTip = ResManager.loadKDString("%1$s：%2$s已有评价信息，不允许删除。",
                    "EvalTrackObjectSetPlugin_4", "sihc-soeem-formplugin", new Object[]{evalObjName, numberConcat});
            tipMessage.add(evalTip);
        }
        // 清理缓存
        this.getCacheHelper().resetCache();
        if (isCustomEvalObj()){
            this.getCacheHelper().initCustomEvalObjList("del_eval_obj_info");
        }
        showMessage(tipMessage);
    }

    /**
     * 验证评价者必填
     */
    private boolean validateEvaluatorMustInput() {
        // Only the first content is checked. With evalmainbody "20" the evaluator upper limit must
        // be non-zero; otherwise every cached main body needs a non-zero participant count, and an
        // empty map passes.
        DynamicObjectCollection evalContentColl = this.getEvalContentCollByCurView(this.getView());
        DynamicObject evalContent = evalContentColl.get(0);
        // 判断测评关系配置是否必录（无需配置时返回）
        String evalMainBody = evalContent.getString("evalmainbody");
        // 20 - 无主体
        if ("20".equals(evalMainBody)) {
            int evaluatorNumMax = evalContent.getInt("evaluatornummax");
            // 评价者人数上限是必录项
            if (evaluatorNumMax == 0) {
                showMessage(ResManager.loadKDString("请按要求填写“评价者人数上限”。",
                        "SetAnonEvaluatorPlugin_1", "sihc-soeem-formplugin", new Object[0]));
                return false;
            }
        } else {
            // 判断每个主体下参与人数信息是否必填
            Map<String, AnonMainBody> anonMainBodyMap = this.getCacheHelper().getAnonMainBodyMap();
            for (Map.Entry<String, AnonMainBody> mainBodyEntry : anonMainBodyMap.entrySet()) {
                AnonMainBody anonMainBody = mainBodyEntry.getValue();
                int participantNum = anonMainBody.getParticipantNum();
                if (participantNum == 0) {
                    showMessage(ResManager.loadKDString("请按要求填写参与人数。",
                            "SetAnonEvaluatorPlugin_14", "sihc-soeem-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验评价者和测评关系配置情况是否相等
     */
    private boolean validateEvaluatorNum() {
        // Compares the remaining evaluator count with what the content requires; both branches
        // read only the first content.
        DynamicObjectCollection evalContentColl = this.getEvalContentCollByCurView(this.getView());
        DynamicObject evalContent = evalContentColl.get(0);
        String evalMainBody = evalContent.getString("evalmainbody");
        // 获取评价者总数
        long totalEvaluatorNum = getTotalEvaluatorNum();
        // 20 - 无主体
        if ("20".equals(evalMainBody)) {
            // 评价者人数上限
            int evaluatorNumMax = evalContent.getInt("evaluatornummax");
            // 是否和总评价者数量相等
            if (evaluatorNumMax != (int) totalEvaluatorNum) {
                showMessage(ResManager.loadKDString("评价者总数与人数上限不一致，请调整评价者数据或人数上限。",
                        "SetAnonEvaluatorPlugin_6", "sihc-soeem-formplugin", new Object[0]));
                return false;
            } else {
                DynamicObjectCollection evalScopeEmp = evalContent.getDynamicObjectCollection("evaluatorscope");
                DynamicObjectCollection evalScopeOuter = evalContent.getDynamicObjectCollection("anonoutsidersubentry");
                // 评价者范围不为空时，其总数需与人数上限相等
                if (evalScopeEmp.size() != 0 || evalScopeOuter.size() != 0) {
                    int totalScopeSize = evalScopeEmp.size() + evalScopeOuter.size();
                    if (totalScopeSize != evaluatorNumMax) {
                        showMessage(ResManager.loadKDString("评价者范围总数与人数上限不一致，请调整评价者范围或人数上限。",
                                "SetAnonEvaluatorPlugin_7", "sihc-soeem-formplugin", new Object[0]));
                        return false;
                    }
                }
                return true;
            }
        } else {
            // 校验参与人数
            Map<String, AnonMainBody> anonMainBodyMap = this.getCacheHelper().getAnonMainBodyMap();
            // Participant counts of all cached main bodies are summed; a total above 500 fails.
            long totalParticipantNum = anonMainBodyMap.values().stream()
                                                      .map(AnonMainBody::getParticipantNum)
                                                      .collect(Collectors.summarizingInt(i -> i))
                                                      .getSum();
            // 不能超过500条
            if (totalParticipantNum > 500) {
                showMessage(ResManager.loadKDString("所有评价主体参与人数之和需要小于等于500。",
                        "SetAnonEvaluatorPlugin_8", "sihc-soeem-formplugin", new Object[0]));
                return false;
            }
            // 校验每个主体评价者数量
            List<String> deleteEvaluatorNumber = this.getCacheHelper().getDeleteEvaluatorNumber();
            // 分主体统计评价者人数
            Map<String, List<AnonEntryRow>> evaluatorMainBodyGroup = this.getCacheHelper().getAnonEvaluatorRowMap().values()
                                                                         .stream().filter(number -> !deleteEvaluatorNumber.contains(number.getEvaluatorNumber()))
                                                                         .collect(Collectors.groupingBy(AnonEntryRow::getEvalMainBody));
            List<String> message = Lists.newArrayList();
            // Every main body is checked before any message is shown, so all mismatched bodies are
            // reported together. Example: body A needing 3 with 2 evaluators and body B with none
            // both produce a message.
            for (Map.Entry<String, AnonMainBody> mainBodyEntry : anonMainBodyMap.entrySet()) {
                // 主体名称
                String mainBodyName = mainBodyEntry.getKey();
                List<AnonEntryRow> mainBodyEvaluatorList = evaluatorMainBodyGroup.get(mainBodyName);
                if (CollectionUtils.isEmpty(mainBodyEvaluatorList)) {
                    // %s：参与人数与各评价主体的评价者总数不一致，请调整参与人数或评价者。
                    message.add(ResManager.loadKDString("%s：参与人数与各评价主体的评价者总数不一致，请调整参与人数或评价者。",
                            "SetAnonEvaluatorPlugin_9", "sihc-soeem-formplugin", new Object[]{mainBodyName}));
                    continue;
                }
                // 参与人数
                int participantNum = mainBodyEntry.getValue().getParticipantNum();
                // 主体下评价者数量
                int curMainBodySize = mainBodyEvaluatorList.size();
                // 如果主体下评价者发生变化
                if (curMainBodySize != participantNum) {
                    // %s：参与人数与各评价主体的评价者总数不一致，请调整参与人数或评价者。
                    message.add(ResManager.loadKDString("%s：参与人数与各评价主体的评价者总数不一致，请调整参与人数或评价者。",
                            "SetAnonEvaluatorPlugin_9", "sihc-soeem-formplugin", new Object[]{mainBodyName}));
                }
            }
            // %s：参与人数与各评价主体的评价者总数不一致，请调整参与人数或评价者。
            if (CollectionUtils.isNotEmpty(message)) {
                showMessage(message);
                return false;
            }
            DynamicObjectCollection evalScopeEmp = evalContent.getDynamicObjectCollection("evaluatorscope");
            DynamicObjectCollection evalScopeOuter = evalContent.getDynamicObjectCollection("anonoutsidersubentry");
            // The scope total is compared with evaluators summed across all groups, including
            // groups whose name is not a cached main body.
            if (evalScopeEmp.size() != 0 || evalScopeOuter.size() != 0) {
                // 评价者和评价者范围总和不相等
                int totalScopeSize = evalScopeEmp.size() + evalScopeOuter.size();
                // 分主体统计评价者人数
                int totalMainBodySize = 0;
                for (Map.Entry<String, List<AnonEntryRow>> evaluatorEntry : evaluatorMainBodyGroup.entrySet()) {
                    List<AnonEntryRow> mainBodyEvaluatorList = evaluatorEntry.getValue();
                    int curMainBodySize = mainBodyEvaluatorList.size();
                    totalMainBodySize += curMainBodySize;
                }
                if (totalScopeSize != totalMainBodySize) {
                    // 评价者范围总数与各评价主体参与人数总数不一致，请调整评价者范围或各评价主体参与人数
                    showMessage(ResManager.loadKDString("评价者范围总数与各评价主体参与人数总数不一致，请调整评价者范围或各评价主体参与人数。",
                            "SetAnonEvaluatorPlugin_10", "sihc-soeem-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 验证评进行评价的评价者
     */
    private boolean validateEvaluatorProgress() {
        // Deleted evaluator numbers are looked up in this task; pairs of number and content id
        // with completeevalnum above 0 mark evaluators that have already evaluated.
        long evalTaskId = getEvalTaskId();
        // 当前删除的评价者流水号
        List<String> deleteEvaluatorNumber = this.getCacheHelper().getDeleteEvaluatorNumber();
        // 满足在当前任务下评价者流水号，如果满足则表示已经开始评价
        List<DynamicObject> evaluatorList = trackDomainService.queryEvaluatorByNumber(evalTaskId, deleteEvaluatorNumber);
        // 删除的评价者流水号（已经进行评价）
        Set<Pair<String, Long>> completeEvaluator = evaluatorList.stream()
                .filter(obj -> obj.getInt("completeevalnum") > 0)
                .map(obj -> Pair.of(obj.getString("evaluatornumber"), obj.getLong("taskcontentid")))
                .collect(Collectors.toSet());

        DynamicObjectCollection evalContentColl = this.getEvalContentCollByCurView(this.getView());
        // The content id to name map supplies the prefix used when the task has more than one
        // content.
        Map<Long, String> evalContentNameMap = evalContentColl.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("contentname")));

        // 评价内容：无法删除，因为该评价者已进行评价。
        List<String> message = Lists.newArrayList();
        // Already-evaluated numbers are removed from the delete list, one occurrence per pair, and
        // the reduced list is cached again so those evaluators are kept on the next save.
        if (CollectionUtils.isNotEmpty(completeEvaluator)) {
            for (Pair<String, Long> evaluatorNumberPair : completeEvaluator) {
                deleteEvaluatorNumber.remove(evaluatorNumberPair.getKey());
                // 单个评价内容 - 该评价者已进行评价，不能删除。
                if (evalContentColl.size() == 1) {
                    // With a single content the message names only the evaluator number; otherwise
                    // the content name from the map above is prepended.
                    message.add(ResManager.loadKDString("“评价者%s”已经进行了评价，不能删除。",
                            "SetAnonEvaluatorPlugin_12", "sihc-soeem-formplugin", new Object[]{evaluatorNumberPair.getKey()}));
                } else {
                    // 多个评价内容 - 评价内容名称：该评价者已进行评价，不能删除。
                    message.add(ResManager.loadKDString("%1$s：评价者“%2$s”已经进行了评价，不能删除。",
                            "SetAnonEvaluatorPlugin_15", "sihc-soeem-formplugin",
                            new Object[]{evalContentNameMap.get(evaluatorNumberPair.getValue()), evaluatorNumberPair.getKey()}));
                }
            }
            // 重新缓存剩余可以删除的部分评价者
            this.getCacheHelper().cacheDeleteEvaluatorNumber(deleteEvaluatorNumber);
            // Messages are shown and the view redrawn to reflect the restored evaluators, and
            // false cancels the save.
            showMessage(message);
            this.getView().updateView();
            return false;
        }
        return true;
    }

    /**
     * 获取评价者总数
     */
    private long getTotalEvaluatorNum() {
        // 获取要在后续删除的参与人流水号
        List<String> deleteEvaluatorNumber = this.getCacheHelper().getDeleteEvaluatorNumber();
        // A set gives constant-time lookups for the deleted numbers. Example: six cached numbers
        // with two deleted return 4.
        Set<String> deleteEvaluatorNumberSet = Sets.newHashSet(deleteEvaluatorNumber);
        // 所有评价者流水号
        Map<String, AnonEntryRow> anonEvaluatorRowMap = this.getCacheHelper().getAnonEvaluatorRowMap();
        return anonEvaluatorRowMap.keySet().stream().filter(number -> !deleteEvaluatorNumberSet.contains(number)).count();
    }

    /**
     * 消息提示
     *
     * @param message
     */
    public void showMessage(String message) {
        // A single message is wrapped in a one-item list, so it ends up as a tip notification
        // below.
        showMessage(Collections.singletonList(message));
    }

    /**
     * 消息提示
     *
     * @param messageList
     */
    public void showMessage(List<String> messageList) {

        // Every message shown is also logged as a failed adjust-save with status "0", joined by
        // ";". Unlike recordSuccessLog, the app id is passed as is, without a fallback.
        String descMessage = String.join(";", messageList);
        String appId = this.getView().getFormShowParameter().getAppId();
        String opName = ResManager.loadKDString("确定", "AnonAdjustMainPopEdit_1",
                "sihc-soeem-formplugin", new Object[]{});
        MultiLangEnumBridge desc = new MultiLangEnumBridge(descMessage, "AnonAdjustMainPopEdit_0",
                "sihc-soeem-formplugin");
        AppLogUtils.recordNew(appId, "soeem_adjustevalrelation", "anonadjustsave",
                opName, "0", null, desc, descMessage);

        // One message is shown as a tip notification; several are shown together in a message box,
        // one per line.
        ShowMessageUtil.showMessage(messageList, this.getView());
    }

    /**
     * 拼接分隔值
     *
     * @param dyObjList
     * @param fieldKey
     * @return
     */
    private String splitTipValue(List<DynamicObject> dyObjList, String fieldKey) {
        // Each value is wrapped in quotes and joined by 、. Example: names A and B give “A”、“B”; an
        // empty list gives an empty string.
        return dyObjList.stream()
                .map(evalObj -> "“" + evalObj.getString(fieldKey) + "”")
                .collect(Collectors.joining("、"));
    }

    /**
     * 拼接分隔值
     *
     * @param nameList
     * @return
     */
    private String splitTipValue(Collection<String> nameList) {
        // Same format as the overload above, applied to plain strings such as the resolved person
        // names.
        return nameList.stream()
                       .map(evalObj -> "“" + evalObj + "”")
                       .collect(Collectors.joining("、"));
    }

    public DynamicObject getFirstEvalContent() {
        // Reads the first content row of the bound task; callers assume at least one content
        // exists.
        return getEvalTask().getDynamicObjectCollection("contententryentity").get(0);
    }

    public long getEvalTaskId() {
        // The task id is read from the bound data entity, unlike getEvalTaskId(IFormView) used
        // elsewhere, which takes the view.
        return getEvalTask().getLong("id");
    }

    public DynamicObject getEvalTask() {
        // All the getters above read the same bound data entity, so they reflect unsaved changes
        // in this form's model.
        return this.getModel().getDataEntity(true);
    }
}
