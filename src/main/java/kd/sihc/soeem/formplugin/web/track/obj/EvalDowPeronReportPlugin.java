/*
 * Controls downloading an evaluation report from a list view. When the form opens, the download
 * button is hidden if the report for the task and content is not yet generated. A click on
 * download first checks data permission and task status, and selects every row if the user
 * selected none. The operation then receives the task id as a variable. After a successful run,
 * the single available template is downloaded directly, or a chooser page opens whose closed
 * callback returns the chosen template id for download.
 */
package kd.sihc.soeem.formplugin.web.track.obj;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.sihc.soeem.business.domain.report.person.DowPersonReportDomainService;

/**
 * 个人评估报告下载.
 *
 */
public class EvalDowPeronReportPlugin extends AbstractFormPlugin {

    /**
     * One domain service instance, shared by every handler below, does the permission checks,
     * template lookup, chooser page and the actual download.
     */
    private final DowPersonReportDomainService dowPersonReportDomainService = DowPersonReportDomainService.getInstance();

    /**
     * Action id that links the chooser opened in afterDoOperation to closedCallBack; both places
     * must use this same constant or the chosen template is never downloaded.
     */
    private static final String DOWNLOAD_FORM_CALLBACK = "SELECT_TEMPLATE_CALLBACK";


    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers the toolbar so that clicks on its items, including downloadreport, reach
        // beforeItemClick.
        this.addItemClickListeners("toolbarap1");
    }

    @Override
    public void afterCreateNewData(final EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // The opener supplies both ids as custom parameters; a value of another type fails this
        // cast, while a missing one passes null to the service.
        final Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        final Long contentId = (Long)this.getView().getFormShowParameter().getCustomParam("contentId");
        // 报告未生成完成时隐藏下载按钮
        boolean isCompleted = this.dowPersonReportDomainService.isGenerationCompleted(taskId,contentId);
        if (!isCompleted) {
            // The button is only ever hidden here; nothing in this class makes it visible again.
            this.getView().setVisible(Boolean.FALSE, "downloadreport");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        if ("downloadreport".equals(evt.getItemKey())) {
            // 校验数据权限
            if (!this.dowPersonReportDomainService.checkTaskDataPermission(this.getView())) {
                // Cancelling the click stops the download before the operation runs, so
                // afterDoOperation never fires for it.
                evt.setCancel(true);
                return;
            }
            // 校验任务状态
            if (!this.dowPersonReportDomainService.checkTaskStatus(this.getView())) {
                evt.setCancel(true);
                return;
            }
            // Assumes the view is a list view; any other view fails this cast.
            final ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (selectedRows != null && !selectedRows.isEmpty()) {
                // Rows the user selected are kept as they are.
                return;
            }
            final BillList billList = (BillList)this.getControl("billlistap");
            // With nothing selected, every row is selected so the download covers the whole list.
            billList.selectAllRows();
        }
    }


    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        if ("downloadreport".equals(operateKey)) {
            final Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");

            // Passed as a string; a missing taskId becomes the text "null".
            formOperate.getOption().setVariableValue("taskId", String.valueOf(taskId));
        }
    }


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        if (!"downloadreport".equals(afterDoOperationEventArgs.getOperateKey())) {
            return;
        }

        // A missing or failed result means nothing is downloaded and no message is shown.
        if (null == afterDoOperationEventArgs.getOperationResult()
            || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }

        // 获取可下载的报告模板
        final List<Long> reportTemplate = this.dowPersonReportDomainService.getReportTemplate(getView());
        if (null == reportTemplate || reportTemplate.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("无可下载报告。", "DownloadPeronReportPlugin_0",
                    "sihc-soeem-formplugin", new Object[0]));
            return;
        }

        // 如果只有一个打印模板直接执行下载；有多个模板则根据选择的模板进行文件下载。
        if (reportTemplate.size() == 1) {
            // For example, a template list of [5] downloads template 5 without asking.
            this.dowPersonReportDomainService.downloadReport(getView(), reportTemplate.get(0));
        } else {
            // This plugin is passed as the callback target, so closing the chooser arrives in
            // closedCallBack with DOWNLOAD_FORM_CALLBACK.
            this.dowPersonReportDomainService.showPersonDownloadPage(this.getView(), this, DOWNLOAD_FORM_CALLBACK, reportTemplate);
        }
    }


    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (DOWNLOAD_FORM_CALLBACK.equals(closedCallBackEvent.getActionId())) {
            final Long templateId = (Long) closedCallBackEvent.getReturnData();
            // Null return data, such as closing the chooser without choosing, downloads nothing.
            if (null != templateId) {
                this.dowPersonReportDomainService.downloadReport(this.getView(), templateId);
            }
        }
    }

}
