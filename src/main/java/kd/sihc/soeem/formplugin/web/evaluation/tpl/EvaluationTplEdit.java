/*
 * Drives the two-step wizard used to edit an evaluation template. Step 1 holds the base settings
 * and step 2 the evaluation areas. The current step is kept as the string "1" or "2" in the page
 * cache under wizardTabIndex, and last, next, tab selection and the toolbar methods all read or
 * write that key. Area rows live in areaentryentity and are mirrored into the card entry
 * entryentity for display. Clicking a card or a design step tab opens a child form inside a
 * container and passes the area code. Changing the indicator evaluation type or needtotal rebuilds
 * the areas and seeds preset total-area indicators and options, sometimes after a confirm. Before
 * save or submit the cards are copied back into the areas and the data is validated, and confirm
 * answers come back through confirmCallBack using callback ids and page-cache values stored
 * earlier.
 */
package kd.sihc.soeem.formplugin.web.evaluation.tpl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.checkservice.IndicatorCheckHelper;
import kd.hrmp.bes.business.domain.evalindicator.EvalSetGroupHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.hrmp.bes.business.domain.evaltpl.EvalTplDomainServiceImpl;
import kd.hrmp.bes.business.domain.setindicator.EvalSubOptsSeqService;
import kd.hrmp.bes.business.domain.setindicator.SetIndicatorGroupSeqServiceImpl;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.common.fun.KdBiFunction;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplDesignStepEnum;
import kd.sihc.soeem.common.dto.IndexOldIdNewIdName;

/**
 * 评价模板编辑表单插件
 */
public class EvaluationTplEdit extends HRDataBaseEdit implements TabSelectListener, EvaluationTplConstants, RowClickEventListener,
        BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(EvaluationTplEdit.class);
    /**
     * Service objects are static, so one instance of each is shared by every instance of this
     * plugin. They load the source template when a copy is opened, create a task for the preview,
     * and renumber option and group seqs before saving.
     */
    private static final EvalTplDomainServiceImpl TPLDOMAINSERVICE = new EvalTplDomainServiceImpl();
    private static final IEvalTaskDomainService TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    private static final EvalSubOptsSeqService EVAL_SUBOPTSSEQSERVICE = new EvalSubOptsSeqService();
    private static final SetIndicatorGroupSeqServiceImpl EVAL_INDICATORGROUPSEQSERVICE = new SetIndicatorGroupSeqServiceImpl();

    /**
     * Keys of the evaluation type and of the score fields, used with both the model and the view;
     * the score fields are shown and made mandatory only for the scoring types 20, 30 and 40.
     */
    private static final String INDICATOREVALTYPE = "indicatorevaltype";
    private static final String SCORE = "score";
    private static final String SCOREACCURACY = "scoreaccuracy";
    private static final String CARRYTYPE = "carrytype";

    /**
     * Base callback id for the confirm shown when the score check allows saving anyway.
     * saveValidate may append "is_preview_save" or "submit", which is why confirmCallBack first
     * tests it with contains and then with exact matches.
     */
    private static final String SCOREINDICATORSETSAVECHECKCONFRIM = "scoreindicatorsetsavecheckconfrim";
    /**
     * Page-cache keys for the check's callback function and its parameter map; both are stored
     * Base64-serialized until the user answers the confirm.
     */
    private static final String CALLBACKFUN = "callbackfun";
    private static final String CALLBACKFUNPARAM = "callbackfunparam";

    //tab标签与动态表单标识映射
    private static final Map<String, String> TAB2FORM;


    static {
        // Maps each design step code to the child form opened inside the tab whose key equals that
        // code. tabSelected opens a form only for keys found here, and the map is wrapped
        // unmodifiable so no instance can change it.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(EvaluationTplDesignStepEnum.values().length);
        map.put(EvaluationTplDesignStepEnum.ADD.getCode(), "soeem_addindicatorlist");
        map.put(EvaluationTplDesignStepEnum.QUICK_SET.getCode(), "soeem_setindicator");
        map.put(EvaluationTplDesignStepEnum.SET_GROUP.getCode(), "soeem_setgroup");
        TAB2FORM = Collections.unmodifiableMap(map);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only ADDNEW keeps its status; every other status, EDIT included, is forced to VIEW
        // before the form opens, so editing starts from the modify button.
        super.preOpenForm(e);
        BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
        if (showParameter.getStatus() != OperationStatus.ADDNEW) {
            showParameter.setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks the main wizard tabs (tabap) and the design step tabs (steptabap) to tabSelected,
        // the toolbar keys to click handling, the area cards to entryRowClick and the print
        // template field to beforeF7Select. The casts assume these controls exist with these
        // types.
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        Tab stepTabAp = this.getView().getControl("steptabap");
        stepTabAp.addTabSelectListener(this);
        addClickListeners("bar_last", "bar_next", "bar_modify", "bar_save", "bar_cancel", "exit");

        CardEntry areaEntry = (CardEntry) this.getControl("entryentity");
        areaEntry.addRowClickListener(this);

        // 为打印模板字段添加F7过滤事件
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("printtpl");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Reacts only to the area card entry; the area code is read from the model's current row
        // of entryentity, not from the event.
        EntryGrid source = (EntryGrid) evt.getSource();
        String key = source.getKey();
        if (key.equals("entryentity")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String areaCode = (String) this.getModel().getValue("guidecode", rowIndex);
            String targetKey = "";
            String formId = "";
            // The total evaluation area gets its own flex panel with the add-indicator list, and
            // the step tabs are hidden; every other area shows the step tabs instead.
            if (HRStringUtils.equals(areaCode, EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
                this.getView().setVisible(true, "totalevalflexpanelap");
                this.getView().setVisible(false, "steptabap");
                targetKey = "totalevalflexpanelap";
                formId = "soeem_addindicatorlist";
                FormShowParameter pageFormShowParameter = new FormShowParameter();
                pageFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                pageFormShowParameter.getOpenStyle().setTargetKey(targetKey);
                pageFormShowParameter.setFormId(formId);
                // The child form receives the area code and this form's status, so a template in
                // VIEW opens its indicator list read-only as well.
                pageFormShowParameter.setCustomParam("areacode", areaCode);
                pageFormShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
                this.getView().showForm(pageFormShowParameter);
            } else {
                this.getView().setVisible(true, "steptabap");
                this.getView().setVisible(false, "totalevalflexpanelap");
                Tab tab = this.getView().getControl("steptabap");
                // When the add-indicator tab is already current it is selected again, otherwise it
                // is activated, so that step is the one shown for the newly clicked area.
                String currentTab = tab.getCurrentTab();
                if (HRStringUtils.equals(currentTab, "addindtabpageap")) {
                    tab.selectTab("addindtabpageap");
                } else {
                    tab.activeTab("addindtabpageap");
                }
            }
        }
    }

    /**
     * 根据指标评价方式生成评价区域
     */
    private void genAreaByEvalType() {
        // 指标评价方式
        Object value = this.getModel().getValue(INDICATOREVALTYPE);
        // With no evaluation type chosen yet, no areas and no preset indicators are created.
        if (Objects.isNull(value)) {
            return;
        }
        String type = (String) value;

        // 区域行
        TableValueSetter tableValueSetter = new TableValueSetter();
        // seq counts only the rows actually added, starting at 0.
        int seq = 0;

        // Types other than "10" get a score area first; OPEN_DESIGN is always added; TOTAL_EVAL
        // only when needtotal is "1". Example: type "20" with needtotal "1" gives SCORE 0,
        // OPEN_DESIGN 1, TOTAL_EVAL 2, while type "10" with needtotal "0" gives OPEN_DESIGN 0
        // alone. TableValueSetter keeps one value list per field, so the n-th addField of each
        // field makes row n.
        if (!HRStringUtils.equals(type, "10")) {
            // The id is reused from an existing area with the same code, so indicators already
            // pointing at that area keep their link after the rebuild.
            tableValueSetter.addField("id", this.getAreaEntryRowId(EvaluationTplAreaEnum.SCORE));
            tableValueSetter.addField("areaname", EvaluationTplAreaEnum.SCORE.getName());
            tableValueSetter.addField("acode", EvaluationTplAreaEnum.SCORE.getCode());
            tableValueSetter.addField("seq", seq++);
        }
        tableValueSetter.addField("id", this.getAreaEntryRowId(EvaluationTplAreaEnum.OPEN_DESIGN));
        tableValueSetter.addField("areaname", EvaluationTplAreaEnum.OPEN_DESIGN.getName());
        tableValueSetter.addField("acode", EvaluationTplAreaEnum.OPEN_DESIGN.getCode());
        tableValueSetter.addField("seq", seq++);
        if (needTotal()) {
            tableValueSetter.addField("id", this.getAreaEntryRowId(EvaluationTplAreaEnum.TOTAL_EVAL));
            tableValueSetter.addField("areaname", EvaluationTplAreaEnum.TOTAL_EVAL.getName());
            tableValueSetter.addField("acode", EvaluationTplAreaEnum.TOTAL_EVAL.getCode());
            tableValueSetter.addField("seq", seq);
        }


        // Old rows are deleted only after every id was looked up, because getAreaEntryRowId reads
        // the rows that are about to be replaced.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("areaentryentity");
        model.batchCreateNewEntryRow("areaentryentity", tableValueSetter);

        // Cards are redrawn from the new areas before the presets are inserted.
        this.renderAreaCardEntry();

        // OPEN_DESIGN is always added above, so the areas are never empty here and
        // insertPresetData always replaces every indicator with the total-area presets.
        long indicatorevaltype = this.getModel().getDataEntity(true).getLong("indicatorevaltype");
        insertPresetData(indicatorevaltype);


    }

    private boolean needTotal() {
        // True only for the exact string "1"; null or any other value means no total area.
        String needTotal = (String) this.getModel().getValue("needtotal");
        return HRStringUtils.equals(needTotal, "1");
    }

    private Object getAreaEntryRowId(EvaluationTplAreaEnum evaluationTplAreaEnum) {
        // Returns the id of the first area row with the enum's code, or a freshly generated id
        // when none exists, so repeated rebuilds keep stable area ids.
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentryentity");
        return areaEntry.stream().filter(area -> HRStringUtils.equals(evaluationTplAreaEnum.getCode(), area.getString("acode")))
                .findFirst().map(area -> area.get("id"))
                .orElseGet(ID::genLongId);
    }

    public void afterCopyData(EventObject e) {
        BaseModel source = (BaseModel) e.getSource();
        // A copied template never starts as the default one: the copy's default flag is set to
        // "0".
        source.getDataEntity().set("default", "0");

    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, restores the wizard step, builds or redraws the areas, sets the toolbar,
        // remaps ids for a copy, registers the slide preview and decides whether needtotal can be
        // edited.
        super.afterBindData(e);
        // The step survives refreshes in the page cache; a fresh page starts at step 1 and stores
        // it, so next and last always find a number to parse.
        String curTab = this.getPageCache().get("wizardTabIndex");
        if (HRStringUtils.isEmpty(curTab)) {
            curTab = "1";
            this.getPageCache().put("wizardTabIndex", curTab);
        }
        this.activeTab(Integer.parseInt(curTab));
        // A template without areas, such as a new one, has them generated from the evaluation
        // type, which also seeds the presets; one that has areas is only redrawn.
        if (CollectionUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("areaentryentity"))) {
            genAreaByEvalType();
        } else {
            this.renderAreaCardEntry();
        }

        buttonShow();

        // vectorap and vectorap1 are shown in every status except VIEW.
        this.getView().setVisible(this.getView().getFormShowParameter().getStatus() != OperationStatus.VIEW, "vectorap",
                "vectorap1");


        //复制到新增状态后，需要更新模板中指标和评价项的id到配置的指标和指标项
        if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("iscopy"))
                && "ADDNEW".equals(this.getView().getFormShowParameter().getStatus().toString())
                && !HRStringUtils.equals(curTab, "2")) {
            // 获取被复制的模板单据
            BaseShowParameter base = (BaseShowParameter) this.getView().getFormShowParameter();
            // A copy arrives in ADDNEW with iscopy set and the source's pk id; the source template
            // is loaded so its group names and indicator ids can be matched. When the cached step
            // is "2" this remap is skipped.
            Long pkId = (Long) base.getPkId();
            DynamicObject oldTplDy = TPLDOMAINSERVICE.queryDynamicObjById(pkId);
            //配置的指标区域id更新到指标表
            HashMap<String, Long> areaAndIdMap = new HashMap<>(3);
            // Order matters: areas get new ids first and fill areaAndIdMap, then groups get new
            // ids and are matched by name and area code, which also reapplies the area map, and
            // last the options are pointed at the new indicator ids.
            updateAreaIdToIndicator(areaAndIdMap);
            //配置的指标区域组id更新到指标表
            updateGroupIdToIndicator(oldTplDy, areaAndIdMap);
            //指标项id更新到评价项表
            updateIndicatorIdToIndicatorOptions(oldTplDy);

        }

        // Registers the preview form as a slide bill docked on the right with zero offset;
        // showSlidePreviewForm later only triggers it.
        setSlidePreviewForm(this.getView());

        String indicatorEvalType = getModelValStr(INDICATOREVALTYPE);

        // needtotal is editable only while the type is empty or "10"; for any other type
        // propertyChanged forces it to "1" and locks it.
        this.getView().setEnable(HRStringUtils.isEmpty(indicatorEvalType) || HRStringUtils.equals(indicatorEvalType, "10"), "needtotal");
    }

    // 总评现成指标设置
    private void totalPresetIndicator() {
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentryentity");
        DynamicObjectCollection indicatorEntry = this.getModel().getEntryEntity("indicatorentryentity");
        DynamicObjectCollection optionEntry = this.getModel().getEntryEntity("optentryentity");
        // Ids of all indicators whose areacode is "2" are collected, then those indicators and
        // every option linked to them are removed, so the presets are not added twice.
        List<Long> indicatorIdList = this.getModel().getEntryEntity("indicatorentryentity").stream().filter(indicatorRow -> HRStringUtils.equals(indicatorRow.getString("areacode"), "2"))
                .map(indicatorRow -> indicatorRow.getLong("id")).collect(Collectors.toList());
        indicatorEntry.removeIf(indicatorRow -> indicatorIdList.contains(indicatorRow.getLong("id")));
        optionEntry.removeIf(optRow -> indicatorIdList.contains(optRow.getLong("indicator")));
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        TableValueSetter tableValueSetter = new TableValueSetter();
        // 获取总评区的id
        Optional<DynamicObject> totalAreaOp = areaEntry.stream().filter(areaRow -> HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), areaRow.getString("acode")))
                .findFirst();
        // 不存在总评区域直接return
        if (!totalAreaOp.isPresent()) {
            return;
        }
        // Every preset row below points at this area id.
        long areaId = totalAreaOp.get().getLong("id");

        IDataEntityType indicatorEntityType = indicatorEntry.getDynamicObjectType();
        IDataEntityType optionEntityType = optionEntry.getDynamicObjectType();

        String indicatorEvalType = (String) this.getModelVal(INDICATOREVALTYPE);

        // Types other than "10" get a calculated total score indicator of type "C", marked
        // temporary with classify 2; type "10" instead gets the overall evaluation indicator of
        // type "A" with its four options.
        if (!HRStringUtils.equals("10", indicatorEvalType)) {
            tableValueSetter.addField("area", areaId);
            tableValueSetter.addField("areacode", 2);
            tableValueSetter.addField("indicatortype", "C");
            tableValueSetter.addField("indicatorname", ResManager.loadKDString("总分", "EvaluationTplEdit_3",
                    "sihc-soeem-formplugin",
                    new Object[0]));
            Long numId = ORM.create().genLongId(indicatorEntityType);
            tableValueSetter.addField("id", numId);
            tableValueSetter.addField("indicatordescription", ResManager.loadKDString("自动生成", "EvaluationTplEdit_5",
                    "sihc-soeem-formplugin",
                    new Object[0]));
            tableValueSetter.addField("istemporary", "1");
            tableValueSetter.addField("indicatorclassify", 2);
        } else {
            // 优秀，称职，基本称职，不称职
            setOverallEvalIndicator(indicatorEntityType, optionEntityType, areaId, tableValueSetter, model);
        }

        // 总体评价建议
        Long shortId = ORM.create().genLongId(indicatorEntityType);
        // Every type also gets the overall suggestion indicator of type "D" with an empty
        // description. It becomes row 1 of the setter after the row 0 preset above, and both rows
        // are created with one batch call.
        tableValueSetter.addField("area", areaId);
        tableValueSetter.addField("areacode", 2);
        tableValueSetter.addField("indicatortype", "D");
        tableValueSetter.addField("indicatorname", ResManager.loadKDString("总体评价建议", "EvaluationTplEdit_4",
                "sihc-soeem-formplugin",
                new Object[0]));
        tableValueSetter.addField("id", shortId);
        tableValueSetter.addField("indicatordescription", "");
        tableValueSetter.addField("istemporary", "1");
        tableValueSetter.addField("indicatorclassify", 2);

        model.batchCreateNewEntryRow("indicatorentryentity", tableValueSetter);
    }

    /**
     * 根据指标评价方式插入设置预设数据
     */
    private void insertPresetData(long indicatorevaltype) {
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentryentity");
        DynamicObjectCollection indicatorEntry = this.getModel().getEntryEntity("indicatorentryentity");
        DynamicObjectCollection optionEntry = this.getModel().getEntryEntity("optentryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // Acts only when areas exist. It then deletes all indicators, not just total-area ones,
        // and leaves optentryentity as it is.
        if (CollectionUtils.isNotEmpty(areaEntry)) {
            model.deleteEntryData("indicatorentryentity");
            TableValueSetter tableValueSetter = new TableValueSetter();
            // 获取总评区的id
            Long areaId = 0L;
            for (DynamicObject areaDynamicObject : areaEntry) {
                String acode = areaDynamicObject.getString("acode");
                if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), acode)) {
                    areaId = areaDynamicObject.getLong("id");
                }

            }

            IDataEntityType indicatorEntityType = indicatorEntry.getDynamicObjectType();
            IDataEntityType optionEntityType = optionEntry.getDynamicObjectType();

            // Long.parseLong("10") is simply 10; these two ifs make the same split as the if/else
            // in totalPresetIndicator.
            if (indicatorevaltype != Long.parseLong("10")) {
                tableValueSetter.addField("area", areaId);
                tableValueSetter.addField("areacode", 2);
                tableValueSetter.addField("indicatortype", "C");
                tableValueSetter.addField("indicatorname", ResManager.loadKDString("总分", "EvaluationTplEdit_3",
                        "sihc-soeem-formplugin",
                        new Object[0]));
                Long numId = ORM.create().genLongId(indicatorEntityType);
                tableValueSetter.addField("id", numId);
                tableValueSetter.addField("indicatordescription", ResManager.loadKDString("自动生成", "EvaluationTplEdit_5",
                        "sihc-soeem-formplugin",
                        new Object[0]));
                tableValueSetter.addField("istemporary", "1");
                tableValueSetter.addField("indicatorclassify", 2);
            }

            if (indicatorevaltype == Long.parseLong("10")) {
                // 优秀，称职，基本称职，不称职
                setOverallEvalIndicator(indicatorEntityType, optionEntityType, areaId, tableValueSetter, model);
            }

            // 总体评价建议
            Long shortId = ORM.create().genLongId(indicatorEntityType);
            tableValueSetter.addField("area", areaId);
            tableValueSetter.addField("areacode", 2);
            tableValueSetter.addField("indicatortype", "D");
            tableValueSetter.addField("indicatorname", ResManager.loadKDString("总体评价建议", "EvaluationTplEdit_4",
                    "sihc-soeem-formplugin",
                    new Object[0]));
            tableValueSetter.addField("id", shortId);
            tableValueSetter.addField("indicatordescription", "");
            tableValueSetter.addField("istemporary", "1");
            tableValueSetter.addField("indicatorclassify", 2);

            model.batchCreateNewEntryRow("indicatorentryentity", tableValueSetter);
        }
    }

    /**
     * 设置总体评价指标
     */
    private void setOverallEvalIndicator(IDataEntityType indicatorEntityType, IDataEntityType optionEntityType, Long areaId, TableValueSetter tableValueSetter, AbstractFormDataModel model) {
        // The id is generated here rather than left to the model because the four option rows must
        // carry it in their indicator field. Only this row sets isrequired, pclayout and
        // moblayout; it is always the first row added to the setter, so those single values land
        // on it.
        Long radioId = ORM.create().genLongId(indicatorEntityType);
        tableValueSetter.addField("area", areaId);
        tableValueSetter.addField("areacode", 2);
        tableValueSetter.addField("indicatortype", "A");
        tableValueSetter.addField("indicatorname", ResManager.loadKDString("总体评价", "EvaluationTplEdit_10",
                "sihc-soeem-formplugin",
                new Object[0]));
        tableValueSetter.addField("id", radioId);
        tableValueSetter.addField("indicatordescription", "");
        tableValueSetter.addField("istemporary", "1");
        tableValueSetter.addField("isrequired", "1");
        tableValueSetter.addField("pclayout", "10");
        tableValueSetter.addField("moblayout", "20");
        tableValueSetter.addField("indicatorclassify", 2);
        // 生成总评评价项
        setOverallEvalOption(optionEntityType, radioId, model);
    }

    /**
     * 设置总体评价指标的评价项 优秀，称职，基本称职，不称职
     */
    private void setOverallEvalOption(IDataEntityType optionEntityType, Long radioId, AbstractFormDataModel model) {
        // Builds four option rows in display order, each linked to radioId with option type "A"
        // and the same groupoptentryentityid value, and creates them in one batch. This method
        // only adds options; callers decide whether old options are removed first.
        TableValueSetter optionTableValueSetter = new TableValueSetter();
        optionTableValueSetter.addField("optname", ResManager.loadKDString("优秀", "EvaluationTplEdit_11",
                "sihc-soeem-formplugin",
                new Object[0]));
        optionTableValueSetter.addField("indicator", radioId);
        optionTableValueSetter.addField("optindicatortype", "A");
        optionTableValueSetter.addField("groupoptentryentityid", 1949262834923848704L);
        optionTableValueSetter.addField("optname", ResManager.loadKDString("称职", "EvaluationTplEdit_12",
                "sihc-soeem-formplugin",
                new Object[0]));
        optionTableValueSetter.addField("indicator", radioId);
        optionTableValueSetter.addField("optindicatortype", "A");
        optionTableValueSetter.addField("groupoptentryentityid", 1949262834923848704L);
        optionTableValueSetter.addField("optname", ResManager.loadKDString("基本称职", "EvaluationTplEdit_13",
                "sihc-soeem-formplugin",
                new Object[0]));
        optionTableValueSetter.addField("indicator", radioId);
        optionTableValueSetter.addField("optindicatortype", "A");
        optionTableValueSetter.addField("groupoptentryentityid", 1949262834923848704L);
        optionTableValueSetter.addField("optname", ResManager.loadKDString("不称职", "EvaluationTplEdit_14",
                "sihc-soeem-formplugin",
                new Object[0]));
        optionTableValueSetter.addField("indicator", radioId);
        optionTableValueSetter.addField("optindicatortype", "A");
        optionTableValueSetter.addField("groupoptentryentityid", 1949262834923848704L);
        model.batchCreateNewEntryRow("optentryentity", optionTableValueSetter);
    }

    /**
     * 渲染区域
     */
    private void renderAreaCardEntry() {
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentryentity");
        // Nothing is redrawn when there are no areas, so the cards keep whatever they showed.
        if (CollectionUtils.isNotEmpty(areaEntry)) {
            TableValueSetter tableValueSetter = new TableValueSetter();
            // 评价设计时将总评区域插入现成指标
            if (needTotal() &&
                    areaEntry.stream().noneMatch(areaRow1 -> HRStringUtils.equals(areaRow1.getString("acode"), EvaluationTplAreaEnum.TOTAL_EVAL.getCode()))) {
                // When needtotal is on but no total area row exists, one is appended with seq
                // equal to the new size: two existing rows give seq 3. The total-area presets are
                // then rebuilt for it.
                DynamicObject areaRow = areaEntry.addNew();
                areaRow.set("id", getAreaEntryRowId(EvaluationTplAreaEnum.TOTAL_EVAL));
                areaRow.set("acode", EvaluationTplAreaEnum.TOTAL_EVAL.getCode());
                areaRow.set("areaname", EvaluationTplAreaEnum.TOTAL_EVAL.getName());
                areaRow.set("seq", areaEntry.size());
                totalPresetIndicator();
            }

            // Cards are numbered from 0 and skip the total area while needtotal is off, so that
            // area row stays in the model but is hidden from the cards.
            int seq = 0;
            for (DynamicObject area : areaEntry) {
                if (!needTotal() && HRStringUtils.equals(area.getString("acode"), EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
                    continue;
                }

                long areaId = area.getLong("id");
                // A row with id 0 gets a fresh id for its card only; the area row keeps 0 until
                // beforeDoOperation copies the card ids back into the areas.
                if (areaId == 0) {
                    areaId = ID.genLongId();
                }
                tableValueSetter.addField("id", areaId);
                tableValueSetter.addField("cardguide", area.getString("areaname"));
                tableValueSetter.addField("guidecode", area.getString("acode"));
                tableValueSetter.addField("seq", seq++);
            }

            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Cards are fully replaced and the view refreshed, then the first card is selected
            // after each redraw.
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", tableValueSetter);
            this.getView().updateView("entryentity");

            CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");

            cardEntry.selectCard(0);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides the path: save and submit rebuild, validate and normalize the
        // data; any other key passes through untouched.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // 如果是保存、提交操作
        if (operate.getOperateKey().equals("save") || operate.getOperateKey().equals("submit")) {
            // 前端区域集合
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // 模型区域集合
            DynamicObjectCollection areaEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("areaentryentity");
            // The cards are what gets saved: areaentryentity is cleared and rebuilt from them. A
            // total area hidden from the cards because needtotal is off is therefore dropped on
            // save.
            areaEntity.clear();
            // 将前端区域复制到模型中
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject area = areaEntity.addNew();
                area.set("id", dynamicObject.get("id"));
                // cardguide holds plain text, so the area name is wrapped back into a
                // LocaleString.
                area.set("areaname", new LocaleString(dynamicObject.getString("cardguide")));
                area.set("acode", dynamicObject.getString("guidecode"));
                area.set("seq", dynamicObject.get("seq"));
            }
            //将指标上的区域，赋上新增的区域的id
            DynamicObjectCollection indicatorEntry = this.getModel().getEntryEntity("indicatorentryentity");
            // Indicators are linked to areas by areacode; each indicator's area id is reset to the
            // id of the rebuilt area with the same code, which picks up ids generated for cards.
            // An indicator whose code has no area keeps its old area id.
            if (CollectionUtils.isNotEmpty(indicatorEntry)) {
                for (DynamicObject indicatorRow : indicatorEntry) {
                    areaEntity.stream().filter(areaRow -> HRStringUtils.equals(areaRow.getString("acode"), indicatorRow.getString("areacode")))
                            .findFirst().ifPresent(areaRow -> indicatorRow.set("area", areaRow.get("id")));
                }
            }

            // 设置指标分组临时字段
            EvalSetGroupHelper.refreshField(this.getView());

            // 设置评价项seq
            EVAL_SUBOPTSSEQSERVICE.refreshEvalTempOptsSeq(this.getView());

            // 设置评估项分组seq
            EVAL_INDICATORGROUPSEQSERVICE.setEvalTempIndicatorGroupSeq(this.getView());

        }

        // Validation runs after the areas and seqs are rebuilt, so it checks the data as it will
        // be saved.
        if (operate.getOperateKey().equals("save") || operate.getOperateKey().equals("submit")) {
            /**
             * 指标设置保存校验
             */
            saveValidate(args);
        }

        //重新赋值指标区域编码和评价项关联指标
        if (operate.getOperateKey().equals("save") || operate.getOperateKey().equals("submit")) {

            // Each areacode is set to null and back to its own value, so the model records a
            // change on every row although the value ends the same. This block runs whether or not
            // the validation cancelled the operation.
            DynamicObjectCollection indicatorEntryEntity = this.getModel().getEntryEntity("indicatorentryentity");
            for (int i = 0; i < indicatorEntryEntity.size(); i++) {
                String code = (String) this.getView().getModel().getValue("areacode", i);
                this.getView().getModel().setValue("areacode", null, i);
                this.getView().getModel().setValue("areacode", code, i);
            }

            DynamicObjectCollection optEntryEntity = this.getModel().getEntryEntity("optentryentity");
            for (int i = 0; i < optEntryEntity.size(); i++) {
                // Same null-then-restore pass for each option's linked indicator.
                Long indicator = (Long) this.getView().getModel().getValue("indicator", i);
                this.getView().getModel().setValue("indicator", null, i);
                this.getView().getModel().setValue("indicator", indicator, i);
            }

            Object indicatorevaltypeObj = this.getModel().getValue("indicatorevaltype");
            /* 保存、提交时，如果指标评价方式选为评价项评价，
             则计分方法、分值、进位方式置为空，分值精度置为0
             */
            String indicatorevaltype = String.valueOf(indicatorevaltypeObj);
            if (HRStringUtils.equals(indicatorevaltype, "10")) {
                this.getModel().setValue("calcmethod", null);
                this.getModel().setValue("score", null);
                this.getModel().setValue("scoreaccuracy", 0);
                this.getModel().setValue("carrytype", null);
            }
        }
    }

    private void saveValidate(BeforeDoOperationEventArgs args) {
        // 校验指标集合不能为空
        DynamicObjectCollection indicatorEntry = this.getModel().getEntryEntity("indicatorentryentity");
        // With needtotal on, any indicator counts. With it off, at least one indicator outside the
        // total area is required, so total-area presets alone are not enough. Example: only the
        // "C" and "D" presets with needtotal "0" shows the add-indicator tip and cancels.
        boolean haveIndicator = CollectionUtils.isNotEmpty(indicatorEntry);
        if (!needTotal()) {
            haveIndicator = indicatorEntry.stream().anyMatch(indicator -> !HRStringUtils.equals(indicator.getString("areacode"), EvaluationTplAreaEnum.TOTAL_EVAL.getCode()));
        }
        if (!haveIndicator) {
            String message = ResManager.loadKDString("请先添加指标。", "EvaluationTplEdit_0",
                    "sihc-soeem-formplugin",
                    new Object[0]);
            this.getView().showTipNotification(message);
            args.setCancel(true);
        } else {
            // 计分指标设置提交保存校验
            CheckValidateMsg checkValidateMsg = IndicatorCheckHelper.scoreIndicatorSetSaveCheck(this.getModel().getDataEntity(true));
            if (!checkValidateMsg.getPass()) {
                args.setCancel(true);
                // Messages are joined with CRLF for the message box and the confirm text.
                StringJoiner stringJoiner = new StringJoiner("\r\n");
                List<String> msgList = checkValidateMsg.getMsgList();
                for (String str : msgList) {
                    stringJoiner.add(str);
                }
                switch (checkValidateMsg.getNoteType()) {
                    case 0:
                        this.getView().showTipNotification(msgList.get(0));
                        break;
                    case 1:
                        String msgTitle = ResManager.loadKDString("保存失败", "EvaluationTplEdit_1",
                                "sihc-soeem-formplugin",
                                new Object[0]);
                        this.getView().showMessage(msgTitle, stringJoiner.toString(), MessageTypes.Default);
                        break;
                    case 2:
                        // The callback and its parameters go into the page cache so
                        // confirmCallBack can read them back when the user answers.
                        if (Objects.nonNull(checkValidateMsg.getCallBackFun())) {
                            this.getPageCache().put(CALLBACKFUN, SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFun()));
                            if (Objects.nonNull(checkValidateMsg.getCallBackFunParam())) {
                                this.getPageCache().put(CALLBACKFUNPARAM, SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFunParam()));
                            }
                        }
                        // The callback id records what to finish after Yes: the base id for a
                        // save, plus "is_preview_save" when the save came from preview, plus
                        // "submit" for a submit. Example: a plain submit yields
                        // SCOREINDICATORSETSAVECHECKCONFRIM followed by "submit".
                        String callBackId = SCOREINDICATORSETSAVECHECKCONFRIM;
                        FormOperate formOperate = (FormOperate) args.getSource();
                        OperateOption option = formOperate.getOption();
                        if (option.getVariables().containsKey("is_preview_save")) {
                            if (HRStringUtils.isNotEmpty(option.getVariableValue("is_preview_save"))) {
                                callBackId += "is_preview_save";
                            }
                        }
                        if (HRStringUtils.equals(formOperate.getOperateKey(), "submit")) {
                            callBackId += "submit";
                        }
                        // 弹出是否保存确认框
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(callBackId, this);
                        this.getView().showConfirm(stringJoiner.toString(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful operation goes further; a missing or failed result changes nothing.
        if (ObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }

        String operateKey = args.getOperateKey();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        switch (operateKey) {
            case "bar_last":
                // bar_last and bar_next move the wizard one step. next also copies the template
                // score into the total-score indicator's maximum and brings up the add-indicator
                // step tab.
                this.last();
                break;
            case "bar_next":
                this.next();
                // 设置总分指标的最高分
                this.setScoreIndicator();
                Tab tab = this.getView().getControl("steptabap");
                String currentTab = tab.getCurrentTab();
                if (HRStringUtils.equals(currentTab, "addindtabpageap")) {
                    tab.selectTab("addindtabpageap");
                } else {
                    tab.activeTab("addindtabpageap");
                }
                break;
            case "save":
                FormOperate formOperate = (FormOperate) args.getSource();
                OperateOption option = formOperate.getOption();
                // A save started by preview carries is_preview_save and keeps the edit status so
                // the preview branch can continue; a normal save switches to VIEW and refreshes.
                if (!option.getVariables().containsKey("is_preview_save")) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "submit":
                // Submit always ends in VIEW with a refresh.
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
                break;
            case "preview":
                // 浏览态直接预览，否则先保存再预览
                OperationStatus status = showParameter.getStatus();
                if (status == OperationStatus.VIEW) {
                    showSlidePreviewForm(this.getView());
                } else {
                    OperateOption previewSaveOpOption = OperateOption.create();
                    previewSaveOpOption.setVariableValue("is_preview_save", "true");
                    OperationResult operationResult = this.getView().invokeOperation("save", previewSaveOpOption);
                    if (operationResult.isSuccess()) {
                        showSlidePreviewForm(this.getView());
                    }
                }
                break;
            default:
                break;
        }

        HashSet<String> opSets =
                Sets.newHashSet("unsubmit", "audit",
                        "unaudit");
        // unsubmit, audit and unaudit change the status, so the toolbar is recomputed after them.
        if (opSets.contains(operateKey)) {
            // 执行撤销提交、审核、反审核后，按钮状态控制
            btnControl();
        }
    }

    /**
     * Creates an evaluation task from the saved template and hands its ids to the preview form
     * through the app cache. Each key is the global session id plus a suffix, such as the session
     * id followed by "taskid". The template must have a pk and the task at least one content row,
     * since get(0) is read; the client is then told to show the slide bill registered in
     * setSlidePreviewForm.
     */
    private void showSlidePreviewForm(IFormView iFormView) {
        Long tempId = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObject taskDO = TASK_DOMAIN_SERVICE.createEvalTaskByTpl(tempId);
        Long contentId = taskDO.getDynamicObjectCollection("contententryentity").get(0).getLong("id");
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        iAppCache.put(RequestContext.get().getGlobalSessionId() + "pkid", this.getModel().getDataEntity().getPkValue());
        iAppCache.put(RequestContext.get().getGlobalSessionId() + "taskid", taskDO.getLong("id"));
        iAppCache.put(RequestContext.get().getGlobalSessionId() + "contentId", contentId);
        iAppCache.put(RequestContext.get().getGlobalSessionId() + "printtpl", this.getModel().getDataEntity().get("printtpl.id"));
        IClientViewProxy proxy = iFormView.getService(IClientViewProxy.class);
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("formId", "soeem_evaltemppreview");
        map.put("show", "false");
        proxy.addAction("showSlideBill", map);
    }

    /**
     * Only registers the slide form and its docking; nothing is shown until showSlideBill is sent.
     */
    private void setSlidePreviewForm(IFormView iFormView) {
        IClientViewProxy proxy = iFormView.getService(IClientViewProxy.class);
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("dc", "right");
        map.put("formId", "soeem_evaltemppreview");
        map.put("offset", 0);
        proxy.addAction("setSlideBillFormId", map);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Only basepageap and areapageap update the stored step and the toolbar; design step tabs
        // leave both alone.
        this.setTabIndex(tabKey);
        if (HRStringUtils.equals(tabKey, "basepageap") || HRStringUtils.equals(tabKey, "areapageap")) {
            this.showTabButton();
        }
        // Design step tabs open their mapped child form inside the tab itself, passing the current
        // card's area code and this form's status.
        if (TAB2FORM.containsKey(tabKey)) {
            FormShowParameter pageFormShowParameter = new FormShowParameter();
            pageFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            pageFormShowParameter.getOpenStyle().setTargetKey(tabKey);
            pageFormShowParameter.setFormId(TAB2FORM.get(tabKey));
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String areaCode = (String) this.getModel().getValue("guidecode", rowIndex);
            pageFormShowParameter.setCustomParam("areacode", areaCode);
            pageFormShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
            this.getView().showForm(pageFormShowParameter);
        }
    }

    /**
     * Moves one step back: decrements the cached step, shows that tab and its buttons, and sets
     * status to "A", the value btnControl treats as unsubmitted. The step is not bounded here;
     * activeTab ignores anything but 1 and 2.
     */
    private void last() {
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        Integer next = Integer.parseInt(index) - 1;
        iPageCache.put("wizardTabIndex", String.valueOf(next));
        this.activeTab(next);
        this.showTabButton();
        this.getModel().setValue("status", "A");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object value = this.getModel().getValue(INDICATOREVALTYPE);
        // Score, accuracy, carry type and calc method are shown only for types 20, 30 and 40, and
        // hidden when no type is set or it is 10; any other value leaves them as they were.
        if (HRObjectUtils.isEmpty(value)) {
            this.getView().setVisible(false, SCORE);
            this.getView().setVisible(false, SCOREACCURACY);
            this.getView().setVisible(false, CARRYTYPE);
            this.getView().setVisible(false, "calcmethod");
        } else {
            long indicatorevaltype = Long.parseLong(value.toString());
            if (indicatorevaltype == 20 || indicatorevaltype == 30 || indicatorevaltype == 40) {
                this.getView().setVisible(true, SCORE);
                this.getView().setVisible(true, SCOREACCURACY);
                this.getView().setVisible(true, CARRYTYPE);
                this.getView().setVisible(true, "calcmethod");
            } else if (indicatorevaltype == 10) {
                this.getView().setVisible(false, SCORE);
                this.getView().setVisible(false, SCOREACCURACY);
                this.getView().setVisible(false, CARRYTYPE);
                this.getView().setVisible(false, "calcmethod");
            }
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The evaluation type can be chosen only on a new template; every other status locks it.
        if (status != OperationStatus.ADDNEW) {
            this.getView().setEnable(Boolean.FALSE, INDICATOREVALTYPE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 计算方式切换
        String ischange = this.getView().getPageCache().get("ischange");
        String changecalcmethod = this.getView().getPageCache().get("changecalcmethod");

        DynamicObjectCollection indicator = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("indicatorentryentity");
        // Indicators with areacode "0"; calc method prompts appear only when at least one exists.
        List<DynamicObject> areacode = indicator.stream().filter(doc -> "0".equals(doc.getString("areacode"))).collect(Collectors.toList());

        //多语言
        String calcChooseWeight = ResManager.loadKDString("切换到“加权求和”，需要设置记分区指标的权重信息，确定切换？", "EvaluationTplEdit_17",
                "sihc-soeem-formplugin",
                new Object[0]);
        String calcNoWeight = ResManager.loadKDString("切换到“算术求和”，将清空记分区指标的权重信息，确定切换？", "EvaluationTplEdit_16",
                "sihc-soeem-formplugin",
                new Object[0]);
        String calcAverage = ResManager.loadKDString("切换到“算术平均”，将清空记分区指标的权重信息，确定切换？", "EvaluationTplEdit_18",
                "sihc-soeem-formplugin",
                new Object[0]);
        // A calc method change prompts only when the user made it, not when confirmCallBack
        // restored it.
        if (HRStringUtils.equals(e.getProperty().getName(), "calcmethod") && !areacode.isEmpty() &&
                HRStringUtils.isEmpty(changecalcmethod)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("change_calcmethod", this);
            String calcMethod = (String) this.getView().getModel().getValue("calcmethod");

            // 变更前、后值
            ChangeData changeData = e.getChangeSet()[0];
            String oldCalcMethod = (String) changeData.getOldValue();
            String newCalcMethod = (String) changeData.getNewValue();

            // 算术求和与算术平均之间切换，不弹出确认框
            boolean noTip = HRStringUtils.equals(oldCalcMethod, "3") && HRStringUtils.equals(newCalcMethod, "2") || HRStringUtils.equals(oldCalcMethod, "2") && HRStringUtils.equals(newCalcMethod, "3");
            if (noTip) {
                return;
            }

            // The prompt is chosen by the new value. Cancel restores the method cached before the
            // change; OK clears the weights.
            if ("1".equals(calcMethod)) {
                this.getView().showConfirm(calcChooseWeight, MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
            if ("2".equals(calcMethod)) {
                this.getView().showConfirm(calcNoWeight, MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
            if ("3".equals(calcMethod)) {
                this.getView().showConfirm(calcAverage, MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
        this.getView().getPageCache().remove("changecalcmethod");

        // 评价方式弹框后属性变化事件
        String pageDesignEentryChange =
                ResManager.loadKDString("切换\u201C指标评价方式\u201D，则清空模板设计区指标，确定重新设计？", "EvaluationTplEdit_2",
                        "sihc-soeem-formplugin",
                        new Object[0]);
        String totalTip = ResManager.loadKDString("切换“总评区”为不需要，则会清除“总评区”及该区域指标，确定继续？", "EvaluationTplEdit_19", "sihc-soeem-formplugin",
                new Object[0]);
        // A type change made by the user rebuilds at once when every indicator is a preset
        // (classify "2"); otherwise a confirm warns that the design will be cleared.
        if (HRStringUtils.equals(e.getProperty().getName(), INDICATOREVALTYPE) && HRStringUtils.isEmpty(ischange)) {
            DynamicObjectCollection indicatorentryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("indicatorentryentity");
            List<DynamicObject> indicatorList = indicatorentryentity.stream().filter(indicatir ->
                    !HRObjectUtils.equals("2", indicatir.getString("indicatorclassify"))).collect(Collectors.toList());
            if (indicatorList.isEmpty()) {
                // Indicators, groups and options are all deleted before genAreaByEvalType rebuilds
                // the areas and presets; type 10 also clears score.
                long indicatorevaltype = this.getModel().getDataEntity(true).getLong("indicatorevaltype");
                if (indicatorevaltype == 20 || indicatorevaltype == 30 || indicatorevaltype == 40) {
                    this.getView().setVisible(true, SCORE);
                    this.getView().setVisible(true, SCOREACCURACY);
                    this.getView().setVisible(true, CARRYTYPE);
                    this.getView().setVisible(true, "calcmethod");
                    this.getModel().deleteEntryData("indicatorentryentity");
                    this.getModel().deleteEntryData("groupentryentity");
                    this.getModel().deleteEntryData("optentryentity");
                } else if (indicatorevaltype == 10) {
                    this.getView().setVisible(false, SCORE);
                    this.getView().setVisible(false, SCOREACCURACY);
                    this.getView().setVisible(false, CARRYTYPE);
                    this.getView().setVisible(false, "calcmethod");
                    this.getModel().deleteEntryData("indicatorentryentity");
                    this.getModel().deleteEntryData("groupentryentity");
                    this.getModel().deleteEntryData("optentryentity");
                    this.getModel().setValue(SCORE, null);
                }
                this.genAreaByEvalType();
            } else {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_indicatorevaltype", this);
                this.getView().showConfirm(pageDesignEentryChange, MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
        this.getView().getPageCache().remove("ischange");
        if (HRStringUtils.equals(e.getProperty().getName(), INDICATOREVALTYPE)) {
            // Any type other than "10" sets needtotal to "1" and locks it; "10" unlocks it.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (HRStringUtils.equals(newValue, "10")) {
                this.getView().setEnable(Boolean.TRUE, "needtotal");
            } else {
                this.getModel().setValue("needtotal", "1");
                this.getView().setEnable(Boolean.FALSE, "needtotal");
            }
        }
        if (HRStringUtils.equals(e.getProperty().getName(), "needtotal")) {
            // Turning needtotal from "1" to "0" asks first, because the total area and its
            // indicators will be removed. Any other change generates areas when none exist or else
            // redraws the cards, which adds the total area and its presets when missing.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            if (HRStringUtils.equals(newValue, "0") && HRStringUtils.equals(oldValue, "1")) {
                //弹框提示
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("needtotalpropertychange", this);
                this.getView().showConfirm(totalTip, MessageBoxOptions.OKCancel, confirmCallBackListener);
            } else {
                if (CollectionUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("areaentryentity"))) {
                    genAreaByEvalType();
                } else {
                    this.renderAreaCardEntry();
                }
            }

        }

        // 如果切换指标评价方式
        if (HRStringUtils.equals(e.getProperty().getName(), INDICATOREVALTYPE)) {
            // Score, accuracy, carry type and calc method are mandatory only for types 20, 30 and
            // 40.
            long indicatorevaltype = this.getModel().getDataEntity(true).getLong("indicatorevaltype");
            boolean isScoreRelate = indicatorevaltype == 20 || indicatorevaltype == 30 || indicatorevaltype == 40;
            // 如果切换为评价项评价，将计分方法、分值、进位方式、分值精度，置为不必填
            FieldEdit score = (FieldEdit) this.getControl(SCORE);
            score.setMustInput(isScoreRelate);
            FieldEdit scoreAccuracy = (FieldEdit) this.getControl(SCOREACCURACY);
            scoreAccuracy.setMustInput(isScoreRelate);
            FieldEdit carryType = (FieldEdit) this.getControl(CARRYTYPE);
            carryType.setMustInput(isScoreRelate);
            FieldEdit calcMethod = (FieldEdit) this.getControl("calcmethod");
            calcMethod.setMustInput(isScoreRelate);
        }
    }

    /**
     * Mirror of last: increments the cached step, shows that tab and its buttons, and sets status
     * to "A".
     */
    private void next() {
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        Integer next = Integer.parseInt(index) + 1;
        iPageCache.put("wizardTabIndex", String.valueOf(next));
        this.activeTab(next);
        this.showTabButton();
        this.getModel().setValue("status", "A");
    }

    private void setTabIndex(String key) {
        IPageCache iPageCache = this.getPageCache();
        // Maps the main tab keys to steps 1 and 2; other keys leave the cached step unchanged.
        switch (key) {
            case "basepageap":
                iPageCache.put("wizardTabIndex", "1");
                break;
            case "areapageap":
                iPageCache.put("wizardTabIndex", "2");
                break;
            default:
                break;
        }
    }

    /**
     * 按钮显示设置
     */
    private void showTabButton() {
        // btnControl sets the audit buttons first and the step methods run after it, so where both
        // touch the same key the step view wins.
        btnControl();
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        switch (index) {
            case "1":
                tabOneShowView();
                break;
            case "2":
                tabTwoShowView();
                break;
            default:
                break;
        }

        // For a submitted ("B") or audited ("C") template, modify is hidden when the form requires
        // audit or the template is system preset.
        String status = this.getModel().getDataEntity().getString("status");
        Boolean isSyspreSet = (Boolean) this.getModel().getValue("issyspreset");
        if (HRStringUtils.equals("B", status) ||
                HRStringUtils.equals("C", status)) {
            String formId = this.getModel().getDataEntityType().getName();
            if (HRBaseDataConfigUtil.getAudit(formId) || isSyspreSet) {
                this.getView().setVisible(Boolean.FALSE, "bar_modify");
            }
        }
    }

    private void btnControl() {
        String formId = this.getModel().getDataEntityType().getName();
        // Submit and audit buttons are managed only when audit is configured for this form's
        // entity; statuses A, B and C are handled as unsubmitted, submitted and audited.
        if (HRBaseDataConfigUtil.getAudit(formId)) {
            String status = this.getModel().getDataEntity().getString("status");
            /*未提交*/
            if (HRStringUtils.equals(status, "A")) {
                this.getView().setVisible(Boolean.TRUE, "bar_submit");
                this.getView().setVisible(Boolean.FALSE, "bar_audit");
                this.getView().setEnable(Boolean.FALSE, "bar_unsubmit");
                this.getView().setEnable(Boolean.TRUE, "bar_submit");
                OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
                this.getView().setVisible(operationStatus == OperationStatus.VIEW, "bar_modify");
            }
            /*已提交*/
            if (HRStringUtils.equals(status, "B")) {
                this.getView().setVisible(Boolean.FALSE, "bar_modify");
                this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_audit");
                this.getView().setEnable(Boolean.FALSE, "bar_submit", "bar_unaudit");
                this.getView().setEnable(Boolean.TRUE, "bar_unsubmit", "bar_audit");
            }
            /*审核通过*/
            if (HRStringUtils.equals(status, "C")) {
                /*审核通过 提交，修改隐藏*/
                this.getView().setVisible(Boolean.FALSE, "bar_submit", "bar_modify");
                this.getView().setVisible(Boolean.TRUE, "bar_audit");
                this.getView().setEnable(Boolean.FALSE, "bar_audit");
                this.getView().setEnable(Boolean.TRUE, "bar_unaudit");
            }
        }
        // 系统预置模板隐藏审核按钮
        Boolean isSyspreSet = (Boolean) this.getModel().getValue("issyspreset");
        if (isSyspreSet) {
            this.getView().setVisible(false, "bar_audit");
        }
    }

    /**
     * Step 1 never shows save or preview, so nothing can be saved before reaching the areas step.
     */
    private void tabOneShowView() {
        // 如果是浏览态只显示修改、关闭、禁用
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.FALSE, "bar_last_btn", "bar_next_btn", "bar_save", "preview", "bar_cancel");
            this.getView().setVisible(Boolean.TRUE, "bar_modify", "exit", "bar_disable");
        } else {
            // 如果是编辑态，在第一步，只显示下一步、取消
            this.getView().setVisible(Boolean.TRUE, "bar_next_btn", "bar_cancel");
            this.getView().setVisible(Boolean.FALSE, "bar_last_btn", "bar_save", "exit", "bar_modify", "preview", "bar_disable", "bar_submit");
        }
    }

    private void tabTwoShowView() {
        // 如果是浏览态，显示预览、修改、关闭、禁用
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.TRUE, "preview", "bar_modify", "exit", "bar_disable");
            this.getView().setVisible(Boolean.FALSE, "bar_last_btn", "bar_next_btn", "bar_save", "bar_cancel");
        } else {
            // 如果是编辑态，在第二步，只显示上一步、保存、预览、提交、取消
            this.getView().setVisible(Boolean.TRUE, "bar_last_btn", "bar_save", "preview", "bar_cancel", "bar_submit");
            this.getView().setVisible(Boolean.FALSE, "bar_next_btn", "exit", "exit");
            String formId = this.getModel().getDataEntityType().getName();
            // In edit mode, submit stays visible on step 2 only when the form requires audit.
            if (!HRBaseDataConfigUtil.getAudit(formId)) {
                this.getView().setVisible(Boolean.FALSE, "bar_submit");
            }
        }
    }

    /**
     * Maps step 1 to basepageap and step 2 to areapageap; any other number leaves the tab
     * unchanged.
     */
    private void activeTab(Integer next) {
        Tab tab = (Tab) this.getControl("tabap");
        switch (String.valueOf(next)) {
            case "1":
                tab.activeTab("basepageap");
                break;
            case "2":
                tab.activeTab("areapageap");
                break;
            default:
                break;
        }
    }

    /**
     * 设置分值指标
     */
    private void setScoreIndicator() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("indicatorentryentity");
        long indicatorevaltype = this.getModel().getDataEntity(true).getLong("indicatorevaltype");
        // For scoring types, copies the template's score into the maximum of the total-score row:
        // the first row with areacode "2", type "C" and classify "2". Example: score 100 with that
        // row at index 3 sets maximum 100 on row 3.
        if (indicatorevaltype != Long.parseLong("10")) {
            Object score = this.getModel().getDataEntity(true).get(SCORE);
            Optional<DynamicObject> overAllScore =
                    entryEntity.stream().filter(entry -> "2".equals(entry.getString("areacode")) && HRStringUtils.equals("C", entry.getString("indicatortype"))
                            && HRStringUtils.equals("2", entry.getString("indicatorclassify"))).findFirst();
            // 设置分值指标的最高分
            int scoreIndex = getScoreIndex(entryEntity, overAllScore);
            this.getModel().setValue("maximum", score, scoreIndex);
        }
    }

    /**
     * Returns the position of the row whose id equals the given row's id, or 0 when none matches.
     * The Optional must hold a value, since get() is called on each pass.
     */
    public static int getScoreIndex(DynamicObjectCollection entryEntity, Optional<DynamicObject> overAllScore) {
        for (int index = 0; index < entryEntity.size(); index++) {
            Long contentId = entryEntity.get(index).getLong("id");
            if (contentId.equals(overAllScore.get().getLong("id"))) {
                return index;
            }
        }
        return 0;
    }

    /**
     * 按钮显示
     */
    private void buttonShow() {
        this.showTabButton();
    }

    /**
     * 按被复制单据的指标id，将评价项关联的指标更新为新指标id
     *
     * @param order 被复制的模板单据
     */
    private void updateIndicatorIdToIndicatorOptions(DynamicObject order) {
        //当前
        DynamicObjectCollection newIndicatorEntry = this.getModel().getEntryEntity("indicatorentryentity");
        //赋上指标新的id
        newIdMethod(newIndicatorEntry);
        // The indicators have just received new ids, so the ids in the source template are the old
        // ones.
        LOG.info("nameAndDescPlugin updateIndicatorIdToIndicatorOptions newIdList:{}", newIndicatorEntry.size());
        //被复制
        DynamicObjectCollection oldIndicatorEntry = order.getDynamicObjectCollection("indicatorentryentity");

        //key等于被复制指标的id，value等于被复制生成的新指标的id
        HashMap<Long, Long> oldIdAndNewId = new HashMap<>(newIndicatorEntry.size());
        // Old and new ids are paired by row position, so the copy must keep the source's indicator
        // order and count; an option whose old indicator has no pair gets null.
        for (int i = 0; i < newIndicatorEntry.size(); ++i) {
            oldIdAndNewId.put(oldIndicatorEntry.get(i).getLong("id"), newIndicatorEntry.get(i).getLong("id"));
        }
        DynamicObjectCollection optEntry = this.getModel().getEntryEntity("optentryentity");
        for (DynamicObject oneEntity : optEntry) {
            Long newIndicatorId = oldIdAndNewId.get(oneEntity.getLong("indicator"));
            oneEntity.set("indicator", newIndicatorId);
        }
        // Options were changed directly on the collection, so the grid is refreshed to show them.
        this.getView().updateView("optentryentity");
    }

    /**
     * 把指标关联的区域组id更新成按名称和区域编码匹配到的新区域组id
     *
     * @param order        被复制的模板单据
     * @param areaAndIdMap 区域编码与新区域id映射
     */
    private void updateGroupIdToIndicator(DynamicObject order, HashMap<String, Long> areaAndIdMap) {
        //当前页面指标集合
        DynamicObjectCollection indicatorCollection = this.getModel().getEntryEntity("indicatorentryentity");
        //当前页面的区域组集合
        DynamicObjectCollection groupEntryEntity = this.getModel().getEntryEntity("groupentryentity");

        //区域组集合更新id
        newIdMethod(groupEntryEntity);

        //用来存放index索引，oldId区域组的旧id，newId区域组的新id
        List<IndexOldIdNewIdName> indexOldIdNewIdNames = new ArrayList<>(indicatorCollection.size());

        //为集合中的对象把index赋值
        for (int i = 0; i < indicatorCollection.size(); ++i) {
            // For each indicator, its old group is looked up in the source template for a name and
            // area code, then the new group with the same name and area code supplies the new id.
            // If several groups match, the last one wins; with no match no new id is set.
            IndexOldIdNewIdName one = new IndexOldIdNewIdName();
            one.setIndex(i);
            one.setOldId(indicatorCollection.get(i).getLong("group"));
            DynamicObjectCollection groupentryentity = order.getDynamicObjectCollection("groupentryentity");
            for (DynamicObject dynamicObject : groupentryentity){
                if (dynamicObject.getLong("id") == one.getOldId()){
                    one.setName(dynamicObject.getString("groupname"));
                    one.setGroupAreaCode(dynamicObject.getString("groupareacode"));
                }
            }
            DynamicObjectCollection newGroupEntry = this.getModel().getDataEntity().getDynamicObjectCollection("groupentryentity");
            for (DynamicObject dynamicObject : newGroupEntry){
                if (dynamicObject.getString("groupname").equals(one.getName()) && dynamicObject.getString("groupareacode").equals(one.getGroupAreaCode())){
                    one.setNewId((Long) dynamicObject.getPkValue());
                }
            }
            indexOldIdNewIdNames.add(one);
        }
        // Group ids are written only after all lookups, using the same index.
        for (int i = 0; i < indicatorCollection.size(); i++) {
            indicatorCollection.get(i).set("group", indexOldIdNewIdNames.get(i).getNewId());
        }

        // 按区域编码更新指标的区域id
        for (DynamicObject indicatorRow : indicatorCollection) {
            // Area ids are set again from the map built in updateAreaIdToIndicator; a code with no
            // entry keeps its current area.
            String areaCode = indicatorRow.getString("areacode");
            Long id = areaAndIdMap.get(areaCode);
            if (Objects.isNull(id)) {
                continue;
            }
            indicatorRow.set("area", id);
        }
        this.getView().updateView("indicatorentryentity");

    }

    /**
     * 区域更新为新id，并把指标关联的区域id替换成对应的新区域id
     *
     * @param areaAndIdMap 区域编码与新区域id映射
     */
    private void updateAreaIdToIndicator(HashMap<String, Long> areaAndIdMap) {
        //当前区域集合
        DynamicObjectCollection areaentryentity = this.getModel().getEntryEntity("areaentryentity");
        //区域更新id
        newIdMethod(areaentryentity);
        // Filled after the new ids are set; if two areas share a code, the last row's id is kept.
        for (DynamicObject dynamicObject : areaentryentity) {
            areaAndIdMap.put(dynamicObject.getString("acode"), dynamicObject.getLong("id"));
        }

        // 指标关联的区域id更新为新id
        for (DynamicObject areaRow : this.getModel().getEntryEntity("indicatorentryentity")) {
            // Every indicator's area is replaced, and a code missing from the map sets it to null.
            areaRow.set("area", areaAndIdMap.get(areaRow.getString("areacode")));
        }
    }

    /**
     * 更新集合中的id
     *
     * @param areaentryentity 分录集合
     */
    private void newIdMethod(DynamicObjectCollection areaentryentity) {
        // Gives every row a fresh ORM id for its own entity type, so the copy no longer shares row
        // ids with the source template.
        for (DynamicObject areaRow : areaentryentity) {
            IDataEntityType entityType = areaRow.getDataEntityType();
            Long id = ORM.create().genLongId(entityType);
            areaRow.set("id", id);
        }
    }

    /**
     * 保存变更前指标评价方式和计分方法
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        // Old values are cached before every property change, not only for these two fields, so a
        // cancelled confirm can restore them in confirmCallBack.
        if (this.getModel().getValue(INDICATOREVALTYPE) != null) {
            this.getView().getPageCache().put(INDICATOREVALTYPE, this.getModel().getValue(INDICATOREVALTYPE).toString());
        }
        if (this.getModel().getValue("calcmethod") != null) {
            this.getView().getPageCache().put("calcmethod", this.getModel().getValue("calcmethod").toString());
        }
    }

    /**
     * 确认框回调处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // contains matches all three variants of the score-check id; only Yes goes on, and Cancel
        // leaves the template unsaved in the form.
        if (callBackId.contains(SCOREINDICATORSETSAVECHECKCONFRIM) && MessageBoxResult.Yes.equals(result)) {
            // A callback supplied by the check is deserialized and applied to the data entity with
            // its parameters, or with an empty map when none were cached; the view is refreshed
            // before saving.
            if (HRStringUtils.isNotEmpty(this.getPageCache().get(CALLBACKFUN))) {
                KdBiFunction<DynamicObject, Map<String, Object>, Object> biFunction = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CALLBACKFUN));
                Map<String, Object> callBackFunParam = Maps.newHashMapWithExpectedSize(16);
                if (HRStringUtils.isNotEmpty(this.getPageCache().get(CALLBACKFUNPARAM))) {
                    callBackFunParam = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CALLBACKFUNPARAM));
                }
                biFunction.apply(this.getModel().getDataEntity(true), callBackFunParam);
                this.getView().updateView();
            }
            // 调用后台保存
            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                    "soeem_evaltemp",
                    new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
            // 回显结果
            if (HRStringUtils.equals(callBackId, SCOREINDICATORSETSAVECHECKCONFRIM)) {
                // The save is run on the entity through OperationServiceHelper rather than the
                // view, so this plugin's beforeDoOperation does not run for it again.
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvaluationTplEdit_6",
                            "sihc-soeem-formplugin",
                            new Object[0]));
                    this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showOperationResult(operationResult, ResManager.loadKDString("保存", "EvaluationTplEdit_8",
                            "sihc-soeem-formplugin",
                            new Object[0]));
                }
            }
            if (HRStringUtils.equals(callBackId, SCOREINDICATORSETSAVECHECKCONFRIM + "submit")) {
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "EvaluationTplEdit_7",
                            "sihc-soeem-formplugin",
                            new Object[0]));
                    // For submit the service only saved; status is then set to "B" and stored with
                    // saveOne, so submit here means a save followed by a status write.
                    this.getModel().getDataEntity(true).set("status", "B");
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soeem_evaltemp");
                    hrBaseServiceHelper.saveOne(this.getModel().getDataEntity(true));
                    this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showOperationResult(operationResult, ResManager.loadKDString("提交", "EvaluationTplEdit_9",
                            "sihc-soeem-formplugin",
                            new Object[0]));
                }
            }

            // The preview variant opens the preview after a successful save and keeps the current
            // status.
            if (HRStringUtils.equals(callBackId, SCOREINDICATORSETSAVECHECKCONFRIM + "is_preview_save")) {
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvaluationTplEdit_6",
                            "sihc-soeem-formplugin",
                            new Object[0]));
                    this.showSlidePreviewForm(this.getView());
                } else {
                    this.getView().showOperationResult(operationResult, ResManager.loadKDString("保存", "EvaluationTplEdit_8",
                            "sihc-soeem-formplugin",
                            new Object[0]));
                }
            }
        }

        // 评价方式弹框的属性变化
        if ("close_indicatorevaltype".equals(callBackId)) {
            // Yes rebuilds as propertyChanged does. No sets ischange and restores the type cached
            // by beforePropertyChanged, so the restore's change event does not prompt again.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                long indicatorevaltype = this.getModel().getDataEntity(true).getLong("indicatorevaltype");
                if (indicatorevaltype == 20 || indicatorevaltype == 30 || indicatorevaltype == 40) {
                    this.getView().setVisible(true, SCORE);
                    this.getView().setVisible(true, SCOREACCURACY);
                    this.getView().setVisible(true, CARRYTYPE);
                    this.getView().setVisible(true, "calcmethod");
                    this.getModel().deleteEntryData("indicatorentryentity");
                    this.getModel().deleteEntryData("groupentryentity");
                    this.getModel().deleteEntryData("optentryentity");
                } else if (indicatorevaltype == 10) {
                    this.getView().setVisible(false, SCORE);
                    this.getView().setVisible(false, SCOREACCURACY);
                    this.getView().setVisible(false, CARRYTYPE);
                    this.getView().setVisible(false, "calcmethod");
                    this.getModel().deleteEntryData("indicatorentryentity");
                    this.getModel().deleteEntryData("groupentryentity");
                    this.getModel().deleteEntryData("optentryentity");
                    this.getModel().setValue(SCORE, null);
                }
                this.genAreaByEvalType();
            } else {
                this.getView().getPageCache().put("ischange", "change");
                String indicatorTypeCache = this.getView().getPageCache().get(INDICATOREVALTYPE);
                this.getModel().setValue(INDICATOREVALTYPE, indicatorTypeCache);
            }
        }
        if ("change_calcmethod".equals(callBackId)) {
            // Cancel sets changecalcmethod and restores the cached method without another prompt;
            // OK clears the weight of every indicator, not only those with areacode "0".
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                this.getView().getPageCache().put("changecalcmethod", "changecalcmethod");
                String calcmethod = this.getView().getPageCache().get("calcmethod");
                this.getModel().setValue("calcmethod", calcmethod);
            } else {
                //指标界面的权重字段清空
                DynamicObjectCollection indicatorentryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("indicatorentryentity");
                for (DynamicObject indicator : indicatorentryentity) {
                    indicator.set("weight", null);
                }
                this.getView().updateView("indicatorentryentity");
            }
        }

        // 总评区域需要性切换
        if (HRStringUtils.equals("needtotalpropertychange", callBackId)) {
            // Yes removes the total area (acode "2") with its groups, indicators and their
            // options, refreshes the entry caches and redraws the cards; No sets needtotal back to
            // "1".
            if (result == MessageBoxResult.Yes) {
                this.getModel().setValue("needtotal", "0");
                DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentryentity");
                areaEntry.removeIf(areaRow -> HRStringUtils.equals(areaRow.getString("acode"), "2"));
                DynamicObjectCollection groupEntry = this.getModel().getEntryEntity("groupentryentity");
                groupEntry.removeIf(groupRow -> HRStringUtils.equals(groupRow.getString("groupareacode"), "2"));
                List<Long> indicatorIdList = this.getModel().getEntryEntity("indicatorentryentity").stream().filter(indicatorRow -> HRStringUtils.equals(indicatorRow.getString("areacode"), "2"))
                        .map(indicatorRow -> indicatorRow.getLong("id")).collect(Collectors.toList());
                this.getModel().getEntryEntity("indicatorentryentity").removeIf(indicatorRow -> indicatorIdList.contains(indicatorRow.getLong("id")));
                this.getModel().getEntryEntity("optentryentity").removeIf(optRow -> indicatorIdList.contains(optRow.getLong("indicator")));

                this.getModel().updateEntryCache(this.getModel().getEntryEntity("areaentryentity"));
                this.getModel().updateEntryCache(this.getModel().getEntryEntity("groupentryentity"));
                this.getModel().updateEntryCache(this.getModel().getEntryEntity("indicatorentryentity"));
                this.getModel().updateEntryCache(this.getModel().getEntryEntity("optentryentity"));
                this.renderAreaCardEntry();

            } else {
                this.getModel().setValue("needtotal", "1");
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // For printtpl the picker uses bos_listf7 and lists only enabled templates whose bill form
        // name equals the localized name of the evaluation task form, so the match follows the
        // current language.
        if (HRObjectUtils.equals(name, "printtpl")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setFormId("bos_listf7");
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("enable", "=", "1"));
            // 表单标识为测评任务
            qFilters.add(new QFilter("billformid.name", "=",
                    ResManager.loadKDString("测评任务", "EvaluationTplEdit_15",
                            "sihc-soeem-formplugin", new Object[0])));
        }

    }
}
