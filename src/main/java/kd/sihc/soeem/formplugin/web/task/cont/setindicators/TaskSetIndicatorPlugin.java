/*
 * Builds the indicator-answer settings page for one content row of an evaluation task. Depending
 * on the areacode parameter, it shows either the open-design indicators or the score indicators of
 * that row. beforeBindData walks from this view to its parent and grandparent to find the content
 * row, groups its options by indicator into INDICATOR_TO_OPTION, sorts its indicators into five
 * lists by area and type, and lets EvalTaskSetIndicatorHelper fill the grids from those lists.
 * afterBindData then hides empty panels and unused option columns. Edits go to the parent through
 * propertyChanged, and dialogs report back through closedCallBack and confirmCallBack, with the
 * page cache carrying calcmethod and the last equal-split weight between these events.
 */
package kd.sihc.soeem.formplugin.web.task.cont.setindicators;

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
import kd.sihc.soeem.business.domain.setindicator.EvalTaskSetIndicatorHelper;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * @desc 任务-内容-为指标设置答案表单插件
 */
public class TaskSetIndicatorPlugin extends HRDynamicFormBasePlugin implements HyperLinkClickListener {

    private static final Log LOG = LogFactory.getLog(TaskSetIndicatorPlugin.class);

    // 开放设计-指标的单选集合
    private List<DynamicObject> OPEN_DESIGN_SELECT = new ArrayList<>(10);

    // 开放设计-指标的多选集合
    private List<DynamicObject> OPEN_DESIGN_MULTIPLE_SELECT = new ArrayList<>(10);

    // 开放设计-指标的答案集合
    private List<DynamicObject> OPEN_DESIGN_ANSWER = new ArrayList<>(10);

    // 评分-指标的单选集合
    private List<DynamicObject> SCORE_SELECT = new ArrayList<>(10);

    // 评分-指标的数字集合
    private List<DynamicObject> SCORE_NUMBER = new ArrayList<>(10);

    /**
     * Option rows of the content row grouped by indicator id. Each list is ordered by
     * optsindicaseq because the stream is sorted before groupingBy, and grouping keeps encounter
     * order. The map stays empty when the row has no options, so lookups on it then return null.
     */
    private Map<Long, List<DynamicObject>> INDICATOR_TO_OPTION = new HashMap<>(16);

    /**
     * Number-indicator fields that propertyChanged syncs under their own names and also passes to
     * setNumberReasonRequired. They are matched by exact name, unlike the prefix checks that come
     * before them.
     */
    private List<String> NUMBER_INDICATOR_LIST =
        Arrays.asList("maximum", "minimum", "defaultmum", "needresscorehigh", "needresscorebelow");

    /**
     * Runs before binding so the grids can be filled from the task's content row. areacode picks
     * the area, and contententryentityid picks the row inside the task view two levels up.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 获取当前页签
        String area = (String)this.getView().getFormShowParameter().getCustomParam("areacode");
        LOG.info("beforeBindData area: {}", area);

        // 获取当前页签行FID
        Long contentId = (Long)this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        LOG.info("beforeBindData contentId: {}", contentId);

        // 获取父级标签视图
        IFormView parentView = this.getView().getParentView();
        // The content row is reached through the task view, which is the parent of the parent
        // view. Without the parent view or the row id there is nothing to load, and calcmethod is
        // then never cached, so afterBindData reads null for it.
        if (parentView == null || contentId == null) {
            return;
        }

        // 获取任务视图
        IFormView evalTaskView = parentView.getParentView();
        if (evalTaskView == null) {
            return;
        }

        // 获取任务标签内容行
        DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
        if (entryRowEntity == null) {
            return;
        }

        // 获取任务标签-内容行-答案集合
        DynamicObjectCollection opEntity = entryRowEntity.getDynamicObjectCollection("optsubentry");
        // The empty default map is only replaced when options exist. For example, options of
        // indicator 7 with sequences 2 and 1 end up as 7 -> [seq 1, seq 2].
        if (opEntity != null && opEntity.size() > 0) {
            // 按答案的序号正排
            INDICATOR_TO_OPTION = opEntity.stream().sorted(Comparator.comparingInt(option -> option.getInt("optsindicaseq")))
                .collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
            LOG.info("beforeBindData indicator_to_option: {}", INDICATOR_TO_OPTION);
        }

        // 获取标签-内容行-指标集合
        DynamicObjectCollection entryEntity = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
        // Indicators must be sorted into the lists before showIndicator, because the helper's
        // create methods are handed those lists.
        if (entryEntity != null && entryEntity.size() > 0) {
            LOG.info("beforeBindData entryEntity :{}", entryEntity);
            selectIndicator(entryEntity, area);

            // 显示指标列表
            showIndicator(area);
        }

        // 把计算方式加入到缓存
        String method = entryRowEntity.getString("calcmethod");
        // Cached so afterBindData and showBatchSetForm, which run in later events, can read the
        // row's calculation method.
        this.getPageCache().put("calcmethod", method);
    }

    /**
     * Hands the lists of the current area to the helper that fills the grids. View status is
     * passed only for the select-type grids; the open answer and score number grids get just their
     * lists.
     */
    private void showIndicator(String area) {
        // 判断当前是否为查看状态
        final boolean isViewStatus = OperationStatus.VIEW == getView().getFormShowParameter().getStatus();

        // Any area other than these two fills no grid, leaving afterBindData to hide both areas.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 开放设计
            EvalTaskSetIndicatorHelper.createOpenDesignSelectEntryEntity(getView(), OPEN_DESIGN_SELECT,
                INDICATOR_TO_OPTION, isViewStatus);
            EvalTaskSetIndicatorHelper.createOpenDesignMultipleSelectEntryEntity(getView(), OPEN_DESIGN_MULTIPLE_SELECT,
                INDICATOR_TO_OPTION, isViewStatus);
            EvalTaskSetIndicatorHelper.createOpenDesignAnswerEntryEntity(getView(), OPEN_DESIGN_ANSWER);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // 评分
            EvalTaskSetIndicatorHelper.createScoreNumberEntryEntity(getView(), SCORE_NUMBER);
            EvalTaskSetIndicatorHelper.createScoreSelectEntryEntity(getView(), SCORE_SELECT, INDICATOR_TO_OPTION,
                isViewStatus);
            // Runs after the score grids are filled, but sums weights from the source indicator
            // rows in the lists, not from the grids.
            setWeightNumber();
        }
    }

    /**
     * Sums the weight field of every score number and score select indicator and writes it to
     * labelap32 with two decimals, so 40 + 35.5 gives "75.50%". A total of zero leaves the label
     * untouched, unlike setShowWeight, which always writes it.
     */
    private void setWeightNumber() {
        BigDecimal weight = BigDecimal.ZERO;
        if (SCORE_NUMBER != null && SCORE_NUMBER.size() > 0) {
            weight = SCORE_NUMBER.stream().map(dy -> dy.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        if (SCORE_SELECT != null && SCORE_SELECT.size() > 0) {
            weight = weight.add(
                SCORE_SELECT.stream().map(dy -> dy.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        if (weight.compareTo(BigDecimal.ZERO) > 0) {
            Label label = this.getView().getControl("labelap32");
            label.setText(weight.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%");
        }
    }

    /**
     * Keeps only indicators whose areacode equals the page's area and whose type is not empty.
     * With no area nothing is added, so all five lists stay empty.
     */
    private void selectIndicator(DynamicObjectCollection entryEntity, String area) {
        if (HRStringUtils.isEmpty(area)) {
            return;
        }

        for (DynamicObject entry : entryEntity) {
            // 获取适用区域
            String areaCode = entry.getString("areacode");
            // Rows of the other area in the same content row are skipped here; they belong to the
            // other tab.
            if (HRStringUtils.equals(area, areaCode)) {
                // 获取指标类型
                String indicatorType = entry.getString("indicatortype");

                // 指标加入到列表
                if (HRStringUtils.isNotEmpty(indicatorType)) {
                    addIndicatorToList(area, indicatorType, entry);
                }
            }
        }
    }

    /**
     * Files a row by area, then by type code. In the score area, "A" goes to SCORE_SELECT and "C"
     * to SCORE_NUMBER. In the open-design area, "A", "B" and "D" go to the single, multiple and
     * answer lists. Any other type or area is dropped silently.
     */
    private void addIndicatorToList(String area, String indicatorType, DynamicObject entry) {
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // 如果是单选等级指标，则加入单选等级指标的集合
            if (HRStringUtils.equals("A", indicatorType)) {
                SCORE_SELECT.add(entry);
            } else if (HRStringUtils.equals("C", indicatorType)) {
                // 如果是数字，则加入数字指标的集合
                SCORE_NUMBER.add(entry);
            }
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 开放设计
            // 如果是单选，则加入单选指标的集合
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
     * Runs after the grids are bound, so it can size the page by the rows actually created. It
     * shows the panel of the current area, hides group panels that have no rows, and shows the
     * blank panel when the area has no rows at all.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取当前页签
        String area = (String)this.getView().getFormShowParameter().getCustomParam("areacode");
        // No area hides both areas; an unknown area is handled the same way in the final branch.
        if (HRStringUtils.isEmpty(area)) {
            this.getView().setVisible(false, "opendesignarea", "scorearea");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 开放设计
            this.getView().setVisible(true, "opendesignarea");
            this.getView().setVisible(false, "scorearea");

            int size = this.getModel().getEntryEntity("openselectentryentity").size();
            // Each open-design group panel is hidden on its own, so a row type with no indicators
            // leaves no empty grid behind.
            if (size == 0) {
                // 未加载单选组，则隐藏单选组
                this.getView().setVisible(false, "flexpanelap");
            }

            int multiSize = this.getModel().getEntryEntity("openmultientryentity").size();
            if (multiSize == 0) {
                // 未加载多选组，则隐藏多选组
                this.getView().setVisible(false, "flexpanelap1");
            }

            int answerSize = this.getModel().getEntryEntity("openanswerentryentity").size();
            if (answerSize == 0) {
                // 未加载问答组，则隐藏问答组
                this.getView().setVisible(false, "flexpanelap2");
            }

            // The blank message appears only when all three open-design grids are empty.
            if (size == 0 && multiSize == 0 && answerSize == 0) {
                // 3个都找不到，则显示空白信息
                this.getView().setVisible(true, "blankflexpanelap");
            } else {
                this.getView().setVisible(false, "blankflexpanelap");
            }

        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // 评分
            this.getView().setVisible(true, "scorearea");
            this.getView().setVisible(false, "opendesignarea");

            // Read from the cache filled in beforeBindData. It is null if that method returned
            // early, and then no weight column is hidden.
            final String method = this.getPageCache().get("calcmethod");

            // The number grid's decimal places are set only when it has rows. Its weight column is
            // hidden for calculation method "2" or "3".
            int size = this.getModel().getEntryEntity("scorenumberentryentity").size();
            if (size == 0) {
                this.getView().setVisible(false, "flexpanelap7");
            } else {
                setScoreNumberSc();
                if (HRStringUtils.equals("2", method) || HRStringUtils.equals("3", method)) {
                    this.getView().setVisible(false, "weight");
                }
            }

            int selectSize = this.getModel().getEntryEntity("scoreselectentryentity").size();
            if (selectSize == 0) {
                this.getView().setVisible(false, "flexpanelap21");
            } else {
                // SCORE_SELECT holds the source indicator rows. Their id is matched against the
                // keys of INDICATOR_TO_OPTION to find the largest option count among score select
                // indicators.
                final List<Long> scoreSelectIdList =
                    SCORE_SELECT.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                int maxOption = INDICATOR_TO_OPTION.entrySet().stream()
                    .filter(entry -> scoreSelectIdList.contains(entry.getKey())).map(Map.Entry::getValue)
                    .mapToInt(List::size).filter(option -> option >= 0).max().orElse(0);

                // Each score select row has option0..option19 and score0..score19, and columns
                // from maxOption up are hidden. For option counts 3 and 5, maxOption is 5, so
                // option5..option19 and score5..score19 are hidden. With no matching options
                // maxOption is 0, and all twenty pairs are hidden.
                if (maxOption < 20) {
                    for (int i = maxOption; i < 20; i++) {
                        this.getView().setVisible(false, "option" + i, "score" + i);
                    }
                }

                // Within the visible columns, rows with fewer options than maxOption get their
                // extra score cells disabled, and the visible score columns get the configured
                // decimal places.
                setOptionDisEnable(maxOption);
                setScoreSelectSc(maxOption);
                if (HRStringUtils.equals("2", method) || HRStringUtils.equals("3", method)) {
                    this.getView().setVisible(false, "weightss");
                }
            }

            // The weight summary panel is hidden when there are no score rows, or when the method
            // is "2" or "3".
            if ((selectSize == 0 && size == 0) || HRStringUtils.equals("2", method) || HRStringUtils.equals("3", method)) {
                this.getView().setVisible(false, "flexpanelap11");
            }

            if (selectSize == 0 && size == 0) {
                // 显示空白信息
                this.getView().setVisible(true, "blankflexpanelap");
            } else {
                this.getView().setVisible(false, "blankflexpanelap");
            }

        } else {
            this.getView().setVisible(false, "opendesignarea", "scorearea");
        }

        // Starts with the equal-split button selectvector shown and the filled-state button
        // selectedvector hidden; confirmCallBack and setVector swap them later.
        this.getView().setVisible(false, "selectedvector");
        this.getView().setVisible(true, "selectvector");
    }

    /**
     * Sends the helper's accuracy to the editor of each visible score column,
     * score0..score(maxOption-1), through the client proxy. It returns when there is no parent
     * view or no option column.
     */
    private void setScoreSelectSc(int maxOption) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null || maxOption <= 0) {
            return;
        }

        // 获取小数位数
        int sc = EvalTaskSetIndicatorHelper.getAccuracy(getView());
        final ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);

        for (int i = 0; i < maxOption; i++) {
            clientViewProxy.invokeControlMethod("scoreselectentryentity", "setColEditorProp",
                new Object[] {"score" + i, "sc", sc});
        }
    }

    /**
     * Applies the same decimal accuracy to the five number columns of the score number grid, which
     * are the fields listed in NUMBER_INDICATOR_LIST.
     */
    private void setScoreNumberSc() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }

        // 获取小数位数
        int sc = EvalTaskSetIndicatorHelper.getAccuracy(getView());
        final ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);

        clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
            new Object[] {"maximum", "sc", sc});
        clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
            new Object[] {"minimum", "sc", sc});
        clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
            new Object[] {"defaultmum", "sc", sc});
        clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
            new Object[] {"needresscorebelow", "sc", sc});
        clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
            new Object[] {"needresscorehigh", "sc", sc});

    }

    /**
     * Disables, row by row, the score cells past that row's own option count. With max 5, a row
     * whose indicatorss has 3 options gets score3 and score4 disabled. Rows with no indicator, no
     * options or already max options are skipped. The method returns early when the grid has at
     * most one row or max is at most 1.
     */
    private void setOptionDisEnable(int max) {
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("scoreselectentryentity");
        if (entryEntity == null || entryEntity.size() <= 1 || max <= 1) {
            return;
        }

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject obj = entryEntity.get(i);
            long indicatorId = obj.getLong("indicatorss");
            if (indicatorId != 0) {
                List<DynamicObject> options = INDICATOR_TO_OPTION.get(indicatorId);
                if (options == null || options.size() == 0 || options.size() >= max) {
                    continue;
                }
                // 选项数量小于最大选项的禁用分录的评分
                for (int optIndex = options.size(); optIndex < max; optIndex++) {
                    this.getView().setEnable(false, i, "score" + optIndex);
                }
            }
        }
    }

    /**
     * Registers this plugin for hyperlink cells in the five grids and for plain clicks on the five
     * batch labels and the two vectors. hyperLinkClick and click then dispatch on the field name
     * and the control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 开放设计单选行超链接绑定
        EntryGrid entry = this.getView().getControl("openselectentryentity");
        entry.addHyperClickListener(this);

        // 开放设计多选行超链接绑定
        EntryGrid openMultiEntry = this.getView().getControl("openmultientryentity");
        openMultiEntry.addHyperClickListener(this);

        // 开放设计答案行超链接绑定
        EntryGrid answerEntry = this.getView().getControl("openanswerentryentity");
        answerEntry.addHyperClickListener(this);

        // 评分数字行超链接绑定
        EntryGrid scoreEntry = this.getView().getControl("scorenumberentryentity");
        scoreEntry.addHyperClickListener(this);

        // 评分单选行超链接绑定
        EntryGrid scoreSelectEntry = this.getView().getControl("scoreselectentryentity");
        scoreSelectEntry.addHyperClickListener(this);

        // 开放设计单选超链绑定
        Label label = this.getView().getControl("batchset");
        label.addClickListener(this);

        // 开放设计多选行超链接绑定
        Label label1 = this.getView().getControl("batchsetom");
        label1.addClickListener(this);

        // 开放设计答案行超链绑定
        Label label2 = this.getView().getControl("batchsetoa");
        label2.addClickListener(this);

        // 评分数字行超链绑定
        Label label3 = this.getView().getControl("batchsetsn");
        label3.addClickListener(this);

        // 评分单选行超链绑定
        Label label4 = this.getView().getControl("batchsetss");
        label4.addClickListener(this);

        Vector vector = this.getView().getControl("selectedvector");
        vector.addClickListener(this);

        Vector selectVector = this.getView().getControl("selectvector");
        selectVector.addClickListener(this);
    }

    /**
     * Builds name/number pairs from option0..option19 and score0..score19 of a score select row.
     * It stops at the first empty option, so options after a gap are not sent. With no options, no
     * dialog opens.
     */
    private void showScoreSelectOptionForm(DynamicObject entry) {
        List<Map<String, Object>> optionList = new ArrayList<>(10);
        // 指标答案和分数组装
        for (int i = 0; i < 20; i++) {
            String option = entry.getString("option" + i);
            if (HRStringUtils.isEmpty(option)) {
                break;
            }

            BigDecimal score = entry.getBigDecimal("score" + i);

            Map<String, Object> map = new HashMap<>(2);
            map.put("name", option);
            map.put("number", score);

            optionList.add(map);
        }

        if (optionList.size() == 0) {
            return;
        }

        // 获取必填原因的显示选项
        final String selectReason = entry.getString("needreasonoptionss");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_taskselectoptions");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // This callback id matches the needreasonoptionss case in closedCallBack, which writes the
        // choice back to the current score select row.
        CloseCallBack callBack = new CloseCallBack(this, "needreasonoptionss");
        parameter.setCloseCallBack(callBack);
        parameter.setCustomParam("option", optionList);
        parameter.setCustomParam("needreasonoption", selectReason);

        // Unlike the open-design dialogs, which get type "1" and a joined string, this one gets
        // type "2", a list of maps and the score accuracy.
        parameter.setCustomParam("indicatortype", "2");
        parameter.setCustomParam("scoreaccuracy", EvalTaskSetIndicatorHelper.getAccuracy(getView()));

        this.getView().showForm(parameter);
    }

    /**
     * Rebuilds the option names of one indicator from the task's content row, not from
     * INDICATOR_TO_OPTION. Names are joined with ";" in optsindicaseq order, so Yes (seq 1) and No
     * (seq 2) give "Yes;No". Returns null for id 0 or when a view, the row id or the row is
     * missing, and an empty string when no option matches.
     */
    private String getOptionsByIndicatorId(long indicatorId) {
        if (indicatorId == 0L) {
            return null;
        }

        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }

        // 获取当前页签行FID
        Long contentId = (Long)this.getView().getFormShowParameter().getCustomParam("contententryentityid");

        // 获取任务视图
        IFormView evalTaskView = parentView.getParentView();
        if (evalTaskView == null || contentId == null) {
            return null;
        }

        // 获取任务标签内容行
        DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
        if (entryRowEntity == null) {
            return null;
        }

        // 获取任务标签-内容行-答案集合
        DynamicObjectCollection entryEntity = entryRowEntity.getDynamicObjectCollection("optsubentry");

        return entryEntity.stream().filter(entry -> indicatorId == entry.getLong("indicator"))
            .sorted(Comparator.comparingInt(option -> option.getInt("optsindicaseq"))).map(entry -> entry.getString("optname"))
            .collect(Collectors.joining(";"));
    }

    /**
     * Routes label and vector clicks. Each batch label opens its batch form with its grid key as
     * the callback id, selectvector starts the equal-weight confirmation, and selectedvector only
     * swaps the two vectors back.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        final String key = control.getKey();

        switch (key) {
            case "batchset":
                // 开放设计单选超链绑定
                showBatchSetForm("soeem_taskbatchsetoselect", "openselectentryentity");
                break;
            case "batchsetom":
                // 开放设计多选行超链接绑定
                showBatchSetForm("soeem_taskbatchsetoselect", "openmultientryentity");
                break;
            case "batchsetoa":
                // 开放设计答案行超链绑定
                showBatchSetForm("soeem_taskbatchsetoanswer", "openanswerentryentity");
                break;
            case "batchsetsn":
                // 评分数字行超链绑定
                showBatchSetForm("soeem_taskbatchsetsnumber", "scorenumberentryentity");
                break;
            case "batchsetss":
                // 评分单选行超链绑定
                showBatchSetForm("soeem_taskbatchsetsselect", "scoreselectentryentity");
                break;
            case "selectvector":
                // 一键均分
                showConfirmForm();
                break;
            case "selectedvector":
                // 隐藏按钮
                this.getView().setVisible(false, "selectedvector");
                this.getView().setVisible(true, "selectvector");
                break;
            default:
                break;
        }
    }

    /**
     * Applies the equal weight once the dialog opened by showConfirmForm, under callback id
     * selectvector, returns Yes. The weight is taken from the page cache rather than recomputed,
     * so it is the figure the message showed.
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
                    // 数字分录刷新权重
                    int numberSize = this.getModel().getEntryEntity("scorenumberentryentity").size();
                    if (numberSize > 0) {
                        for (int i = 0; i < numberSize; i++) {
                            // The same weight goes to every row. The number grid stores it in
                            // weight and the select grid in weightss.
                            this.getModel().setValue("weight", weight, i);
                        }
                    }

                    // 单选分录刷新权重
                    int selectSize = this.getModel().getEntryEntity("scoreselectentryentity").size();
                    if (selectSize > 0) {
                        for (int i = 0; i < selectSize; i++) {
                            this.getModel().setValue("weightss", weight, i);
                        }
                    }

                    Label label = this.getView().getControl("labelap32");
                    // The label shows the per-row weight times the row count, so rounding can make
                    // the total differ from 100. For example, 33.34 × 3 shows "100.02%" and 33.33
                    // × 3 shows "99.99%".
                    BigDecimal totalWeight = weight.multiply(new BigDecimal(numberSize + selectSize));
                    label.setText(totalWeight.setScale(2, BigDecimal.ROUND_HALF_UP) + "%");

                    // 显示填充后的按钮
                    this.getView().setVisible(true, "selectedvector");
                    this.getView().setVisible(false, "selectvector");
                }
            }
        }
    }

    /**
     * Splits 100 evenly across all score number and score select rows, to two decimals, rounding
     * by the carry type from the helper, then asks the user to confirm. With no rows nothing
     * happens, which also keeps the division away from zero.
     */
    private void showConfirmForm() {
        // 获取数字分录和单选分录
        final DynamicObjectCollection numberEntity = this.getView().getModel().getEntryEntity("scorenumberentryentity");
        final DynamicObjectCollection selectEntity = this.getView().getModel().getEntryEntity("scoreselectentryentity");

        // 计算总的指标个数
        int indicatorNumber = numberEntity.size() + selectEntity.size();
        if (indicatorNumber > 0) {

            // 进入编辑，获取父视图-标签视图
            IFormView parentView = this.getView().getParentView();
            // Without a parent view the default "10" is kept, which falls through to half-up
            // rounding below.
            String carryType = "10";
            if (parentView != null) {
                // 获取取舍类型
                carryType = EvalTaskSetIndicatorHelper.getCarryType(getView());
            }

            // 进位类型
            BigDecimal weight = BigDecimal.ZERO;
            // For 3 rows, 100/3 gives 33.34 under "20" (ceiling), 33.33 under "30" (floor), and
            // 33.33 with half-up for any other type.
            if (HRStringUtils.equals("20", carryType)) {
                // 如果是进位，则均值的时候向上取值
                weight = new BigDecimal(100).divide(new BigDecimal(indicatorNumber), 2, RoundingMode.CEILING);
            } else if (HRStringUtils.equals("30", carryType)) {
                // 如果是舍去，则均值的时候向下取值
                weight = new BigDecimal(100).divide(new BigDecimal(indicatorNumber), 2, RoundingMode.FLOOR);
            } else {
                weight = new BigDecimal(100).divide(new BigDecimal(indicatorNumber), 2, RoundingMode.HALF_UP);
            }

            // 当前权重加入缓存
            this.getPageCache().put("weight", weight.toString());

            String message = String.format(
                ResManager.loadKDString("所有指标将均分权重，均分权重为%s，是否确定？", "TaskSetIndicatorPlugin_0", "sihc-soeem-formplugin", new Object[0]),
                weight + "%");
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("selectvector", this));
        }

    }

    /**
     * callBackId is also the key of the grid whose selected rows are required, and the action id
     * closedCallBack uses to pick the helper's batch method. The dialog gets the score accuracy
     * and the cached calcmethod.
     */
    private void showBatchSetForm(String formId, String callBackId) {
        if (HRStringUtils.isEmpty(formId) || HRStringUtils.isEmpty(callBackId)) {
            return;
        }

        final EntryGrid entryGrid = this.getControl(callBackId);
        int[] selectRows = entryGrid.getSelectRows();

        // The dialog opens only when at least one row is selected; otherwise a tip is shown.
        if (selectRows == null || selectRows.length == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskSetIndicatorPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, callBackId);
        parameter.setCloseCallBack(callBack);

        int sc = EvalTaskSetIndicatorHelper.getAccuracy(getView());

        parameter.setCustomParam("scoreaccuracy", sc);

        parameter.setCustomParam("calcmethod", this.getPageCache().get("calcmethod"));

        // Only the score select batch form also gets the distinct option names of the selected
        // rows, serialized to Base64.
        if (HRStringUtils.equals(formId, "soeem_taskbatchsetsselect")) {
            parameter.setCustomParam("optname", SerializationUtils.serializeToBase64(getAllOptionName(selectRows)));
        }
        this.getView().showForm(parameter);
    }

    /**
     * Dispatches on the action id given when each dialog was opened. Grid keys go to the helper's
     * batch methods. The three reason-option ids write the returned selection to the current row
     * of their grid, then let the helper set that row's reason-required field. An empty return
     * leaves the row unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
            case "openselectentryentity":
                EvalTaskSetIndicatorHelper.batchSettingOpenSelect(getView(), closedCallBackEvent, actionId);
                break;
            case "openmultientryentity":
                EvalTaskSetIndicatorHelper.batchSettingOpenMultiSelect(getView(), closedCallBackEvent, actionId);
                break;
            case "openanswerentryentity":
                EvalTaskSetIndicatorHelper.batchSettingOpenAnswer(getView(), closedCallBackEvent, actionId);
                break;
            case "scorenumberentryentity":
                EvalTaskSetIndicatorHelper.batchSettingScoreNumber(getView(), closedCallBackEvent, actionId);
                break;
            case "scoreselectentryentity":
                EvalTaskSetIndicatorHelper.batchSettingScoreSelect(getView(), closedCallBackEvent, actionId);
                break;
            case "needreasonoption":
                String returnData = (String)closedCallBackEvent.getReturnData();

                if (HRStringUtils.isEmpty(returnData)) {
                    return;
                }
                // 获取当前行
                int index = this.getView().getModel().getEntryCurrentRowIndex("openselectentryentity");

                // 设置当前指标的必填原因的选项
                this.getView().getModel().setValue("needreasonoption", returnData, index);

                // 设置当前行如果有原因，则结果必填为true
                EvalTaskSetIndicatorHelper.setReasonRequired(returnData, this.getView(), index, "isresrequired");
                break;
            case "needreasonoptionom":
                String multiReturnData = (String)closedCallBackEvent.getReturnData();

                if (HRStringUtils.isEmpty(multiReturnData)) {
                    return;
                }
                // 获取当前行
                int multiIndex = this.getView().getModel().getEntryCurrentRowIndex("openmultientryentity");

                // 设置当前指标的必填原因的选项
                this.getView().getModel().setValue("needreasonoptionom", multiReturnData, multiIndex);

                // 设置当前行如果有原因，则结果必填为true
                EvalTaskSetIndicatorHelper.setReasonRequired(multiReturnData, this.getView(), multiIndex,
                    "isresrequiredom");
                break;
            case "needreasonoptionss":
                String scoreReturnData = (String)closedCallBackEvent.getReturnData();

                if (HRStringUtils.isEmpty(scoreReturnData)) {
                    return;
                }
                // 获取当前行
                int scoreIndex = this.getView().getModel().getEntryCurrentRowIndex("scoreselectentryentity");

                // 设置当前指标的必填原因的选项
                this.getView().getModel().setValue("needreasonoptionss", scoreReturnData, scoreIndex);

                // 设置当前行如果有原因，则结果必填为true
                EvalTaskSetIndicatorHelper.setReasonRequired(scoreReturnData, this.getView(), scoreIndex,
                    "isresrequiredss");
                break;
            default:
        }
    }

    /**
     * Forwards field edits to the parent by name prefix, so one branch covers the same field in
     * every grid; weight and weightss, for example, both reach the weight branch. The first
     * matching prefix wins, and the exact number fields are checked last. Only the first entry of
     * the change set is passed on.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        if (HRStringUtils.isEmpty(name)) {
            return;
        }

        if (HRStringUtils.startsWithIgnoreCase(name, "isrequired")) {
            // 同步结果必填
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(getView(), "isrequired", changeData);
        } else if (HRStringUtils.startsWithIgnoreCase(name, "pclayout")) {
            // 同步标签维护指标集合电脑端左右滑动配置
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(getView(), "pclayout", changeData);
        } else if (HRStringUtils.startsWithIgnoreCase(name, "moblayout")) {
            // 同步标签维护指标集合移动端左右滑动配置
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(getView(), "moblayout", changeData);
        } else if (HRStringUtils.startsWithIgnoreCase(name, "needreasonoption")) {
            // 同步设置任务-内容-指标维护原因适用选项
            EvalTaskSetIndicatorHelper.syncOptionToParent(getView(), "isneedresopt", changeData);
        } else if (HRStringUtils.startsWithIgnoreCase(name, "isresrequired")) {
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(getView(), "isresrequired", changeData);
        } else if (HRStringUtils.startsWithIgnoreCase(name, "weight")) {
            // 同步设置权重
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(getView(), "weight", changeData);
            // After the sync, the vector state and the summed weight label are refreshed from the
            // grids.
            setVector(changeData);
            setShowWeight();
        } else if (HRStringUtils.startsWithIgnoreCase(name, "score")) {
            // Covers score0..score19, and the changed field's name is passed along with the
            // change.
            EvalTaskSetIndicatorHelper.syncOptionScoreToParent(getView(), "optscore", changeData, name);
        } else if (NUMBER_INDICATOR_LIST.contains(name)) {
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(getView(), name, changeData);
            EvalTaskSetIndicatorHelper.setNumberReasonRequired(getView(), name, changeData);
        }
    }

    /**
     * Recomputes the total from the current grid values, reading weight from the number grid and
     * weightss from the select grid, and always writes it. For example, 25 + 25 + 50 gives
     * "100.00%".
     */
    private void setShowWeight() {
        BigDecimal weight = BigDecimal.ZERO;
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("scorenumberentryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            weight = entryEntity.stream().map(dy -> dy.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        final DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("scoreselectentryentity");
        if (entryEntity1 != null && entryEntity1.size() > 0) {
            weight = weight.add(entryEntity1.stream().map(dy -> dy.getBigDecimal("weightss")).reduce(BigDecimal.ZERO,
                BigDecimal::add));
        }

        Label label = this.getView().getControl("labelap32");
        label.setText(weight.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%");
    }

    /**
     * Keeps selectedvector shown only while the edited weight's text equals the cached equal-split
     * weight. A null value, no cached weight, or a different value brings selectvector back.
     */
    private void setVector(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        if (newValue != null) {
            String weight = this.getPageCache().get("weight");

            if (HRStringUtils.isEmpty(weight)) {
                this.getView().setVisible(false, "selectedvector");
                this.getView().setVisible(true, "selectvector");
            } else if (!HRStringUtils.equals(weight, newValue.toString())) {
                this.getView().setVisible(false, "selectedvector");
                this.getView().setVisible(true, "selectvector");
            }
        } else {
            this.getView().setVisible(false, "selectedvector");
            this.getView().setVisible(true, "selectvector");
        }
    }

    /**
     * Opens the reason-option dialog for the clicked row of one of three grids, but never in view
     * status. The field key doubles as the close callback id, matching the cases in
     * closedCallBack.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取字段ID
        final String fieldKey = hyperLinkClickEvent.getFieldName();
        LOG.info("cellClick fieldKey: {}", fieldKey);

        if (HRStringUtils.equals(OperationStatus.VIEW.name(), getView().getFormShowParameter().getStatus().name())) {
            // 查看模式则不弹出
            return;
        }

        // 获取行索引
        int row = hyperLinkClickEvent.getRowIndex();
        LOG.info("cellClick row : {}", row);

        if (HRStringUtils.equals("needreasonoption", fieldKey)) {
            DynamicObject entry = this.getView().getModel().getEntryRowEntity("openselectentryentity", row);
            if (entry == null) {
                return;
            }

            // 选项取值
            String options = getOptionsByIndicatorId(entry.getLong("indicator"));

            if (HRStringUtils.isEmpty(options)) {
                return;
            }

            // 获取当前指标的必填原因的选项
            final String selectReason = entry.getString("needreasonoption");

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soeem_taskselectoptions");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, fieldKey);
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("option", options);
            parameter.setCustomParam("needreasonoption", selectReason);
            parameter.setCustomParam("indicatortype", "1");
            this.getView().showForm(parameter);
        } else if (HRStringUtils.equals("needreasonoptionom", fieldKey)) {
            DynamicObject entry = this.getView().getModel().getEntryRowEntity("openmultientryentity", row);
            if (entry == null) {
                return;
            }

            // 选项取值
            String options = getOptionsByIndicatorId(entry.getLong("indicatorom"));

            if (HRStringUtils.isEmpty(options)) {
                return;
            }

            // 获取当前指标的必填原因的选项
            final String selectReason = entry.getString("needreasonoptionom");

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soeem_taskselectoptions");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, fieldKey);
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("option", options);
            parameter.setCustomParam("needreasonoption", selectReason);
            parameter.setCustomParam("indicatortype", "1");
            this.getView().showForm(parameter);
        } else if (HRStringUtils.equals("needreasonoptionss", fieldKey)) {
            DynamicObject entry = this.getView().getModel().getEntryRowEntity("scoreselectentryentity", row);
            if (entry == null) {
                return;
            }
            // Score select rows carry their options on the row itself, so no lookup in the content
            // row is needed.
            showScoreSelectOptionForm(entry);
        }
    }

    /**
     * Collects the distinct non-empty option names of the selected score select rows in first-seen
     * order, so rows with Good, Poor and Good, Fair give Good, Poor, Fair. Grid selection indexes
     * are used directly as model row indexes.
     */
    private Set<String> getAllOptionName(int[] selectRows) {
        Set<String> allOptionName = new LinkedHashSet<>(selectRows.length);
        // 下标从0开始
        for (int row : selectRows) {
            DynamicObject indicatorRow = this.getModel().getEntryRowEntity("scoreselectentryentity", row);
            for (int index = 0; index < 20; index++) {
                String optionName = indicatorRow.getString("option" + index);
                if (HRStringUtils.isNotEmpty(optionName)) {
                    allOptionName.add(optionName);
                }
            }
        }
        return allOptionName;
    }

}
