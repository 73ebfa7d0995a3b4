package kd.sihc.soeem.business.domain.track;

import java.util.Arrays;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 测评跟踪页面的辅助方法
 */
public final class EvalTrackListHelper {

    private static final String FIELDS = "id,completeevalnum,totalevalnum";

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
        QFilter[] filters = {new QFilter("evaltask", "=", taskId), new QFilter("taskcontentid", "=", contentId),
                new QFilter("removemark", "!=", "1")};
        long total = 0;
        long done = 0;
        for (String entity : entities) {
            DynamicObject[] rows = new HRBaseServiceHelper(entity).query(FIELDS, filters);
            total += rows.length;
            done += Arrays.stream(rows).filter(row -> row.getInt("completeevalnum") >= row.getInt("totalevalnum")).count();
        }
        return String.format(Locale.ROOT, "（%d/%d）", done, total);
    }
}
