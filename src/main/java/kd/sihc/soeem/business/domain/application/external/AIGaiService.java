/*
 * Opens two modal pages from an evaluation result view: the assistant dialogue page, which gets
 * the ids of the selected list rows, and the AI data page, which gets the indicator evaluation
 * type of the current content row. Both get their parameter from parameter(), which copies the
 * calling view's taskId and contentId custom params under the new keys evalTaskId and
 * evalContentId. The class has one shared instance, and its constructor is private.
 */
package kd.sihc.soeem.business.domain.application.external;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评价结果的AI助手：助手对话页（AI助手产品的页面）与评价结果的AI数据页
 */
public final class AIGaiService {

    private static final AIGaiService INSTANCE = new AIGaiService();

    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    private AIGaiService() {
    }

    public static AIGaiService getInstance() {
        return INSTANCE;
    }

    /**
     * 打开AI助手，分析所选的被测评对象
     */
    public void showAssistant(IFormView view) {
        FormShowParameter parameter = parameter(view, "gai_assistant");
        // The view must be a list view for this cast to work. The primary key of each selected row
        // is passed on as an evaluated object id.
        List<Object> selectedIds = ((IListView) view).getSelectedRows().stream()
                .map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
        parameter.setCustomParam("evalObjIds", selectedIds);
        view.showForm(parameter);
    }

    /**
     * 打开评价结果的AI数据页
     */
    public void showAssistantData(IFormView view) {
        FormShowParameter parameter = parameter(view, "soeem_evalresultaidata");
        Long taskId = (Long) view.getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long) view.getFormShowParameter().getCustomParam("contentId");
        // Loads the task and takes the first of its content rows whose id equals the view's
        // contentId.
        DynamicObject content = TASK_HELPER.queryOne(taskId).getDynamicObjectCollection("contententryentity").stream()
                .filter(entry -> entry.getLong("id") == contentId).findFirst().orElse(null);
        // When no content row matches, the page gets null for indicatorevaltype.
        parameter.setCustomParam("indicatorevaltype", content == null ? null : content.getString("evaltemp.indicatorevaltype"));
        view.showForm(parameter);
    }

    private static FormShowParameter parameter(IFormView view, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The target pages read these ids under the evalTaskId and evalContentId keys, not under
        // taskId and contentId.
        parameter.setCustomParam("evalTaskId", view.getFormShowParameter().getCustomParam("taskId"));
        parameter.setCustomParam("evalContentId", view.getFormShowParameter().getCustomParam("contentId"));
        return parameter;
    }
}
