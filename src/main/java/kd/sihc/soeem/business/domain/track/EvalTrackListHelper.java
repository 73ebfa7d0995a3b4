/*
 * Computes progress counts for the evaluation tracking page and manages one evaluation-detail
 * drawer. progress runs the same task, content and not-removed filters against each entity it is
 * given and adds up total rows and finished rows. The drawer's page id is kept in the page cache
 * when it opens, so a later call can find that drawer and close it. Opening a drawer closes the
 * previous one first.
 */
package kd.sihc.soeem.business.domain.track;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 测评跟踪页面的辅助方法
 */
public final class EvalTrackListHelper {

    private static final String FIELDS = "id,completeevalnum,totalevalnum";

    /**
     * 评价详情抽屉的页面id所在的页面缓存
     */
    private static final String DRAWER_PAGE_ID = "evalinfodrawer";

    private EvalTrackListHelper() {
    }

    /**
     * 被测评对象维度的进度：评价已全部完成的被测评对象（人员、组织）数/总数
     */
    public static String getEvalProgressByEvaluated(long taskId, long contentId) {
        return progress(taskId, contentId, "bes_trackevalobjper", "bes_trackevalobjorg");
    }

    /**
     * 评价者维度的进度：已全部评价完的评价者（实名、匿名）数/总数
     */
    public static String getEvalProgressByEvaluator(long taskId, long contentId) {
        return progress(taskId, contentId, "bes_trackevaluatorreal", "bes_trackevaluatoranon");
    }

    private static String progress(long taskId, long contentId, String... entities) {
        // One filter array is reused for every entity queried, so the two entities are counted
        // under the same conditions.
        QFilter[] filters = {new QFilter("evaltask", "=", taskId), new QFilter("taskcontentid", "=", contentId),
                new QFilter("removemark", "!=", "1")};
        long total = 0;
        long done = 0;
        for (String entity : entities) {
            DynamicObject[] rows = new HRBaseServiceHelper(entity).query(FIELDS, filters);
            total += rows.length;
            // A row counts as done when completeevalnum is at least totalevalnum, so a row with a
            // total of 0 also counts as done. For rows (3,3) and (1,2), done is 1.
            done += Arrays.stream(rows).filter(row -> row.getInt("completeevalnum") >= row.getInt("totalevalnum")).count();
        }
        // For example, 1 of 2 people and 2 of 2 organisations give "（3/4）". No rows gives "（0/0）".
        return String.format(Locale.ROOT, "（%d/%d）", done, total);
    }

    /**
     * 在抽屉中展示一位评价者对一个被测评对象的评价详情
     *
     * @param infoMap evaltask、taskcontentid、evaluatedentryid、evaluatorsource、evaluatorid
     */
    public static void showEvaluationInfoDrawerByEvaluator(IFormView view, Map<String, Object> infoMap) {
        setEvaluationInfoDrawer(view);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evaluationinfo");
        parameter.getOpenStyle().setShowType(ShowType.Drawer);
        infoMap.forEach(parameter::setCustomParam);
        // The id is cached before the form is shown so that setEvaluationInfoDrawer can close this
        // drawer later.
        view.getPageCache().put(DRAWER_PAGE_ID, parameter.getPageId());
        view.showForm(parameter);
    }

    /**
     * 关闭页面上仍打开的评价详情抽屉，数据重新加载后不再展示旧的详情
     */
    public static void setEvaluationInfoDrawer(IFormView view) {
        String pageId = view.getPageCache().get(DRAWER_PAGE_ID);
        // With no cached id, or with a view that is no longer found, there is nothing to close.
        IFormView drawer = pageId == null ? null : view.getView(pageId);
        if (drawer != null) {
            drawer.close();
        }
    }
}
