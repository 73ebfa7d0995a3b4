// Stand-in for the evaluation-service library's tracking domain service: the tracked anonymous evaluators
// ("bes_trackevaluatoranon"), real-name evaluators ("bes_trackevaluatorreal") and evaluated persons and
// organizations ("bes_trackevalobjper", "bes_trackevalobjorg") of a task, read from the store. A tracked row names
// its task (evaltask), content (taskcontentid) and, for an object, the content's sub-entry row (objinfoperentryid
// or objinfoorgentryid); removemark "1" marks a removed one.
// The group scores the evaluation engine keeps for an evaluator are bes_evaluatorgroupscore rows (evaluator,
// realorcryptonym, groupentryid, groupscore).
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TrackDomainServiceImpl implements ITrackDomainService {
    public static final String EVALUATOR_ANON = "bes_trackevaluatoranon";
    public static final String OBJ_PER = "bes_trackevalobjper";
    public static final String OBJ_ORG = "bes_trackevalobjorg";
    public static final String EVALUATOR_REAL = "bes_trackevaluatorreal";

    private static List<DynamicObject> query(String entity, QFilter... filters) {
        return Arrays.asList(new HRBaseServiceHelper(entity).query(filters, "id"));
    }

    private static QFilter ofTask(long evalTaskId) {
        return new QFilter("evaltask", "=", evalTaskId).and(new QFilter("removemark", "!=", "1"));
    }

    @Override
    public List<DynamicObject> queryEvaluatorByEvalTaskAndContent(long evalTaskId, long contentId) {
        return query(EVALUATOR_ANON, ofTask(evalTaskId), new QFilter("taskcontentid", "=", contentId));
    }

    /** The tracked evaluators of the task that have evaluation information (completeevalnum above 0). */
    @Override
    public List<DynamicObject> queryEvaluatorByEvalTask(long evalTaskId) {
        return query(EVALUATOR_ANON, ofTask(evalTaskId), new QFilter("completeevalnum", ">", 0));
    }

    @Override
    public List<DynamicObject> queryEvaluatorByNumber(long evalTaskId, List<String> evaluatorNumbers) {
        return query(EVALUATOR_ANON, ofTask(evalTaskId), new QFilter("evaluatornumber", "in", evaluatorNumbers));
    }

    /** The tracked objects among the given sub-entry row ids, by content; contents without ids are left out. */
    @Override
    public Map<Long, List<DynamicObject>> queryEvalProgressByEvalTask(Map<Long, List<Long>> objIdsByContent,
            DynamicObjectCollection contents, long evalTaskId) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        for (DynamicObject content : contents) {
            List<Long> ids = objIdsByContent.get(content.getLong("id"));
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            boolean person = "10".equals(content.getString("evaledobjtype"));
            result.put(content.getLong("id"), query(person ? OBJ_PER : OBJ_ORG, ofTask(evalTaskId),
                    new QFilter(person ? "objinfoperentryid" : "objinfoorgentryid", "in", ids)));
        }
        return result;
    }

    /** The tracked persons of a content by their sub-entry row id. */
    public Map<Long, DynamicObject> queryPerEvalProgressByEvalContent(long evalTaskId, long contentId) {
        return byRow(query(OBJ_PER, ofTask(evalTaskId), new QFilter("taskcontentid", "=", contentId)), "objinfoperentryid");
    }

    /** The tracked organizations of a content by their sub-entry row id. */
    public Map<Long, DynamicObject> queryOrgEvalProgressByEvalContent(long evalTaskId, long contentId) {
        return byRow(query(OBJ_ORG, ofTask(evalTaskId), new QFilter("taskcontentid", "=", contentId)), "objinfoorgentryid");
    }

    /** The progress ("completeevalnum/totalevalnum") of the tracked persons, by their sub-entry row id. */
    public Map<Long, String> queryEvalProgressPer(List<Long> rowIds) {
        return progress(OBJ_PER, "objinfoperentryid", rowIds);
    }

    /** The progress of the tracked organizations, by their sub-entry row id. */
    public Map<Long, String> queryEvalProgressOrg(List<Long> rowIds) {
        return progress(OBJ_ORG, "objinfoorgentryid", rowIds);
    }

    private static Map<Long, String> progress(String entity, String rowIdField, List<Long> rowIds) {
        Map<Long, String> result = new LinkedHashMap<>();
        for (DynamicObject row : query(entity, new QFilter(rowIdField, "in", rowIds), new QFilter("removemark", "!=", "1"))) {
            result.put(row.getLong(rowIdField), row.getInt("completeevalnum") + "/" + row.getInt("totalevalnum"));
        }
        return result;
    }

    private static Map<Long, DynamicObject> byRow(List<DynamicObject> rows, String rowIdField) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        rows.forEach(row -> result.put(row.getLong(rowIdField), row));
        return result;
    }

    /** The score of each group, by the evaluator's tracking row id and its kind ("1" named, "2" anonymous). */
    public List<DynamicObject> queryGroupScoreEvaluator(Object evaluatorId, String realOrAnon) {
        return Arrays.asList(new HRBaseServiceHelper("bes_evaluatorgroupscore").query("groupentryid,groupscore",
                new QFilter[]{new QFilter("evaluator", "=", evaluatorId), new QFilter("realorcryptonym", "=", realOrAnon)}));
    }

    /** Keeps the address the evaluator answered from on the sub-task; the runner knows no address, so none is kept. */
    public void updateIPInfoByEvalSubTask(DynamicObject evalSubTask) {
    }
}
