/*
 * The person report download: the chooser form of report templates is opened with the ids of the
 * templates that may be downloaded in its custom param templateIds; its template picker is limited
 * to them, and the newest of them (by modifytime) is filled in when the chooser opens. On the result
 * list, the reports generated for the evaluated persons (soeem_personreport: evaltask,
 * taskcontentid, evalobj, reporttemplate, genstatus "1" while generating, fileurl) are downloaded by
 * template for the selected rows.
 */
package kd.sihc.soeem.business.domain.report.person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.application.external.BesHRMPService;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

public class DowPersonReportDomainService {

    private static final DowPersonReportDomainService INSTANCE = new DowPersonReportDomainService();

    private static final HRBaseServiceHelper PRINT_TPL_HELPER = new HRBaseServiceHelper("bos_manageprinttpl");

    private static final HRBaseServiceHelper REPORT_HELPER = new HRBaseServiceHelper("soeem_personreport");

    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    public static DowPersonReportDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 默认选中最新的报告模板
     */
    public void getLatestArticleData(IFormView view) {
        // When the chooser was opened without template ids, the picker is left untouched.
        List<Long> templateIds = getTemplateId(view);
        if (templateIds.isEmpty()) {
            return;
        }
        // Sorting by modifytime descending puts the newest template first. The length check covers
        // ids that no longer exist.
        DynamicObject[] templates = PRINT_TPL_HELPER.query(new QFilter[]{new QFilter("id", "in", templateIds)}, "modifytime desc");
        if (templates.length > 0) {
            view.getModel().setValue("reporttemplate", templates[0].getPkValue());
        }
    }

    /**
     * 可下载的报告模板id
     */
    public List<Long> getTemplateId(IFormView view) {
        // When the parameter is missing or is not a collection, the result is an empty list.
        Object templateIds = view.getFormShowParameter().getCustomParam("templateIds");
        List<Long> ids = new ArrayList<>();
        if (templateIds instanceof Collection) {
            for (Object id : (Collection<?>) templateIds) {
                // Going through String.valueOf accepts ids that arrive as Integer, Long or String.
                // A non-numeric entry throws NumberFormatException.
                ids.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return ids;
    }

    /**
     * 测评内容的报告已生成且没有仍在生成的报告
     */
    public boolean isGenerationCompleted(Long taskId, Long contentId) {
        DynamicObject[] reports = REPORT_HELPER.query("genstatus", new QFilter[]{new QFilter("evaltask", "=", taskId),
                new QFilter("taskcontentid", "=", contentId)});
        // Example: three reports where one has genstatus "1" give false, and no reports at all
        // also give false. Only a non-empty set with none still generating gives true.
        return reports.length > 0 && Arrays.stream(reports).noneMatch(report -> "1".equals(report.getString("genstatus")));
    }

    /**
     * 当前用户有测评任务所属组织的查询权限
     */
    public boolean checkTaskDataPermission(IFormView view) {
        // Only the org field of the task named by the view's taskId is read.
        DynamicObject task = TASK_HELPER.queryOne("org", view.getFormShowParameter().getCustomParam("taskId"));
        String appId = view.getFormShowParameter().getAppId();
        // When the view carries no app id, "soeem" is used.
        Pair<Boolean, String> perm = new BesHRMPService().checkHavePermOrg("soeem_evaltask", appId == null ? "soeem" : appId,
                task.getLong("org.id"), "47150e89000000ac");
        // The left part of the pair says whether permission is granted. The right part is the
        // message shown when it is not.
        if (!perm.getLeft()) {
            view.showErrorNotification(perm.getRight());
        }
        return perm.getLeft();
    }

    /**
     * 只有已完成的测评任务可以下载报告
     */
    public boolean checkTaskStatus(IFormView view) {
        DynamicObject task = TASK_HELPER.queryOne("evaltaskstatus", view.getFormShowParameter().getCustomParam("taskId"));
        // Any status other than the completed code, including null, counts as not completed.
        boolean completed = EvalTaskStatusEnum.COMPLETED.getCode().equals(task.getString("evaltaskstatus"));
        if (!completed) {
            view.showTipNotification(ResManager.loadKDString("只有“已完成”的测评任务允许下载报告。",
                    "DowPersonReportDomainService_0", "sihc-soeem-formplugin"));
        }
        return completed;
    }

    /**
     * 所选被测评对象已生成报告的模板
     */
    public List<Long> getReportTemplate(IFormView view) {
        Set<Long> templateIds = new LinkedHashSet<>();
        // Passing a null template id covers reports of every template. The set drops repeats and
        // keeps the first-seen order, which follows report ids in ascending order.
        for (DynamicObject report : selectedReports(view, null)) {
            templateIds.add(report.getLong("reporttemplate.id"));
        }
        return new ArrayList<>(templateIds);
    }

    /**
     * 下载所选被测评对象按模板生成的报告
     */
    public void downloadReport(IFormView view, Long templateId) {
        // Each report matching the selected rows and the template yields one file URL. The client
        // is then asked to download them all with a single download action.
        List<String> files = Arrays.stream(selectedReports(view, templateId)).map(report -> report.getString("fileurl"))
                .collect(Collectors.toList());
        view.getService(IClientViewProxy.class).addAction("download", files);
    }

    /**
     * 打开报告模板的选择页，关闭时带回所选模板
     */
    public void showPersonDownloadPage(IFormView view, IFormPlugin plugin, String actionId, List<Long> templateIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_dowpersonreport");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taskId", view.getFormShowParameter().getCustomParam("taskId"));
        parameter.setCustomParam("templateIds", templateIds);
        // When the chooser closes, its return data goes to the plugin's closed callback under
        // actionId.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    private static DynamicObject[] selectedReports(IFormView view, Long templateId) {
        // The view must be a list view. Its selected primary keys are matched against evalobj.
        List<Object> evalObjIds = ((IListView) view).getSelectedRows().stream().map(row -> row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        // Reports still generating (genstatus "1") are left out, so they are neither listed nor
        // downloaded.
        QFilter filter = new QFilter("evalobj", "in", evalObjIds).and(new QFilter("genstatus", "!=", "1"));
        if (templateId != null) {
            filter.and(new QFilter("reporttemplate", "=", templateId));
        }
        // Results come back in ascending report id order.
        return REPORT_HELPER.query(new QFilter[]{filter}, "id asc");
    }
}
