/*
 * Lets a list plugin cancel an operation when more than 1000 rows are selected, with a tip that
 * names the limit.
 */
package kd.sihc.soeem.formplugin.web.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 列表操作的选中行数校验
 */
public interface ListSelectCountCheck {

    /**
     * 一次操作最多可选的行数
     */
    int MAX_SELECT_COUNT = 1000;

    /**
     * 选中行数超过上限时提示并取消操作
     *
     * @return true 超过上限
     */
    default boolean listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        // A null selection passes, and so do exactly 1000 rows; 1001 rows are refused.
        if (selectedRows == null || selectedRows.size() <= MAX_SELECT_COUNT) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("每次最多只能选择%s条数据进行操作。", "ListSelectCountCheck_0",
                "sihc-soeem-formplugin", MAX_SELECT_COUNT));
        // Cancelling the event stops the operation, and the true result tells the caller to end
        // its own handling too.
        args.setCancel(true);
        return true;
    }
}
