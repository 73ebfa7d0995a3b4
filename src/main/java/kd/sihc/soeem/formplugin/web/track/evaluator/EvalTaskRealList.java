/*
 * Lists the current user's real-time evaluation records and opens the online evaluation form for a
 * record. The status filter gets a default value, the query is limited to the current user's
 * non-removed rows and ordered by task start date and then creation time. Clicking the number link
 * reloads the record and opens "soeem_evalonlinepc" in a new main tab, passing the record's task,
 * content, person and body ids.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @description 我的评价实时状态 列表
 */
public class EvalTaskRealList extends HRDataBaseList {
    /*
        设置状态过滤字段的默认值
    */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        //状态默认过滤“处理中”
        args.getCommonFilterColumns().forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            //状态为处理中
            if (HRStringUtils.equals("evalstatus", fieldName)) {
                // This only sets a default value for the common filter, so the user can still
                // choose another status.
                filterColumn.setDefaultValues(new Object[]{"A"});
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The user and removemark filters are appended after super, so they add to whatever
        // filters the base list has already built.
        super.setFilter(e);
        //评价任务列表按开始日期降序排序
        e.setOrderBy("evaltask.startdate desc,createtime desc");
        /*
            按当前用户和非移除标记过滤评价任务
         */

        final List<QFilter> qFilters = e.getQFilters();
        //当前用户id
        final QFilter userFilter = new QFilter("user.id", "=", RequestContext.get().getCurrUserId());
        //非移除标记
        final QFilter removeFilter = new QFilter("removemark", "=", Boolean.FALSE);

        qFilters.add(userFilter);
        qFilters.add(removeFilter);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //取消默认行为
        args.setCancel(true);
        String fieldKey = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals("number", fieldKey)) {

            FormShowParameter formParam = new FormShowParameter();
            // The focused row key must parse as a long, otherwise parseLong throws
            // NumberFormatException.
            long pkId = Long.parseLong(((ListView) this.getView()).getFocusRowPkId().toString());
            //查询任务id
            HRBaseServiceHelper trackService = new HRBaseServiceHelper("soeem_trackevaluatorrea");
            // The row is checked again before it is read, so a record removed after the list
            // loaded shows a tip instead of being opened.
            if (!trackService.isExists(pkId)) {
                this.getView().showTipNotification(ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalTaskRealList_0", "sihc-soeem-formplugin", new Object[0]));
                return;
            }
            DynamicObject track = trackService.queryOne(pkId);
            formParam.setCustomParam("evaltaskrealid", pkId);
            formParam.setCustomParam("formevaltaskreal", "true");
            formParam.setCustomParam("listView", "true");
            // The task id is sent twice, as a String under taskId and as a long under evaltaskid.
            formParam.setCustomParam("taskId", track.getString("evaltask.id"));
            formParam.setCustomParam("evaltaskid", track.getLong("evaltask.id"));
            formParam.setCustomParam("taskcontentid", track.getLong("taskcontentid"));
            formParam.setCustomParam("evalinternalperid", track.getLong("evalinternalper.id"));
            formParam.setCustomParam("evalbodyid", track.getString("evalbody.id"));
            formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formParam.setFormId("soeem_evalonlinepc");
            // The page id is built from the list page id and the row key. For example, list page P
            // and row 1001 give "soeem_evalonlinepc_P_1001", so each row opened from this list
            // gets its own page id.
            formParam.setPageId("soeem_evalonlinepc_" + this.getView().getPageId() + "_" + pkId);
            formParam.setCaption(track.getString("evaltask.name"));

            this.getView().showForm(formParam);
        }
    }
}
