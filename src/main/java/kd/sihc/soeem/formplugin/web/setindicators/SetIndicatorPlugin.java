/*
 * Shows the indicators of one template area, either open design or scoring, in separate entry
 * grids by question type, and writes every edit back to the parent form. Before binding, it reads
 * the parent's indicator and option entries, groups the options by indicator, sorts the indicator
 * rows into the per-type lists held in fields, and has SetIndicatorHelper build the grids. After
 * binding, it hides empty panels and unused option columns and applies the parent's score
 * precision. Clicks on batch labels and hyperlinks open modal forms whose callback ids, which
 * equal grid or field keys, route the returned data through closedCallBack. Property changes are
 * matched by key prefix and synced to the parent, and weight edits also refresh the total-weight
 * label and the toggle between the two even-split vector buttons.
 */
package kd.sihc.soeem.formplugin.web.setindicators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.business.domain.setindicator.SetIndicatorHelper;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * 配置指标
 *
 */
public class SetIndicatorPlugin extends HRDynamicFormBasePlugin implements HyperLinkClickListener {
    private static final Log LOG = LogFactory.getLog(SetIndicatorPlugin.class);

    /**
     * 开放型设计-选择题
     */
    private List<DynamicObject> OPEN_DESIGN_SELECT = new ArrayList<>(10);

    /**
     * 开放型设计-多选题
     */
    private List<DynamicObject> OPEN_DESIGN_MULTIPLE_SELECT = new ArrayList<>(10);

    /**
     * 开放型设计-文字简答题
     */
    private List<DynamicObject> OPEN_DESIGN_ANSWER = new ArrayList<>(10);

    /**
     * 打分制-选择题
     */
    private List<DynamicObject> SCORE_SELECT = new ArrayList<>(10);

    /**
     * 打分制-数字测评题
     */
    private List<DynamicObject> SCORE_NUMBER = new ArrayList<>(10);

    /**
     * 单据指标关联的指标选项
     */
    private Map<Long, List<DynamicObject>> INDICATOR_TO_OPTION = new HashMap<>(16);

    /**
     * 数字指标
     */
    private List<String> NUMBER_INDICATOR_LIST = Arrays.asList("maximum", "minimum", "defaultmum", "needresscorehigh",
        "needresscorebelow");

    /**
     * Must run before afterBindData, because it fills the per-type lists and INDICATOR_TO_OPTION
     * that afterBindData reads, and it caches calcmethod in the page cache for that method. With
     * no parent view nothing is loaded, all lists stay empty and calcmethod is never cached.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        /*获取区域 开放性设计：OPEN_DESIGN
                 打分制：SCORE
         */
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //区域code
        String area = (String)formShowParameter.getCustomParam("areacode");
        LOG.info("beforeBindData area: {}", area);
        IFormView parentView = getView().getParentView();
        // All indicator, option and calculation data is read from the parent form's model; this
        // form only displays and edits it.
        if (parentView != null) {
            DynamicObjectCollection optRows = parentView.getModel().getEntryEntity("optentryentity");
            // Options are sorted by optsindicaseq before grouping, and groupingBy keeps encounter
            // order inside each list, so every indicator's options come out in sequence order. The
            // map is keyed by the option row's indicator id. With no option rows the field keeps
            // its empty map.
            if (optRows != null && optRows.size() > 0) {
                //单据指标关联的指标选项
                INDICATOR_TO_OPTION = optRows.stream()
                    .sorted((option1, option2) -> Integer.compare(option1.getInt("optsindicaseq"), option2.getInt("optsindicaseq")))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
                LOG.info("beforeBindData indicator_to_option: {}", INDICATOR_TO_OPTION);
            }
            DynamicObjectCollection indicatorRows = parentView.getModel().getEntryEntity("indicatorentryentity");
            // Only when the parent has indicator rows are the lists filled and the grids built;
            // otherwise the grids stay empty and afterBindData hides their panels.
            if (indicatorRows != null && indicatorRows.size() > 0) {
                LOG.info("beforeBindData entryEntity :{}", indicatorRows);
                this.selectIndicator(indicatorRows, area);
                this.showIndicator(area);
            }

            // Cached so that afterBindData can read the calculation method from the page cache
            // instead of the parent model.
            String method = parentView.getModel().getDataEntity().getString("calcmethod");
            this.getPageCache().put("calcmethod", method);
        }

    }

    /**
     *  显示不同的指标
     * @Description
     * @param area
     * @return   void
     */
    private void showIndicator(String area) {
        // The view-status flag goes only to the helpers that build option-bearing grids; the
        // answer and number grids receive just their rows. An area code matching neither enum code
        // builds nothing.
        boolean isViewStatus = OperationStatus.VIEW == getView().getFormShowParameter().getStatus();
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            SetIndicatorHelper.createOpenDesignSelectEntryEntity(getView(), OPEN_DESIGN_SELECT, INDICATOR_TO_OPTION, isViewStatus);
            SetIndicatorHelper.createOpenDesignMultipleSelectEntryEntity(getView(), OPEN_DESIGN_MULTIPLE_SELECT, INDICATOR_TO_OPTION, isViewStatus);
            SetIndicatorHelper.createOpenDesignAnswerEntryEntity(getView(), OPEN_DESIGN_ANSWER);
        }
        //打分制 /评分制
        else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            SetIndicatorHelper.createScoreNumberEntryEntity(getView(), SCORE_NUMBER);
            // The total-weight label is set only for the scoring area, after both score grids are
            // built.
            SetIndicatorHelper.createScoreSelectEntryEntity(getView(), SCORE_SELECT, INDICATOR_TO_OPTION, isViewStatus);
            //显示权重
            this.setWeightNumber();
        }
    }


    /**
     *   显示权重
     * @Description
     * @return   void
     */
    private void setWeightNumber() {
        // Sums the "weight" field of the stored parent rows of both score types. For example,
        // weights 40 and 60.5 give 100.5, shown as "100.50%".
        BigDecimal weight = BigDecimal.ZERO;
        if (SCORE_NUMBER != null && SCORE_NUMBER.size() > 0) {
            weight = SCORE_NUMBER.stream()
                .map(dy -> dy.getBigDecimal("weight"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        if (SCORE_SELECT != null && SCORE_SELECT.size() > 0) {
            weight = weight.add(SCORE_SELECT.stream()
                .map(dy -> dy.getBigDecimal("weight"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        // The label is written only when the sum is above zero, so a zero total leaves its text
        // unchanged.
        if (weight.compareTo(BigDecimal.ZERO) > 0) {
            Label label = this.getView().getControl("labelap32");
            label.setText(weight.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%");
        }
    }


    /**
     *  选择需要绑定不同类型的指标
     * @Description
     * @param entryEntity
     * @param area
     * @return   void
     */
    private void selectIndicator(DynamicObjectCollection entryEntity, String area) {
        // An empty area stores no rows. Rows of another area, and rows with an empty
        // indicatortype, are skipped.
        if (HRStringUtils.isEmpty(area)) {
            return;
        }
        for (DynamicObject entry : entryEntity) {
            String areaCode = entry.getString("areacode");
            if (HRStringUtils.equals(area, areaCode)) {
                String indicatorType = entry.getString("indicatortype");
                if (HRStringUtils.isNotEmpty(indicatorType)) {
                    this.addIndicatorToList(area, indicatorType, entry);
                }
            }
        }
    }

    /**
     *  指标分类存储
     * @Description
     * @param area
     * @param indicatorType
     * @param entry
     * @return   void
     */
    private void addIndicatorToList(String area, String indicatorType, DynamicObject entry) {
        // Type mapping: in scoring, "A" goes to the select list and "C" to the number list; in
        // open design, "A" goes to select, "B" to multiple select and "D" to answer. Any other
        // code is dropped without notice. Rows are appended in parent row order, and a row that
        // appears twice is added twice.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {  //打分制
            if (HRStringUtils.equals("A", indicatorType)) {
                SCORE_SELECT.add(entry);
            } else if (HRStringUtils.equals("C", indicatorType)) {
                SCORE_NUMBER.add(entry);
            }
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {  //开放型设计
            if (HRStringUtils.equals("A", indicatorType)) {
                OPEN_DESIGN_SELECT.add(entry);
            } else if (HRStringUtils.equals("B", indicatorType)) {
                OPEN_DESIGN_MULTIPLE_SELECT.add(entry);
            } else if (HRStringUtils.equals("D", indicatorType)) {
                OPEN_DESIGN_ANSWER.add(entry);
            }
        }

    }


    /**
     * Visibility pass run after the grids are filled. It takes row counts from this form's own
     * grids, and takes option counts from the lists and map that beforeBindData filled.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String area = (String)formShowParameter.getCustomParam("areacode");
        // An empty area hides both area panels, which is the same result as the final else branch
        // for an unknown code.
        if (HRStringUtils.isEmpty(area)) {
            getView().setVisible(Boolean.FALSE, "opendesignarea", "scorearea");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            getView().setVisible(Boolean.TRUE, "opendesignarea");
            getView().setVisible(Boolean.FALSE, "scorearea");
            //选择题分录所有行
            int size = this.getModel().getEntryEntity("openselectentryentity").size();
            // Each empty open-design grid hides only its own panel, so the other grids stay
            // visible.
            if (size == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap");
            }
            //多选题分录所有行
            int size1 = this.getModel().getEntryEntity("openmultientryentity").size();
            if (size1 == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap1");
            }
            //文字简答题分录所有行
            int size2 = this.getModel().getEntryEntity("openanswerentryentity").size();
            if (size2 == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap2");
            }
            //选择题、多选题、文字简答题都没选时
            if (size == 0 && size1 == 0 && size2 == 0) {
                // The blank placeholder panel is shown only when all three open-design grids are
                // empty.
                getView().setVisible(Boolean.TRUE, "blankflexpanelap");
            } else {
                getView().setVisible(Boolean.FALSE, "blankflexpanelap");
            }

            //打分制
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            getView().setVisible(Boolean.TRUE, "scorearea");
            getView().setVisible(Boolean.FALSE, "opendesignarea");
            //评分方法
            String method = this.getPageCache().get("calcmethod");
            // The method may be null when there was no parent. In that case neither "2" nor "3"
            // matches and the weight columns stay visible.
            int size = this.getModel().getEntryEntity("scorenumberentryentity").size();
            if (size == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap7");
            } else {
                // Number-column precision is applied only when number rows exist.
                this.setScoreNumberSc();
                if (HRStringUtils.equals("2", method) || HRStringUtils.equals("3", method)) {
                    getView().setVisible(Boolean.FALSE, "weight");
                }
            }
            //选择题
            int size3 = this.getModel().getEntryEntity("scoreselectentryentity").size();
            if (size3 == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap21");
            } else {
                // Collects the ids of the stored score-select rows and takes the largest option
                // count among the map entries keyed by those ids. For example, option lists of 3
                // and 5 give 5; no matching key gives 0.
                List<Long> scoreSelectIdList = SCORE_SELECT.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                int maxOption = INDICATOR_TO_OPTION.entrySet().stream()
                    .filter(entry -> scoreSelectIdList.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .mapToInt(List::size)
                    .filter(option -> option >= 0).max().orElse(0);
                // The grid has fixed columns option0..option19 and score0..score19. Every pair
                // from maxOption upward is hidden: maxOption 5 hides option5 to option19 and
                // score5 to score19, and 0 hides all twenty pairs.
                if (maxOption < 20) {
                    for (int i = maxOption; i < 20; i++) {
                        getView().setVisible(Boolean.FALSE, "option" + i, "score" + i);
                    }
                }
                // Depends on maxOption computed above. This then locks the score cells that lie
                // past each row's own option count.
                this.setOptionDisEnable(maxOption);
                //设置精度
                this.setScoreSelectSc(maxOption);
                //评分方法为2或3时不显示权重
                if (HRStringUtils.equals("2", method) || HRStringUtils.equals("3", method)) {
                    getView().setVisible(Boolean.FALSE, "weightss");
                }
            }
            //都没有选或评分方法为2、3时隐藏分制上方的内容
            boolean showWeight = (size3 == 0 && size == 0) || HRStringUtils.equals("2", method) || HRStringUtils.equals("3", method);
            // When this flag is true, the panel flexpanelap11 is hidden. That happens when both
            // score grids are empty or the method is "2" or "3".
            if (showWeight) {
                getView().setVisible(Boolean.FALSE, "flexpanelap11");
            }
            //分值、选择题都没选时
            if (size3 == 0 && size == 0) {
                // The blank placeholder is shown only when both score grids are empty.
                getView().setVisible(Boolean.TRUE, "blankflexpanelap");
            } else {
                getView().setVisible(Boolean.FALSE, "blankflexpanelap");
            }
        } else {
            // Unknown area codes hide both areas, just like an empty area.
            getView().setVisible(Boolean.FALSE, "opendesignarea", "scorearea");
        }
        // Resets the toggle so that selectvector, which starts the even split, is the visible
        // button on open.
        getView().setVisible(Boolean.FALSE, "selectedvector");
        getView().setVisible(Boolean.TRUE, "selectvector");
    }


    /**
     *  打分选择题设置精度
     * @Description
     * @param _maxOption
     * @return   void
     */
    private void setScoreSelectSc(int _maxOption) {
        // Sets the parent's scoreaccuracy as the "sc" editor property of columns score0 up to
        // score(_maxOption−1) through the client view proxy. For example, _maxOption 3 touches
        // score0, score1 and score2. Nothing happens without a parent or when no option column is
        // shown.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null&&_maxOption>0) {
            int sc = parentView.getModel().getDataEntity().getInt("scoreaccuracy");
            ClientViewProxy clientViewProxy = (ClientViewProxy)getView().getService(IClientViewProxy.class);
            for (int i = 0; i < _maxOption; i++) {
                clientViewProxy.invokeControlMethod("scoreselectentryentity", "setColEditorProp",
                    new Object[] {"score" + i, "sc", sc});
            }
        }
    }


    /**
     *   打分数字题设置精度
     * @Description
     * @return   void
     */
    private void setScoreNumberSc() {
        // Applies the same parent precision to the five numeric columns, which are the same keys
        // listed in NUMBER_INDICATOR_LIST.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            int sc = parentView.getModel().getDataEntity().getInt("scoreaccuracy");
            ClientViewProxy clientViewProxy = (ClientViewProxy)getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                new Object[] {"maximum", "sc", sc});
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                new Object[]{"minimum", "sc", sc});
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                new Object[] {"defaultmum", "sc", sc});
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                new Object[] {"needresscorebelow", "sc", sc});
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                new Object[] {"needresscorehigh", "sc", sc});

        }
    }


    /**
     * For each score-select row, disables the score cells from that row's own option count up to
     * _maxOption. A row with 3 options, when the widest row has 5, gets score3 and score4 locked.
     * The row index is passed to setEnable, so the lock applies to that row only. This runs only
     * with at least two rows and _maxOption above one.
     */
    private void setOptionDisEnable(int _maxOption) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("scoreselectentryentity");
        if (rows != null && rows.size() > 1 && _maxOption > 1) {
            for (int i = 0; i < rows.size(); i++) {
                // The lookup key is this form's indicatorss field, matched against the map keyed
                // by the parent option rows' indicator ids. Rows whose id is 0, or that have no
                // mapped options, are left unchanged.
                long indicatorId = rows.get(i).getLong("indicatorss");
                if (indicatorId != 0) {
                    List<DynamicObject> options = INDICATOR_TO_OPTION.get(indicatorId);
                    if (options != null && options.size() != 0) {
                        if (options.size() < _maxOption) {
                            for (int o = options.size(); o < _maxOption; o++) {
                                this.getView().setEnable(Boolean.FALSE, i, "score" + o);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes hyperlink clicks from all five grids to hyperLinkClick. Routes clicks on the five
     * batch labels and the two vector buttons to click, which switches on these same control keys.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //开放型设计 选择题
        EntryGrid  entry = this.getView().getControl("openselectentryentity");
        entry.addHyperClickListener(this);
        //开放型设计 多选题
        EntryGrid  openMultiEntry = this.getView().getControl("openmultientryentity");
        openMultiEntry.addHyperClickListener(this);
        //开放型设计 文字简答题
        EntryGrid  answerEntry = this.getView().getControl("openanswerentryentity");
        answerEntry.addHyperClickListener(this);
        //打分制 数字指标
        EntryGrid  scoreEntry = this.getView().getControl("scorenumberentryentity");
        scoreEntry.addHyperClickListener(this);
        //打分制 选择指标
        EntryGrid scoreSelectEntry = this.getView().getControl("scoreselectentryentity");
        scoreSelectEntry.addHyperClickListener(this);
        Label label = this.getView().getControl("batchset");
        label.addClickListener(this);
        //分录 多选题
        Label labelOpenMulti = this.getView().getControl("batchsetom");
        labelOpenMulti.addClickListener(this);
        //分录 简答题
        Label labelOpenAnswer = this.getView().getControl("batchsetoa");
        labelOpenAnswer.addClickListener(this);
        //分录 数字指标
        Label labelScoreNumber = this.getView().getControl("batchsetsn");
        labelScoreNumber.addClickListener(this);
        //分录 选择指标
        Label labelScoreSelect = this.getView().getControl("batchsetss");
        labelScoreSelect.addClickListener(this);
        Vector vector = this.getView().getControl("selectedvector");
        vector.addClickListener(this);
        Vector selectVector = this.getView().getControl("selectvector");
        selectVector.addClickListener(this);
    }

    /**
     * 获取选择指标所有的选项及分值，并打开选项设置页
     *
     * @param entry
     */
    private void showScoreSelectOptionForm(DynamicObject entry) {
        // Reads option0..option19 in order and stops at the first empty name, so options after a
        // gap are not passed. Each kept option becomes a map with its name under "name" and its
        // score under "number". With no options, no form opens.
        List<Map<String, Object>> optionList = new ArrayList<>(10);
        for (int i = 0; i < 20; i++) {
            String option = entry.getString("option" + i);
            if (!HRStringUtils.isEmpty(option)) {
                BigDecimal score = entry.getBigDecimal("score" + i);
                Map<String, Object> map = new HashMap<>(2);
                map.put("name", option);
                map.put("number", score);
                optionList.add(map);
            } else {
                break;
            }
        }
        if (optionList.size() == 0) {
            return;
        }
        String selectReason = entry.getString("needreasonoptionss");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_selectoptions");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id "needreasonoptionss" sends the result to the closedCallBack branch,
        // which writes it to the current score-select row.
        CloseCallBack callBack = new CloseCallBack(this, "needreasonoptionss");
        parameter.setCloseCallBack(callBack);
        parameter.setCustomParam("option", optionList);
        parameter.setCustomParam("needreasonoption", selectReason);
        // Marks this call with indicatortype "2", a list of maps and the parent's precision. The
        // open-design links send "1" and a joined string instead.
        parameter.setCustomParam("indicatortype", "2");
        parameter.setCustomParam("scoreaccuracy", getView().getParentView().getModel().getDataEntity().getInt("scoreaccuracy"));
        this.getView().showForm(parameter);
    }

    /**
     *
     *  根据指标id,获取父页面选项分录中的选项名称
     * @Description
     * @param indicatorId
     * @return   java.lang.String
     */
    private String getOptionsByIndicatorId(long indicatorId) {
        // Reads the parent's option rows directly rather than using INDICATOR_TO_OPTION. It
        // filters them by indicator id, orders them by optsindicaseq and joins optname with ";",
        // so Yes, No, Maybe become "Yes;No;Maybe". Returns null for id 0 or when there is no
        // parent.
        if (indicatorId == 0) {
            return null;
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }
        DynamicObjectCollection optionRows = parentView.getModel().getEntryEntity("optentryentity");
        return optionRows.stream()
            .filter(entry -> indicatorId == entry.getLong("indicator"))
            .sorted((option1, option2) -> Integer.compare(option1.getInt("optsindicaseq"), option2.getInt("optsindicaseq")))
            .map(entry -> entry.getString("optname"))
            .collect(Collectors.joining(";"));
    }

    /**
     * Each batch label opens a batch form whose callback id is the grid key, so closedCallBack can
     * dispatch by grid. selectvector asks to split the weight evenly; selectedvector only swaps
     * the two buttons back.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            //分录 选择题
            case "batchset": {
                // The select and multiple-select grids share one batch form and are told apart
                // only by the callback id.
                this.showBatchSetForm("soeem_batchsettingselect", "openselectentryentity");
                break;
            }
            //分录 多选题
            case "batchsetom": {
                this.showBatchSetForm("soeem_batchsettingselect", "openmultientryentity");
                break;
            }
            //分录 简答题
            case "batchsetoa": {
                this.showBatchSetForm("soeem_batchsettingsmall", "openanswerentryentity");
                break;
            }
            //分录 数字指标
            case "batchsetsn": {
                this.showBatchSetForm("soeem_batchsettingscore", "scorenumberentryentity");
                break;
            }
            //分录 选择指标
            case "batchsetss": {
                this.showBatchSetForm("soeem_batchsettingscorem", "scoreselectentryentity");
                break;
            }
            case "selectvector": {
                this.showConfirmForm();
                break;
            }
            case "selectedvector": {
                this.getView().setVisible(Boolean.FALSE, "selectedvector");
                this.getView().setVisible(Boolean.TRUE, "selectvector");
                break;
            }
            default:
        }
    }

    /**
     * Acts only on Yes for the "selectvector" confirm. It reads the even share cached by
     * showConfirmForm and writes it into every number row's weight and every select row's
     * weightss. Without a cached value nothing changes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if (HRStringUtils.equals("selectvector", callBackId)) {
                String cache = this.getPageCache().get("weight");
                if (HRStringUtils.isNotEmpty(cache)) {
                    BigDecimal weight = new BigDecimal(cache);
                    int numberSize = this.getModel().getEntryEntity("scorenumberentryentity").size();
                    if (numberSize > 0) {
                        for (int i = 0; i < numberSize; i++) {
                            this.getModel().setValue("weight", weight, i);
                        }
                    }
                    int size = this.getModel().getEntryEntity("scoreselectentryentity").size();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            this.getModel().setValue("weightss", weight, i);
                        }
                    }
                    Label label = this.getView().getControl("labelap32");
                    // The label shows the share times the row count rather than a fresh sum. For
                    // example, 33.33 × 3 gives "99.99%", while the ceiling share 33.34 × 3 gives
                    // "100.02%".
                    BigDecimal totalWeight = weight.multiply(new BigDecimal(numberSize + size));
                    label.setText(totalWeight.setScale(2, RoundingMode.HALF_UP) + "%");
                    // Showing selectedvector marks that the even split is applied; setVector swaps
                    // the buttons back once a weight departs from the share.
                    this.getView().setVisible(Boolean.TRUE, "selectedvector");
                    this.getView().setVisible(Boolean.FALSE, "selectvector");
                }
            }
        }
    }

    /**
     * Counts the rows of both score grids and does nothing when there are none. The even share is
     * 100 divided by the count to two decimals, rounded by the parent's carrytype: "20" rounds up,
     * "30" rounds down, and anything else, including the "10" default used without a parent,
     * rounds half up. For example, 3 rows give 33.34, 33.33 and 33.33; 8 rows give 12.50 in every
     * mode.
     */
    private void showConfirmForm() {
        DynamicObjectCollection numberEntity = this.getView().getModel().getEntryEntity("scorenumberentryentity");
        DynamicObjectCollection selectEntity = this.getView().getModel().getEntryEntity("scoreselectentryentity");
        int indicatorNumber = numberEntity.size() + selectEntity.size();
        if (indicatorNumber > 0) {
            IFormView parentView = this.getView().getParentView();
            String carryType = "10";
            if (parentView != null) {
                carryType = parentView.getModel().getDataEntity().getString("carrytype");
            }
            BigDecimal weight = BigDecimal.ZERO;
            if (HRStringUtils.equals("20", carryType)) {
                weight = new BigDecimal(100).divide(new BigDecimal(indicatorNumber), 2, RoundingMode.CEILING);
            } else if (HRStringUtils.equals("30", carryType)) {
                weight = new BigDecimal(100).divide(new BigDecimal(indicatorNumber), 2, RoundingMode.FLOOR);
            } else {
                weight = new BigDecimal(100).divide(new BigDecimal(indicatorNumber), 2, RoundingMode.HALF_UP);
            }
            // Kept as a string so that confirmCallBack applies exactly the value shown in the
            // prompt, and setVector can compare later edits against it.
            this.getPageCache().put("weight", weight.toString());
            String message = String.format(ResManager.loadKDString("所有指标将均分权重“%s”，确认继续？", "SetIndicatorPlugin_0", "sihc-soeem-formplugin", new Object[0]), weight.toString() + "%");
            // The listener id "selectvector" is the id that confirmCallBack checks before applying
            // the weights.
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("selectvector", this));
        }

    }

    /**
     * 打开指标批量设置页
     *
     * @param formId
     * @param callBackId
     */
    private void showBatchSetForm(String formId, String callBackId) {
        // Requires at least one selected row in the target grid; otherwise it shows a tip and
        // returns. Every batch form receives the parent's scoreaccuracy and calcmethod.
        if (HRStringUtils.isEmpty(formId) || HRStringUtils.isEmpty(callBackId)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)this.getControl(callBackId);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SetIndicatorPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, callBackId);
        parameter.setCloseCallBack(callBack);
        int sc = this.getView().getParentView().getModel().getDataEntity().getInt("scoreaccuracy");
        parameter.setCustomParam("scoreaccuracy", sc);
        String method = this.getView().getParentView().getModel().getDataEntity().getString("calcmethod");
        parameter.setCustomParam("calcmethod", method);
        //选择指标批量设置传所有选项选项
        if (HRStringUtils.equals(formId, "soeem_batchsettingscorem")) {
            // Only the score-select batch form also gets the deduplicated option names of the
            // selected rows, serialized to Base64.
            parameter.setCustomParam("optname", SerializationUtils.serializeToBase64(this.getAllOptionName(selectRows)));
        }
        this.getView().showForm(parameter);
    }

    /**
     * Batch callbacks carry a grid key and are handed to the helper with that key. Option-form
     * callbacks carry a field key. For the three reason-option ids, an empty return leaves
     * everything unchanged; otherwise the string is written to the matching grid's current row,
     * and the helper updates that row's isresrequired, isresrequiredom or isresrequiredss field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "openselectentryentity":
                SetIndicatorHelper.batchSettingOpenSelect(this.getView(), closedCallBackEvent, actionId);
                break;
            case "openmultientryentity":
                SetIndicatorHelper.batchSettingOpenMultiSelect(this.getView(), closedCallBackEvent, actionId);
                break;
            case "openanswerentryentity":
                SetIndicatorHelper.batchSettingOpenAnswer(this.getView(), closedCallBackEvent, actionId);
                break;
            case "scorenumberentryentity":
                SetIndicatorHelper.batchSettingScoreNumber(this.getView(), closedCallBackEvent, actionId);
                break;
            case "scoreselectentryentity":
                SetIndicatorHelper.batchSettingScoreSelect(this.getView(), closedCallBackEvent, actionId);
                break;
            case "needreasonoption": {
                String returnData = (String)closedCallBackEvent.getReturnData();
                if (HRStringUtils.isEmpty(returnData)) {
                    return;
                }
                // Writes to the grid's current row index, not to a row index carried with the
                // callback.
                int index = this.getView().getModel().getEntryCurrentRowIndex("openselectentryentity");
                this.getView().getModel().setValue("needreasonoption", returnData, index);
                SetIndicatorHelper.setReasonRequired(returnData, getView(), index, "isresrequired");
                break;
            }
            case "needreasonoptionom": {
                String returnData = (String)closedCallBackEvent.getReturnData();
                if (HRStringUtils.isEmpty(returnData)) {
                    return;
                }
                int index = this.getView().getModel().getEntryCurrentRowIndex("openmultientryentity");
                this.getView().getModel().setValue("needreasonoptionom", returnData, index);
                SetIndicatorHelper.setReasonRequired(returnData, getView(), index, "isresrequiredom");
                break;
            }
            case "needreasonoptionss": {
                String returnData = (String)closedCallBackEvent.getReturnData();
                if (HRStringUtils.isEmpty(returnData)) {
                    return;
                }
                int index = this.getView().getModel().getEntryCurrentRowIndex("scoreselectentryentity");
                this.getView().getModel().setValue("needreasonoptionss", returnData, index);
                SetIndicatorHelper.setReasonRequired(returnData, getView(), index, "isresrequiredss");
                break;
            }
            default:
        }

    }

    /**
     * Dispatches by key prefix in a fixed order, so one branch serves a family of keys. For
     * example, weight and weightss both hit the weight branch; needreasonoption,
     * needreasonoptionom and needreasonoptionss hit the option branch; and score0..score19 hit the
     * option-score branch. Numeric keys such as needresscorehigh reach the exact
     * NUMBER_INDICATOR_LIST match only because no prefix above fits them, so reordering or adding
     * prefixes can reroute keys.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // The change set is read before the name check, and only its first change is passed on.
        ChangeData changeData = args.getChangeSet()[0];
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        //开放型设计
        if (HRStringUtils.startsWithIgnoreCase(name, "isrequired")) {
            SetIndicatorHelper.syncIndicatorToParent(getView(), "isrequired", changeData);
            return;
        }
        if (HRStringUtils.startsWithIgnoreCase(name, "pclayout")) {
            SetIndicatorHelper.syncIndicatorToParent(getView(), "pclayout", changeData);
            return;
        }
        if (HRStringUtils.startsWithIgnoreCase(name, "moblayout")) {
            SetIndicatorHelper.syncIndicatorToParent(getView(), "moblayout", changeData);
            return;
        }
        //选项：isneedresopt
        if (HRStringUtils.startsWithIgnoreCase(name, "needreasonoption")) {
            // Every reason-option field syncs to the parent option field isneedresopt.
            SetIndicatorHelper.syncOptionToParent(getView(), "isneedresopt", changeData);
            return;
        }
        //指标：isresrequired
        if (HRStringUtils.startsWithIgnoreCase(name, "isresrequired")) {
            SetIndicatorHelper.syncIndicatorToParent(getView(), "isresrequired", changeData);
            return;
        }
        //打分制 权重
        if (HRStringUtils.startsWithIgnoreCase(name, "weight")) {
            //打分制
            SetIndicatorHelper.syncIndicatorToParent(getView(), "weight", changeData);
            // Weight edits also decide the vector-button state and recompute the total label from
            // the grids.
            this.setVector(changeData);
            this.setShowWeight();
            return;
        }
        //选项得分
        if (HRStringUtils.startsWithIgnoreCase(name, "score")) {
            // The changed field name is passed along so the helper receives which score column
            // changed.
            SetIndicatorHelper.syncOptionScoreToParent(getView(), "optscore", changeData, name);
            return;
        }
        if (NUMBER_INDICATOR_LIST.contains(name)) {
            SetIndicatorHelper.syncIndicatorToParent(getView(), name, changeData);
            // Numeric fields are synced to the parent under their own key, then the
            // reason-required setting is updated from the same change.
            SetIndicatorHelper.setNumberReasonRequired(getView(), name, changeData);
        }
    }

    /**
     * 显示权重
     */
    private void setShowWeight() {
        // Recomputes the total from this form's current values: weight for number rows plus
        // weightss for select rows. For example, 50 + 25.5 shows "75.50%". Unlike setWeightNumber,
        // it always writes the label, so a zero total shows "0.00%".
        BigDecimal weight = BigDecimal.ZERO;
        DynamicObjectCollection numberRows = this.getModel().getEntryEntity("scorenumberentryentity");
        if (numberRows != null && numberRows.size() > 0) {
            weight = numberRows.stream()
                .map(dy -> dy.getBigDecimal("weight"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        DynamicObjectCollection selectRows = this.getModel().getEntryEntity("scoreselectentryentity");
        if (selectRows != null && selectRows.size() > 0) {
            weight = weight.add(selectRows.stream()
                .map(dy -> dy.getBigDecimal("weightss"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        }

        Label label = this.getView().getControl("labelap32");
        label.setText(weight.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%");

    }

    /**
     * 权重与缓存的均分权重不一致时，恢复均分按钮
     *
     * @param changeData
     */
    private void setVector(ChangeData changeData) {
        // Shows selectvector again whenever an edit departs from the cached even share: when there
        // is no cache, when the value was cleared, or when its string form differs from the cached
        // one. A matching value leaves the buttons as they were. The comparison is textual, so the
        // cached "33.33" matches only a new value that prints as 33.33.
        Object newValue = changeData.getNewValue();
        if (newValue != null) {
            String weight = this.getPageCache().get("weight");
            if (HRStringUtils.isEmpty(weight)) {
                this.getView().setVisible(Boolean.FALSE, "selectedvector");
                this.getView().setVisible(Boolean.TRUE, "selectvector");
            } else if (!HRStringUtils.equals(weight, newValue.toString())) {
                this.getView().setVisible(Boolean.FALSE, "selectedvector");
                this.getView().setVisible(Boolean.TRUE, "selectvector");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "selectedvector");
            this.getView().setVisible(Boolean.TRUE, "selectvector");
        }

    }


    /**
     * In view status links do nothing. Each reason-option link opens the options form with the
     * field key as the callback id, so closedCallBack writes the choice back to that same field.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldKey = hyperLinkClickEvent.getFieldName();
        // Status is compared by enum name.
        if (HRStringUtils.equals(OperationStatus.VIEW.name(), this.getView().getFormShowParameter().getStatus().name())) {
            return;
        }
        int row = hyperLinkClickEvent.getRowIndex();

        //选择题
        if (HRStringUtils.equals("needreasonoption", fieldKey)) {
            DynamicObject entry = getView().getModel().getEntryRowEntity("openselectentryentity", row);
            if (entry == null) {
                return;
            }
            // Open-design select rows look up options by their indicator field, and
            // multiple-select rows by indicatorom. If nothing is found, no form opens.
            String options = this.getOptionsByIndicatorId(entry.getLong("indicator"));
            if (HRStringUtils.isEmpty(options)) {
                return;
            }
            String selectReason = entry.getString("needreasonoption");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soeem_selectoptions");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, fieldKey);
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("option", options);
            parameter.setCustomParam("needreasonoption", selectReason);
            parameter.setCustomParam("indicatortype", "1");
            this.getView().showForm(parameter);

        }
        //多选题
        else if (HRStringUtils.equals("needreasonoptionom", fieldKey)) {
            DynamicObject entry = getView().getModel().getEntryRowEntity("openmultientryentity", row);
            if (entry == null) {
                return;
            }
            String options = this.getOptionsByIndicatorId(entry.getLong("indicatorom"));
            if (HRStringUtils.isEmpty(options)) {
                return;
            }
            String selectReason = entry.getString("needreasonoptionom");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soeem_selectoptions");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, fieldKey);
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("option", options);
            parameter.setCustomParam("needreasonoption", selectReason);
            parameter.setCustomParam("indicatortype", "1");
            this.getView().showForm(parameter);
            //选择题(打分制)
        } else if (HRStringUtils.equals("needreasonoptionss", fieldKey)) {
            DynamicObject entry = getView().getModel().getEntryRowEntity("scoreselectentryentity", row);
            if (entry == null) {
                return;
            }
            // Score-select rows use their own option and score columns rather than the parent's
            // option rows.
            this.showScoreSelectOptionForm(entry);
        }

    }


    /**
     * 获取所有选择指标的选项
     *
     * @param selectRows
     * @return
     */
    private Set<String> getAllOptionName(int[] selectRows) {
        // Collects option0..option19 names across the selected rows, skipping empty names rather
        // than stopping at them, and removes duplicates in first-seen order. For example, rows
        // with Good, Poor and Good, Fair give Good, Poor, Fair. The initial capacity is the row
        // count and serves only as a sizing hint.
        Set<String> allOptionName = new LinkedHashSet<String>(selectRows.length);
        for (int row : selectRows) {
            DynamicObject indicatorRow = this.getModel().getEntryRowEntity("scoreselectentryentity", row);
            for (int i = 0; i < 20; i++) {
                String optionName = indicatorRow.getString("option" + i);
                if (HRStringUtils.isNotEmpty(optionName)) {
                    allOptionName.add(optionName);
                }
            }
        }
        return allOptionName;
    }
}
