/*
 * Fills the indicator grids of a task content row's answer settings page and writes every edit made
 * there back to that content row. The page sits two views below the evaluation task view; its
 * "contententryentityid" custom parameter picks the content row, whose "indicatorsubentry" and
 * "optsubentry" hold the indicators and their options. Each grid names its own fields with a suffix
 * ("om", "oa", "sn", "ss"), and its "indicator" field with that suffix holds the indicator id.
 */
package kd.sihc.soeem.business.domain.setindicator;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;

public class EvalTaskSetIndicatorHelper {

    /**
     * Each grid key maps to the suffix of its field names. The open select grid has none, so its
     * fields keep the plain names. getParentIndicator looks this map up by the row's entity name,
     * so each grid's entity name must be one of these keys.
     */
    static final Map<String, String> GRID_SUFFIX = Map.of("openselectentryentity", "", "openmultientryentity", "om",
            "openanswerentryentity", "oa", "scorenumberentryentity", "sn", "scoreselectentryentity", "ss");

    EvalTaskSetIndicatorHelper() {
    }

    /**
     * 获取任务-内容分录行
     */
    public static DynamicObject getContentEntryRowEntity(IFormView evalTaskView, Long contentId) {
        // Returns null when there is no task view or when no content row has the id.
        return evalTaskView == null ? null
                : TaskAddevalIndicatorHelper.getContentDy(evalTaskView.getModel().getEntryEntity("contententryentity"), contentId);
    }

    /**
     * The content row of a page embedded two levels below the task view.
     */
    private static DynamicObject getContentRow(IFormView view) {
        // The page's parent is the middle view, and the grandparent is the task view.
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return null;
        }
        // The contententryentityid custom param must be a Long, or this cast fails.
        return getContentEntryRowEntity(parentView.getParentView(), (Long) view.getFormShowParameter().getCustomParam("contententryentityid"));
    }

    public static void createOpenDesignSelectEntryEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        createSelectRows(view, "openselectentryentity", indicators, indicatorToOption, isViewStatus);
    }

    public static void createOpenDesignMultipleSelectEntryEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        createSelectRows(view, "openmultientryentity", indicators, indicatorToOption, isViewStatus);
    }

    public static void createScoreSelectEntryEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        createSelectRows(view, "scoreselectentryentity", indicators, indicatorToOption, isViewStatus);
        // This assumes the grid started empty, so that row index N holds indicator N.
        DynamicObjectCollection rows = view.getModel().getEntryEntity("scoreselectentryentity");
        for (int index = 0; index < indicators.size(); index++) {
            DynamicObject row = rows.get(index);
            row.set("weightss", indicators.get(index).getBigDecimal("weight"));
            List<DynamicObject> options = indicatorToOption.get(indicators.get(index).getLong("id"));
            // At most 20 options are shown, in option0 to option19 and score0 to score19. Columns
            // without an option are left unset.
            for (int optIndex = 0; options != null && optIndex < options.size() && optIndex < 20; optIndex++) {
                row.set("option" + optIndex, options.get(optIndex).getString("optname"));
                row.set("score" + optIndex, options.get(optIndex).getBigDecimal("optscore"));
            }
        }
    }

    public static void createOpenDesignAnswerEntryEntity(IFormView view, List<DynamicObject> indicators) {
        createRows(view, "openanswerentryentity", indicators);
    }

    public static void createScoreNumberEntryEntity(IFormView view, List<DynamicObject> indicators) {
        DynamicObjectCollection rows = createRows(view, "scorenumberentryentity", indicators);
        for (int index = 0; index < indicators.size(); index++) {
            DynamicObject indicator = indicators.get(index);
            // The score number grid keeps these fields under their plain names, with no suffix.
            for (String field : new String[]{"weight", "maximum", "minimum", "defaultmum", "needresscorebelow", "needresscorehigh"}) {
                rows.get(index).set(field, indicator.getBigDecimal(field));
            }
        }
    }

    /**
     * One row per indicator with its id, name, and required flag under the grid's suffix.
     */
    private static DynamicObjectCollection createRows(IFormView view, String entryKey, List<DynamicObject> indicators) {
        String suffix = GRID_SUFFIX.get(entryKey);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        for (DynamicObject indicator : indicators) {
            DynamicObject row = rows.addNew();
            // seq is set after addNew, so it counts from 1.
            row.set("seq", rows.size());
            row.set("indicator" + suffix, indicator.getLong("id"));
            row.set("indicatorname" + suffix, indicator.getString("indicatorname"));
            row.set("isrequired" + suffix, indicator.get("isrequired"));
            // Only grids that have a result-required column get this flag.
            if (row.containsProperty("isresrequired" + suffix)) {
                row.set("isresrequired" + suffix, indicator.get("isresrequired"));
            }
        }
        return rows;
    }

    /**
     * Select rows also carry the layouts and the names of the options that need a reason, joined
     * with ";". In view status the grid is locked.
     */
    private static void createSelectRows(IFormView view, String entryKey, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        String suffix = GRID_SUFFIX.get(entryKey);
        DynamicObjectCollection rows = createRows(view, entryKey, indicators);
        for (int index = 0; index < indicators.size(); index++) {
            DynamicObject indicator = indicators.get(index);
            DynamicObject row = rows.get(index);
            row.set("pclayout" + suffix, indicator.get("pclayout"));
            row.set("moblayout" + suffix, indicator.get("moblayout"));
            List<DynamicObject> options = indicatorToOption.get(indicator.getLong("id"));
            if (options != null) {
                // Example: options A and C need a reason and B does not, so the field becomes
                // "A;C". With no options, the field is left unset.
                row.set("needreasonoption" + suffix, options.stream().filter(option -> option.getBoolean("isneedresopt"))
                        .map(option -> option.getString("optname")).collect(Collectors.joining(";")));
            }
        }
        if (isViewStatus) {
            // The whole grid is disabled, not single rows.
            view.setEnable(Boolean.FALSE, entryKey);
        }
    }

    /**
     * 小数位数：内容行的评分精度
     */
    public static int getAccuracy(IFormView view) {
        DynamicObject contentRow = getContentRow(view);
        // When there is no content row, the accuracy is 0 decimal places.
        return contentRow == null ? 0 : contentRow.getInt("scoreaccuracy");
    }

    /**
     * 取舍类型：内容行的进位方式
     */
    public static String getCarryType(IFormView view) {
        DynamicObject contentRow = getContentRow(view);
        return contentRow == null ? null : contentRow.getString("carrytype");
    }

    public static void batchSettingOpenSelect(IFormView view, ClosedCallBackEvent event, String entryKey) {
        batchSetting(view, event, entryKey);
    }

    public static void batchSettingOpenMultiSelect(IFormView view, ClosedCallBackEvent event, String entryKey) {
        batchSetting(view, event, entryKey);
    }

    public static void batchSettingOpenAnswer(IFormView view, ClosedCallBackEvent event, String entryKey) {
        batchSetting(view, event, entryKey);
    }

    public static void batchSettingScoreNumber(IFormView view, ClosedCallBackEvent event, String entryKey) {
        batchSetting(view, event, entryKey);
    }

    public static void batchSettingScoreSelect(IFormView view, ClosedCallBackEvent event, String entryKey) {
        batchSetting(view, event, entryKey);
    }

    /**
     * Writes each returned setting into the selected rows of the grid, under its own name when the
     * grid has that field and else with the grid's suffix, so the edits reach the content row
     * through propertyChanged. "optscore" maps option names to scores of the score select rows.
     */
    @SuppressWarnings("unchecked")
    private static void batchSetting(IFormView view, ClosedCallBackEvent event, String entryKey) {
        // A popup closed without returning a map, such as a cancelled one, changes nothing.
        if (!(event.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> settings = (Map<String, Object>) event.getReturnData();
        String suffix = GRID_SUFFIX.get(entryKey);
        EntryGrid grid = view.getControl(entryKey);
        // Only the rows selected in the grid get the settings.
        for (int row : grid.getSelectRows()) {
            DynamicObject rowEntity = view.getModel().getEntryEntity(entryKey).get(row);
            for (Map.Entry<String, Object> setting : settings.entrySet()) {
                if ("optscore".equals(setting.getKey())) {
                    Map<String, Object> optScore = (Map<String, Object>) setting.getValue();
                    for (int index = 0; index < 20; index++) {
                        String optionName = rowEntity.getString("option" + index);
                        // Scores are matched by option name. Example: option0 "Good", option1
                        // "Bad" and optScore {"Bad": 5} set score1 to 5 and leave score0
                        // unchanged.
                        if (optionName != null && optScore.containsKey(optionName)) {
                            view.getModel().setValue("score" + index, optScore.get(optionName), row);
                        }
                    }
                    continue;
                }
                // Example: "weight" exists on score number rows and is used as given, while
                // "pclayout" on the open multi grid becomes "pclayoutom".
                String field = rowEntity.containsProperty(setting.getKey()) ? setting.getKey() : setting.getKey() + suffix;
                // setValue fires property changes, and those write the value back to the content
                // row.
                view.getModel().setValue(field, setting.getValue(), row);
            }
        }
    }

    /**
     * 有原因适用选项时结果必填
     */
    public static void setReasonRequired(String reasonOptions, IFormView view, int row, String field) {
        // A null or empty list of reason options makes the result optional.
        view.getModel().setValue(field, HRStringUtils.isNotEmpty(reasonOptions), row);
    }

    /**
     * 数字指标设置了原因分数线时结果必填
     */
    public static void setNumberReasonRequired(IFormView view, String name, ChangeData changeData) {
        if (!"needresscorebelow".equals(name) && !"needresscorehigh".equals(name)) {
            return;
        }
        DynamicObject row = changeData.getDataEntity();
        // Either threshold being set makes the result required. Clearing both makes it optional.
        boolean required = row.get("needresscorebelow") != null || row.get("needresscorehigh") != null;
        view.getModel().setValue("isresrequiredsn", required, changeData.getRowIndex());
    }

    /**
     * The content row's indicator behind the changed grid row, or null.
     */
    private static DynamicObject getParentIndicator(IFormView view, DynamicObject row) {
        DynamicObject contentRow = getContentRow(view);
        if (contentRow == null) {
            return null;
        }
        // The row's entity name is its grid key. Example: a row of openmultientryentity reads its
        // id from indicatorom.
        long indicatorId = row.getLong("indicator" + GRID_SUFFIX.get(row.getDataEntityType().getName()));
        for (DynamicObject indicator : contentRow.getDynamicObjectCollection("indicatorsubentry")) {
            if (indicator.getLong("id") == indicatorId) {
                return indicator;
            }
        }
        return null;
    }

    /**
     * The options of the indicator behind the grid row, in option order.
     */
    private static List<DynamicObject> getParentOptions(IFormView view, DynamicObject row) {
        DynamicObject indicator = getParentIndicator(view, row);
        if (indicator == null) {
            return List.of();
        }
        // Options are matched to the indicator by id and sorted by optsindicaseq, so option N
        // lines up with the grid's optionN and scoreN.
        return getContentRow(view).getDynamicObjectCollection("optsubentry").stream()
                .filter(option -> option.getLong("indicator") == indicator.getLong("id"))
                .sorted(Comparator.comparingInt(option -> option.getInt("optsindicaseq"))).collect(Collectors.toList());
    }

    public static void syncIndicatorToParent(IFormView view, String field, ChangeData changeData) {
        DynamicObject indicator = getParentIndicator(view, changeData.getDataEntity());
        if (indicator != null) {
            // The field name must exist on the content row's indicator, because it is written
            // there unchanged.
            indicator.set(field, changeData.getNewValue());
        }
    }

    /**
     * Marks the options named in the new value (joined with ";") and unmarks the others.
     */
    public static void syncOptionToParent(IFormView view, String field, ChangeData changeData) {
        // A null new value becomes "null", which normally names no option, so every option is
        // unmarked. Example: "A;C" marks A and C and unmarks B.
        List<String> names = List.of(String.valueOf(changeData.getNewValue()).split(";"));
        for (DynamicObject option : getParentOptions(view, changeData.getDataEntity())) {
            option.set(field, names.contains(option.getString("optname")));
        }
    }

    /**
     * scoreN is the score of the indicator's N-th option.
     */
    public static void syncOptionScoreToParent(IFormView view, String field, ChangeData changeData, String name) {
        // Example: "score3" gives index 3. An index at or beyond the indicator's option count is
        // ignored.
        int index = Integer.parseInt(name.substring("score".length()));
        List<DynamicObject> options = getParentOptions(view, changeData.getDataEntity());
        if (index < options.size()) {
            options.get(index).set(field, changeData.getNewValue());
        }
    }
}
