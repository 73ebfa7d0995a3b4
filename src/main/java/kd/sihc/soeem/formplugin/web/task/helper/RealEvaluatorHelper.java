/*
 * Static helpers for the real-name evaluators on a task's content rows, the counterpart of
 * AnonEvaluatorHelper. A content row holds its real-name evaluators as the inner evaluators
 * ("inevaluator") of its relation rows ("evaluatorrealsubentry") and as outer evaluator rows
 * ("realoutsidersubentry").
 */
package kd.sihc.soeem.formplugin.web.task.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class RealEvaluatorHelper {
    /**
     * 对评价任务是否产生实名评价人信息
     */
    public static boolean hasRealEvaluatorInfo(DynamicObject dataEntity) {
        if (dataEntity == null) {
            return false;
        }
        for (DynamicObject entry : dataEntity.getDynamicObjectCollection("contententryentity")) {
            if (!entry.getDynamicObjectCollection("realoutsidersubentry").isEmpty()) {
                return true;
            }
            for (DynamicObject relation : entry.getDynamicObjectCollection("evaluatorrealsubentry")) {
                if (!relation.getDynamicObjectCollection("inevaluator").isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 评价任务内容信息删除对应的实名评价人信息
     */
    public static void deleteRealEvaluatorInfo(IFormView view) {
        if (view == null) {
            return;
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
        for (DynamicObject entry : entryEntity) {
            entry.getDynamicObjectCollection("evaluatorrealsubentry").clear();
            entry.getDynamicObjectCollection("realoutsidersubentry").clear();
        }
        view.updateView("contententryentity");
    }
}
