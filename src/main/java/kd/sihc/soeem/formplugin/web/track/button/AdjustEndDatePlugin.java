/*
 * Backs a dialog that moves an evaluation task's planned end date, taking the task id from the
 * parent form's taskid parameter. When the dialog binds, it loads the task from soeem_evaltask and
 * shows the task's start date and current planned end date. On OK it checks three things in order:
 * a specific permission, that the new date is not before the start date, and that the task status
 * is C or D. The first failure writes an app log entry and cancels the operation. Otherwise
 * afterDoOperation stores the new date on the task and refreshes the parent.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.formplugin.web.evaluation.tpl.AppLogUtils;

/**
 * 调整结束日期表单插件
 */
public class AdjustEndDatePlugin extends HRDynamicFormBasePlugin {

    private static final Log LOG = LogFactory.getLog(AdjustEndDatePlugin.class);
    /**
     * Shared by all instances; each event loads the task again by id instead of keeping it between
     * events.
     */
    private static final HRBaseServiceHelper evalTaskService = new HRBaseServiceHelper("soeem_evaltask");
    private static final String STARTDATE = "startdate";
    private static final String PLANENDDATE = "planenddate";
    public static final String NEWPLANENDDATE = "newplanenddate";

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // With no taskid both dates stay blank; with one, the first loaded task supplies both the
        // start date and the planned end date.
        Object customParam = this.getView().getParentView().getFormShowParameter().getCustomParam("taskid");
        if (!HRObjectUtils.isEmpty(customParam)) {
            QFilter idFilter = new QFilter("id", QCP.equals, customParam);
            DynamicObject[] task = evalTaskService.loadDynamicObjectArray(idFilter.toArray());
            // 给卡片的开始日期赋值
            Date startDate = task[0].getDate(STARTDATE);
            LOG.info("AdjustEndDatePlugin.beforeBindData startDate:{}", startDate);
            this.getView().getModel().setValue(STARTDATE, startDate);
            // 给卡片的计划结束日期赋值
            Date planEndDate = task[0].getDate(PLANENDDATE);
            LOG.info("AdjustEndDatePlugin.beforeBindData planEndDate:{}", planEndDate);
            this.getView().getModel().setValue(PLANENDDATE, planEndDate);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // taskid is read for every operation, but the checks below act only when the operation key
        // is ok.
        Object customParam = this.getView().getParentView().getFormShowParameter().getCustomParam("taskid");
        if (operateKey.equals("ok")) {
            // 无权限不允许操作
            boolean hasPerm =  hasPerm("43+7NL+VAH81");
            LOG.info("AdjustEndDatePlugin.beforeDoOperation hasPerm:{}", hasPerm);
            if (!hasPerm) {
                this.getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                    ResManager.loadKDString("调整结束日期", "AdjustEndDatePlugin_2","sihc-soeem-formplugin"),
                    HRBaseUtils.getNoPermMsg(),this.getView().getFormShowParameter().getAppId());
                args.setCancel(true);
                return;
            }
            // 调整后计划结束日期应晚于或等于开始日期
            Date newplanenddate = (Date)this.getView().getModel().getValue(NEWPLANENDDATE);
            Date startdate = (Date)this.getView().getModel().getValue(STARTDATE);
            // after is strict, so equal dates pass: a new end date equal to the start date is
            // accepted, while one a day earlier is rejected.
            boolean result = startdate.after(newplanenddate);
            if (result) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("“调整后计划结束日期”应晚于或等于“开始日期”。", "AdjustEndDatePlugin_0","sihc-soeem-formplugin"));
                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                    ResManager.loadKDString("调整结束日期", "AdjustEndDatePlugin_2","sihc-soeem-formplugin"),
                    ResManager.loadKDString("“调整后计划结束日期”应晚于或等于“开始日期”。", "AdjustEndDatePlugin_0","sihc-soeem-formplugin"),
                    this.getView().getFormShowParameter().getAppId());
                args.setCancel(true);
                return;
            }
        }
        // The status check runs after the date check and loads the task again, so it sees the
        // status stored when OK is pressed.
        if (!HRObjectUtils.isEmpty(customParam)) {
            QFilter idFilter = new QFilter("id", QCP.equals, customParam);
            DynamicObject[] task = evalTaskService.loadDynamicObjectArray(idFilter.toArray());
            // 只有【进行中】或【暂停中】的测评任务允许调整计划结束日期。
            if (operateKey.equals("ok")) {

                Object evaltaskstatus = task[0].get("evaltaskstatus");
                // Only statuses C and D pass; any other status shows the tip, logs it and cancels,
                // so afterDoOperation saves no date for that task.
                if (!evaltaskstatus.equals("C") && !evaltaskstatus.equals("D")) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("只有“进行中”或“暂停中”的测评任务允许调整计划结束日期。", "AdjustEndDatePlugin_1","sihc-soeem-formplugin"));
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(),
                        ResManager.loadKDString("调整结束日期", "AdjustEndDatePlugin_2","sihc-soeem-formplugin"),
                        ResManager.loadKDString("只有“进行中”或“暂停中”的测评任务允许调整计划结束日期。", "AdjustEndDatePlugin_1","sihc-soeem-formplugin"),
                        this.getView().getFormShowParameter().getAppId());
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("ok")) {
            Date newplanenddate = (Date)this.getView().getModel().getValue(NEWPLANENDDATE);
            Object customParam = this.getView().getParentView().getFormShowParameter().getCustomParam("taskid");
            // The task is loaded again here rather than reusing the copy from beforeDoOperation;
            // only the planned end date is changed before update persists it.
            QFilter id = new QFilter("id", "=", customParam);
            DynamicObject[] task = evalTaskService.loadDynamicObjectArray(id.toArray());
            task[0].set(PLANENDDATE, newplanenddate);
            evalTaskService.update(task);
            // The parent view is redrawn so it shows the stored date, and its actions are then
            // sent through this dialog's view.
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 判断当前用户在测评任务上是否拥有指定权限项
     */
    private boolean hasPerm(String permItemId) {
        // The request context holds the user id as a string; parseLong turns it into the long that
        // hasSpecificPerm takes.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.hasSpecificPerm(userId, "soeem", "soeem_evaltask", permItemId);
    }
}
