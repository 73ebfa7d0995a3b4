/*
 * Drives a report download form through a singleton DowPersonReportDomainService. On new data the
 * service fills the view with its latest data. The same service supplies the template ids that
 * limit the reporttemplate picker. Before downloadreport runs, taskId and appId are copied from
 * the show parameters into operation variables. After a successful download, the selected
 * template's id is returned to the parent view.
 */
package kd.sihc.soeem.formplugin.web.report;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.domain.report.person.DowPersonReportDomainService;

public class DowPersonReportFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final DowPersonReportDomainService dowPersonReportDomainService = DowPersonReportDomainService.getInstance();

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering here makes beforeF7Select fire whenever the reporttemplate picker opens.
        BasedataEdit basedataEdit = getControl("reporttemplate");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        dowPersonReportDomainService.getLatestArticleData(this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("downloadreport".equals(operateKey)) {
            // taskId is expected as a Long. If it is absent, String.valueOf yields the text "null"
            // as the variable value.
            Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
            formOperate.getOption().setVariableValue("taskId", String.valueOf(taskId));
            String appId = (String) getView().getFormShowParameter().getCustomParam("appId");
            // A non-empty appId on the show parameter takes precedence over the custom one. For
            // example, custom "a" and show parameter "b" send "b".
            if (HRStringUtils.isNotEmpty(getView().getFormShowParameter().getAppId())) {
                appId = getView().getFormShowParameter().getAppId();
            }
            formOperate.getOption().setVariableValue("appId", appId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("downloadreport".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Only a successful download returns data. This requires reporttemplate to be filled,
            // because its id is read directly.
            if (null != operationResult && operationResult.isSuccess()) {
                DynamicObject reportTemplateObj = this.getModel().getDataEntity().getDynamicObject("reporttemplate");
                this.getView().returnDataToParent(reportTemplateObj.getLong("id"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<Long> templateIdList = dowPersonReportDomainService.getTemplateId(getView());
        // An empty id list adds no filter, so the picker then shows every template.
        if (!templateIdList.isEmpty()) {
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", templateIdList));
        }
    }
}
