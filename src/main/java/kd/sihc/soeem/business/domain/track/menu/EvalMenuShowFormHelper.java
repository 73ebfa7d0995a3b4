/*
 * Builds the list parameter for one menu entry of the tracking page. It loads the task, finds the
 * content among the task's content entries, and picks the list form from the mode and the
 * content's evaluated object type or the task's real-name setting. The list is filtered to that
 * task and content and receives task and content details as custom parameters. It returns null
 * when the task, the content or the mode does not match.
 */
package kd.sihc.soeem.business.domain.track.menu;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 测评跟踪页面左侧菜单对应的列表
 */
public final class EvalMenuShowFormHelper {

    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    private EvalMenuShowFormHelper() {
    }

    /**
     * 测评内容的列表参数：按任务和测评内容过滤，不含已移除（removemark 为 "1"）的行
     *
     * @param mode "1" 被测评对象，"2" 评价者，"3" 测评结果
     * @return 列表参数；任务、测评内容或模式不存在时为 null
     */
    public static ListShowParameter formShowParameterHelper(long taskId, long contentId, String mode) {
        // The task is loaded with its content entry, because the content is looked up only inside
        // this task.
        DynamicObject task = TASK_HELPER.queryOne("id,name,evaltaskstatus,realorcryptonym,contententryentity", taskId);
        if (task == null) {
            return null;
        }
        // A contentId that belongs to another task is not found, so the method returns null.
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").stream()
                .filter(entry -> entry.getLong("id") == contentId).findFirst().orElse(null);
        if (content == null) {
            return null;
        }
        // Any evaledobjtype other than "20", including an empty value, is treated as a person.
        boolean isPerson = !"20".equals(content.getString("evaledobjtype"));
        String formId;
        if ("1".equals(mode)) {
            formId = isPerson ? "soeem_trackevalobjper" : "soeem_trackevalobjorg";
        } else if ("2".equals(mode)) {
            // The evaluator list depends only on the task: realorcryptonym "2" picks the anonymous
            // list, and any other value picks the real-name list.
            formId = "2".equals(task.getString("realorcryptonym")) ? "soeem_trackevaluatorano" : "soeem_trackevaluatorrea";
        } else if ("3".equals(mode)) {
            formId = isPerson ? "soeem_evalresultper" : "soeem_evalresultorg";
        } else {
            return null;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("evaltask", "=", taskId));
        parameter.getListFilterParameter().getQFilters().add(new QFilter("taskcontentid", "=", contentId));
        // This is the same not-removed filter that EvalTrackListHelper uses for progress, so the
        // list rows match the rows counted there.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("removemark", "!=", "1"));
        parameter.setCustomParam("taskId", taskId);
        parameter.setCustomParam("contentId", contentId);
        parameter.setCustomParam("taskName", task.getString("name"));
        parameter.setCustomParam("contentName", content.getString("contentname"));
        parameter.setCustomParam("evaltaskstatus", task.getString("evaltaskstatus"));
        // "captain" receives the content name, the same value as "contentName".
        parameter.setCustomParam("captain", content.getString("contentname"));
        parameter.setCustomParam("specificevaluator", content.getString("specificevaluator"));
        parameter.setCustomParam("anonmode", content.getString("anonmode"));
        parameter.setCustomParam("evalmainbody", content.getString("evalmainbody"));
        return parameter;
    }
}
