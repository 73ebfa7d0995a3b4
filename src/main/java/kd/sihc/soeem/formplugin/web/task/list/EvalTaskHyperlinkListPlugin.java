/*
 * Intercepts clicks on the evaluation task list's "number" link. It loads the clicked task's
 * status and source, then checks that the user may query that task: first by function permission,
 * then through the data rule service for that single id. For tasks in status C, D, E or F it
 * replaces the default link action with a tracking page in a new main tab. Tasks in other statuses
 * keep the list's default link behaviour, and a click on a task that cannot be loaded is left
 * untouched.
 */
package kd.sihc.soeem.formplugin.web.task.list;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description:测评任务列表
 */
public class EvalTaskHyperlinkListPlugin extends HRDataBaseList {
    private static final Log LOG = LogFactory.getLog(EvalTaskHyperlinkListPlugin.class);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Links on any other column are not handled here.
        if (HRStringUtils.equals("number", args.getFieldName())) {
            IListView listView = (IListView) getView();
            ListSelectedRow selectedRow = listView.getCurrentSelectedRowInfo();
            // The clicked row's primary key is cast to long, so the list's key must be a Long.
            long id = (long) selectedRow.getPrimaryKeyValue();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evaltask");
            // Only the three fields needed below are read.
            DynamicObject dy = helper.queryOne("id,evaltaskstatus,tasksource", id);

            if (dy != null) {
                // Permission is checked only for tasks that exist; a denied check cancels the
                // default link and shows an error.
                boolean haveViewPerm = haveViewPerm(id);
                if (!haveViewPerm) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("无“测评任务”的“查询”权限，请联系管理员。", "EvalTrackListButtonPlugin_22", "sihc-soeem-formplugin"));
                    return;
                }
                String status = dy.getString("evaltaskstatus");
                String source = dy.getString("tasksource");
                // Only these status codes switch the link to the tracking page.
                List<String> taskStatusList = Arrays.asList("C", "D", "E", "F");
                // 指定状态的任务打开测评跟踪页面
                if (HRStringUtils.isNotEmpty(status) && taskStatusList.contains(status)) {
                    // Cancels the default open, so only the tracking page is shown.
                    args.setCancel(true);
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("soeem_evaltracklist");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setCustomParam("taskid", id);
                    parameter.setCustomParam("tasksource", source);
                    // The page id is the list page id followed by the task id. Clicking the same
                    // task again from the same list therefore targets the same page id, while
                    // different tasks get different ones.
                    parameter.setPageId(this.getView().getPageId() + id);
                    this.getView().showForm(parameter);
                }
            }

        }

    }

    /**
     * 查看权限
     *
     * @param evalTaskId 测评任务ID
     * @return 是否有查看权限
     */
    private boolean haveViewPerm(Long evalTaskId) {
        // The app used for both permission checks, taken from the list's show parameter.
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        LOG.info("EvalTaskHyperlinkListPlugin.haveViewPerm appId : {}", appId);
        // Falls back to "soeem" when the list carries no app id.
        if (StringUtils.isEmpty(appId)) {
            appId = "soeem";
        }
        // 校验操作权限
        boolean isPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                "soeem_evaltask", "47150e89000000ac");
        // Failing the function check returns false without calling the data rule service.
        if (!isPerm) {
            return false;
        }
        // 校验数据权限
        long userId = RequestContext.get().getCurrUserId();
        // 应用ID
        String appIdKey = AppMetadataCache.getAppInfo(appId).getId();
        // Arguments for matchDataRule in order: the user, the app metadata id, the entity, the
        // same permission item as the function check, a filter on this task's id, and an empty
        // map.
        Object[] permParams = new Object[]{userId, appIdKey, "soeem_evaltask", "47150e89000000ac", new QFilter[]{new QFilter("id", "=", evalTaskId)}, Collections.emptyMap()};
        // The result map is keyed by task id; the method returns the entry for evalTaskId.
        Map<Long, Boolean> result = (Map) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "matchDataRule", permParams);
        // 直接返回是否有权限访问该数据
        return result.get(evalTaskId);
    }
}
