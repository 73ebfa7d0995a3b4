package kd.sihc.soeem.business.domain.setindicator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 模板配置指标：按题型生成指标分录、批量设置（同任务内容的配置指标），并把分录上的修改同步到模板（父页面）的指标与评价项
 */
public final class SetIndicatorHelper {

    /** 各题型分录上关联模板指标id的字段 */
    private static final Map<String, String> INDICATOR_FIELD = Map.of("openselectentryentity", "indicator",
        "openmultientryentity", "indicatorom", "openanswerentryentity", "indicatoroa",
        "scorenumberentryentity", "indicatorsn", "scoreselectentryentity", "indicatorss");

    private SetIndicatorHelper() {
    }

    public static void createOpenDesignSelectEntryEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        EvalTaskSetIndicatorHelper.createOpenDesignSelectEntryEntity(view, indicators, indicatorToOption, isViewStatus);
    }

    public static void createOpenDesignMultipleSelectEntryEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        EvalTaskSetIndicatorHelper.createOpenDesignMultipleSelectEntryEntity(view, indicators, indicatorToOption, isViewStatus);
    }

    public static void createOpenDesignAnswerEntryEntity(IFormView view, List<DynamicObject> indicators) {
        EvalTaskSetIndicatorHelper.createOpenDesignAnswerEntryEntity(view, indicators);
    }

    public static void createScoreNumberEntryEntity(IFormView view, List<DynamicObject> indicators) {
        EvalTaskSetIndicatorHelper.createScoreNumberEntryEntity(view, indicators);
    }

    public static void createScoreSelectEntryEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        EvalTaskSetIndicatorHelper.createScoreSelectEntryEntity(view, indicators, indicatorToOption, isViewStatus);
    }

    public static void batchSettingOpenSelect(IFormView view, ClosedCallBackEvent event, String entryKey) {
        EvalTaskSetIndicatorHelper.batchSettingOpenSelect(view, event, entryKey);
    }

    public static void batchSettingOpenMultiSelect(IFormView view, ClosedCallBackEvent event, String entryKey) {
        EvalTaskSetIndicatorHelper.batchSettingOpenMultiSelect(view, event, entryKey);
    }

    public static void batchSettingOpenAnswer(IFormView view, ClosedCallBackEvent event, String entryKey) {
        EvalTaskSetIndicatorHelper.batchSettingOpenAnswer(view, event, entryKey);
    }

    public static void batchSettingScoreNumber(IFormView view, ClosedCallBackEvent event, String entryKey) {
        EvalTaskSetIndicatorHelper.batchSettingScoreNumber(view, event, entryKey);
    }

    public static void batchSettingScoreSelect(IFormView view, ClosedCallBackEvent event, String entryKey) {
        EvalTaskSetIndicatorHelper.batchSettingScoreSelect(view, event, entryKey);
    }

    public static void setReasonRequired(String options, IFormView view, int index, String field) {
        EvalTaskSetIndicatorHelper.setReasonRequired(options, view, index, field);
    }

    public static void setNumberReasonRequired(IFormView view, String name, ChangeData changeData) {
        EvalTaskSetIndicatorHelper.setNumberReasonRequired(view, name, changeData);
    }

    /**
     * 分录行的修改写入模板上对应指标的同名字段
     */
    public static void syncIndicatorToParent(IFormView view, String parentField, ChangeData changeData) {
        IFormView parentView = view.getParentView();
        long indicatorId = indicatorId(changeData.getDataEntity());
        DynamicObjectCollection indicators = parentView.getModel().getEntryEntity("indicatorentryentity");
        for (int i = 0; i < indicators.size(); i++) {
            if (indicators.get(i).getLong("id") == indicatorId) {
                parentView.getModel().setValue(parentField, changeData.getNewValue(), i);
            }
        }
        view.sendFormAction(parentView);
    }

    /**
     * 需填写原因的选项（以“;”分隔的选项名称）写入模板上该指标各评价项的 isneedresopt
     */
    public static void syncOptionToParent(IFormView view, String parentField, ChangeData changeData) {
        IFormView parentView = view.getParentView();
        long indicatorId = indicatorId(changeData.getDataEntity());
        Object newValue = changeData.getNewValue();
        List<String> names = newValue == null ? Collections.emptyList() : Arrays.asList(newValue.toString().split(";"));
        DynamicObjectCollection options = parentView.getModel().getEntryEntity("optentryentity");
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getLong("indicator") == indicatorId) {
                parentView.getModel().setValue(parentField, names.contains(options.get(i).getString("optname")), i);
            }
        }
        view.sendFormAction(parentView);
    }

    /**
     * 分值列 scoreN 的修改写入模板上该指标按序第 N 个评价项
     */
    public static void syncOptionScoreToParent(IFormView view, String parentField, ChangeData changeData, String name) {
        IFormView parentView = view.getParentView();
        long indicatorId = indicatorId(changeData.getDataEntity());
        int optionIndex = Integer.parseInt(name.substring("score".length()));
        DynamicObjectCollection options = parentView.getModel().getEntryEntity("optentryentity");
        List<DynamicObject> indicatorOptions = options.stream()
            .filter(option -> option.getLong("indicator") == indicatorId)
            .sorted((option1, option2) -> Integer.compare(option1.getInt("optsindicaseq"), option2.getInt("optsindicaseq")))
            .collect(Collectors.toList());
        if (optionIndex < indicatorOptions.size()) {
            parentView.getModel().setValue(parentField, changeData.getNewValue(), options.indexOf(indicatorOptions.get(optionIndex)));
        }
        view.sendFormAction(parentView);
    }

    private static long indicatorId(DynamicObject row) {
        return row.getLong(INDICATOR_FIELD.get(row.getDataEntityType().getName()));
    }
}
