/*
 * Runs the dialog that lists evaluation tasks, so that a new deadline can be entered for each task
 * and handed back to the page that opened it. The task ids arrive as the "idList" custom
 * parameter. Before the form binds, they become one entry row per queried task. The "batch"
 * button's tips are blocked while no row is selected. After a successful "precheck_time"
 * operation, the map from task id to deadline goes back to the parent and the dialog closes.
 */
package kd.sihc.soeem.formplugin.web.task.list;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hrmp.bes.business.domain.application.task.EvalTaskMenuDomainServiceImpl;
import kd.hrmp.bes.common.constants.time.BatchSetTimeConstant;

/**
 * @BillList 测评任务列表点击批量设置任务到期时间按钮弹出子页面插件
 */
public class BatchSetDeadLinePlugin extends AbstractFormPlugin implements BatchSetTimeConstant, TipsListener {
    /**
     * Shared by every instance of this plugin and used only to load the tasks for the entry.
     */
    private static final EvalTaskMenuDomainServiceImpl EVALTASKDOMAINSERVICE = new EvalTaskMenuDomainServiceImpl();

    /**
     * 子页面监听方法
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button batch = getControl("batch");
        // Registers this plugin as the tips listener, so beforeShowTips can veto the batch
        // button's popup.
        batch.addTipsListener(this);

    }

    /**
     * 子页面操作方法
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only "precheck_time" leads anywhere; every other operation key leaves the dialog open
        // and unchanged.
        switch (operateKey) {
            case "precheck_time":
                // 回传数据并关闭子页面
                returnToParent(operationResult);
                break;
            default:
                break;
        }
    }

    /**
     * 操作成功后回传数据并关闭页面
     */
    private void returnToParent(OperationResult operationResult) {
        // 操作成功时回传各任务的到期时间
        if (operationResult.isSuccess()) {
            DynamicObjectCollection timeEntry = this.getModel().getEntryEntity("entryentity");
            // Sized to the row count. If two rows hold the same task, the later row's deadline
            // overwrites the earlier one. A row with an empty changedeadline still adds its id
            // with a null date.
            Map<Long, Date> taskIdDate = new HashMap<>(timeEntry.size());
            for (DynamicObject oneDatum : timeEntry) {
                taskIdDate.put(oneDatum.getDynamicObject("tasknumber").getLong("id"), oneDatum.getDate("changedeadline"));
            }
            // Data is handed back before the close operation, so the parent receives the map as
            // the dialog closes. On a failed operation neither step runs and the dialog stays
            // open.
            this.getView().returnDataToParent(taskIdDate);
            this.getView().invokeOperation("close");
        }
    }

    /**
     * 数据初始化
     *
     * @param e 参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows are created here so they exist before the first data binding shows them.
        this.batchInitData();
    }

    /**
     * 校验参数
     *
     * @param beforeShowTipsEvent 前端参数
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid =this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With nothing selected, the tip is cancelled after the notification, so the batch popup
        // does not open.
        if (selectRows.length == 0){
            // 请选择要执行的数据。
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "BatchSetDeadLinePlugin_0", "sihc-soeem-formplugin"));
            beforeShowTipsEvent.setCancel(true);
        }
    }

    /**
     * 提示展示后回调
     *
     * @param afterShowTipsEvent 前端参数
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
    }

    /**
     * 初始化分录方法
     * 这里页面设置了参数，触发页面只需 获取设置的参数即可
     */
    private void batchInitData() {
        // The custom parameter is JSON array text; for example "[101,102]" becomes a list of two
        // Long ids.
        List<Long> evalTaskIdList = JSON.parseArray(this.getView().getFormShowParameter().getCustomParam("idList").toString(), Long.class);
        DynamicObject[] taskArray = EVALTASKDOMAINSERVICE.queryDyByIdsArray(evalTaskIdList);
        DynamicObjectCollection taskCollection = this.getModel().getEntryEntity("entryentity");
        // The row count follows the query result, not the id list, so ids with no matching task
        // get no row. The index-based get below assumes the entry starts empty, so that new row N
        // sits at position N.
        for (int index = 0; index < taskArray.length; index++) {
            this.getModel().createNewEntryRow("entryentity");
            taskCollection.get(index).set("tasknumber", taskArray[index]);
        }
    }
}
