/*
 * Pushes edits made on an indicator grid in a child form into the parent template form's model.
 * Each sync method first resolves the edited row's indicator id. It then finds that indicator's
 * rows in the parent's "indicatorentryentity" or "optentryentity" entry, writes the new value by
 * row index, and ends with sendFormAction so the parent's changes go out with this view's
 * response. The view must have a parent view that holds those entries.
 */
package kd.sihc.soeem.business.domain.setindicator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

/**
 * 模板配置指标：按题型生成指标分录、批量设置（同任务内容的配置指标，继承自 EvalTaskSetIndicatorHelper），并把分录上的修改同步到模板（父页面）的指标与评价项
 */
public final class SetIndicatorHelper extends EvalTaskSetIndicatorHelper {

    private SetIndicatorHelper() {
    }

    /**
     * 分录行的修改写入模板上对应指标的同名字段
     */
    public static void syncIndicatorToParent(IFormView view, String parentField, ChangeData changeData) {
        IFormView parentView = view.getParentView();
        long indicatorId = indicatorId(changeData.getDataEntity());
        DynamicObjectCollection indicators = parentView.getModel().getEntryEntity("indicatorentryentity");
        for (int i = 0; i < indicators.size(); i++) {
            // Every parent row with a matching id is written, not only the first one, so duplicate
            // indicator rows all receive the value.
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
        // The value is split on ";" and the names are matched exactly. For "A;B", options named A
        // and B become true and all others false. A null value sets every option of the indicator
        // to false.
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
        // The column number after "score" is a zero-based position: "score0" targets the first
        // option and "score2" the third. A suffix that is not a number throws
        // NumberFormatException.
        int optionIndex = Integer.parseInt(name.substring("score".length()));
        DynamicObjectCollection options = parentView.getModel().getEntryEntity("optentryentity");
        // The indicator's options are ordered by optsindicaseq, so the position counts in sequence
        // order, not in entry order.
        List<DynamicObject> indicatorOptions = options.stream()
            .filter(option -> option.getLong("indicator") == indicatorId)
            .sorted((option1, option2) -> Integer.compare(option1.getInt("optsindicaseq"), option2.getInt("optsindicaseq")))
            .collect(Collectors.toList());
        // If the column has no matching option, for example "score5" when only three options
        // exist, nothing is written, but the form action is still sent.
        if (optionIndex < indicatorOptions.size()) {
            // indexOf maps the chosen option back to its row index in the full entry, because
            // setValue needs that parent row index.
            parentView.getModel().setValue(parentField, changeData.getNewValue(), options.indexOf(indicatorOptions.get(optionIndex)));
        }
        view.sendFormAction(parentView);
    }

    private static long indicatorId(DynamicObject row) {
        // The id field's name is "indicator" plus the suffix that the inherited GRID_SUFFIX map
        // holds for the row's entity type name.
        return row.getLong("indicator" + GRID_SUFFIX.get(row.getDataEntityType().getName()));
    }
}
