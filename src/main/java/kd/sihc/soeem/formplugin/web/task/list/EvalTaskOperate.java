/*
 * Builds the confirmation text shown before evaluation tasks are finished; only tasks whose status
 * is in progress call for confirmation.
 */
package kd.sihc.soeem.formplugin.web.task.list;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

/**
 * 测评任务操作的公共方法
 */
public final class EvalTaskOperate {

    private EvalTaskOperate() {
    }

    /**
     * 完成前的确认文案：所选任务中有“进行中”的才需要确认，否则返回空串
     *
     * @param tasks  测评任务（id、evaltaskstatus）
     * @param single 是否只选了一条
     * @return 确认文案
     */
    public static String getConfirmMsg(DynamicObject[] tasks, boolean single) {
        // Counts only tasks whose evaltaskstatus equals the in-progress code.
        long inProgress = Arrays.stream(tasks)
                .filter(task -> EvalTaskStatusEnum.IN_PROGRESS.getCode().equals(task.getString("evaltaskstatus"))).count();
        // An empty string tells the caller that no confirmation is needed.
        if (inProgress == 0) {
            return "";
        }
        // single picks the wording without a count; it is not checked against the array length.
        if (single) {
            return ResManager.loadKDString("完成后，评价者将不能进行线上评价", "EvalTaskOperate_0", "sihc-soeem-formplugin");
        }
        // The count fills %s, e.g. 3 in-progress tasks among 5 selected gives 3.
        return ResManager.loadKDString("所选任务中有%s个“进行中”的测评任务，完成后其评价者将不能进行线上评价", "EvalTaskOperate_1",
                "sihc-soeem-formplugin", inProgress);
    }
}
