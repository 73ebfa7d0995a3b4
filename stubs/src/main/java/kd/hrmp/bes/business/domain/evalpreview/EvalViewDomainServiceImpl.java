// Stand-in for the evaluation-service library's reading of a task for its evaluation page: contents, their
// indicators and objects, and the evaluator's sub-tasks with their answers.
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class EvalViewDomainServiceImpl implements EvalViewDomainService {
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    private static final HRBaseServiceHelper SUB_TASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

    @Override
    public DynamicObject getEvalTaskWithAllContent(Long evalTaskId) {
        return evalTaskId == null ? null : TASK_HELPER.loadSingle(evalTaskId);
    }

    /** The task, when it holds the content. */
    public DynamicObject getEvalTaskById(Long evalTaskId, Long evalContentId) {
        return getEvalContentById(evalTaskId, evalContentId) == null ? null : getEvalTaskWithAllContent(evalTaskId);
    }

    public DynamicObject getEvalContentById(Long evalTaskId, Long evalContentId) {
        DynamicObject evalTask = getEvalTaskWithAllContent(evalTaskId);
        return evalTask == null ? null : getContentById(evalTask.getDynamicObjectCollection("contententryentity"), evalContentId);
    }

    /** The content with the id, the first when no id is asked for, null when none. */
    public DynamicObject getContentById(List<DynamicObject> contents, Long evalContentId) {
        if (evalContentId == null) {
            return contents.isEmpty() ? null : contents.get(0);
        }
        return contents.stream().filter(content -> content.getLong("id") == evalContentId).findFirst().orElse(null);
    }

    /** The persons ("10") or organizations of the content, only those of the status map when one is given. */
    public List<DynamicObject> getEvalObjByEntryId(DynamicObject content, Map<Long, String> statusMap) {
        if (content == null) {
            return new ArrayList<>();
        }
        String entry = "10".equals(content.getString("evaledobjtype")) ? "objinfopersubentry" : "objinfoorgsubentry";
        return content.getDynamicObjectCollection(entry).stream()
                .filter(obj -> statusMap == null || statusMap.containsKey(obj.getLong("id"))).collect(Collectors.toList());
    }

    public List<DynamicObject> getEvalObjByEntryIdForUpgrade(DynamicObject content, Map<Long, String> statusMap) {
        return getEvalObjByEntryId(content, statusMap);
    }

    /** Group name to its indicators in their order; indicators of no group come last under "". */
    public List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject content) {
        List<DynamicObject> indicators = content.getDynamicObjectCollection("indicatorsubentry").stream()
                .sorted(Comparator.comparingInt(indicator -> indicator.getInt("indicgroupseq"))).collect(Collectors.toList());
        List<Pair<String, List<DynamicObject>>> groups = new ArrayList<>();
        List<Long> groupIds = new ArrayList<>();
        for (DynamicObject group : content.getDynamicObjectCollection("groupsubentry")) {
            groupIds.add(group.getLong("id"));
            groups.add(Pair.of(group.getString("groupname"),
                    indicators.stream().filter(indicator -> indicator.getLong("group") == group.getLong("id")).collect(Collectors.toList())));
        }
        List<DynamicObject> alone = indicators.stream().filter(indicator -> !groupIds.contains(indicator.getLong("group"))).collect(Collectors.toList());
        if (!alone.isEmpty()) {
            groups.add(Pair.of("", alone));
        }
        return groups;
    }

    /** Indicator id to its options. */
    public Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject content) {
        return content.getDynamicObjectCollection("optsubentry").stream().collect(Collectors.groupingBy(option -> option.getLong("indicator")));
    }

    /** The object fields the content shows (true): the numbers of the display items of its "discontent" (pername, age, ...). */
    public Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject content) {
        Map<Boolean, List<String>> discMap = new HashMap<>(2);
        discMap.put(Boolean.TRUE, content.getDynamicObjectCollection("discontent").stream()
                .map(item -> item.getString("fbasedataid.number")).collect(Collectors.toList()));
        discMap.put(Boolean.FALSE, Collections.emptyList());
        return discMap;
    }

    /**
     * The evaluator's sub-tasks of the content with the statuses (taskstatus) and answers given (not
     * yet written), by the object's row of the content (objinfoperentryid or objinfoorgentryid): the
     * answers replace those kept, the total score indicator's answer is the total; a sub-task
     * submitted or waived (C, D) ends now (endtime).
     */
    public List<DynamicObject> mulUpdateSubTaskResultEntry(String evaluatorEnum, String evalObjType, LoginParamDTO loginParam,
            Map<Long, Map<Long, List<ResultObjectDTO>>> resultMap, Map<Long, Map<Long, String>> statusMap, DynamicObject evalTask,
            DynamicObject content, Boolean isNew) {
        long contentId = content.getLong("id");
        Map<Long, List<ResultObjectDTO>> results = resultMap.getOrDefault(contentId, Collections.emptyMap());
        Map<Long, String> statuses = statusMap.getOrDefault(contentId, Collections.emptyMap());
        String objField = "10".equals(content.getString("evaledobjtype")) ? "objinfoperentryid" : "objinfoorgentryid";
        List<DynamicObject> subTasks = new ArrayList<>();
        for (DynamicObject subTask : SUB_TASK_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("evaltask", "=", evalTask.getLong("id")),
                new QFilter("taskcontentid", "=", contentId), LoginEvalInfoServiceHelper.evaluatorFilter(loginParam)})) {
            long objId = subTask.getLong(objField);
            if (statuses.containsKey(objId)) {
                subTask.set("taskstatus", statuses.get(objId));
                subTask.set("endtime", "C".equals(statuses.get(objId)) || "D".equals(statuses.get(objId)) ? new Date() : null);
            }
            if (results.containsKey(objId)) {
                setResults(subTask, content, results.get(objId));
            }
            if (statuses.containsKey(objId) || results.containsKey(objId)) {
                subTasks.add(subTask);
            }
        }
        return subTasks;
    }

    private static void setResults(DynamicObject subTask, DynamicObject content, List<ResultObjectDTO> results) {
        DynamicObjectCollection rows = subTask.getDynamicObjectCollection("resultentry");
        rows.clear();
        subTask.set("totalscore", null);
        for (ResultObjectDTO result : results) {
            boolean total = content.getDynamicObjectCollection("indicatorsubentry").stream().anyMatch(indicator ->
                    indicator.getLong("id") == result.getIndicatorId() && "2".equals(indicator.getString("indicatorclassify"))
                            && "C".equals(indicator.getString("indicatortype")));
            if (total) {
                subTask.set("totalscore", result.getNumerical());
            }
            if (result.getNumerical() == null && result.getSingleChoice() == null && StringUtils.isBlank(result.getMultipleChoice())
                    && StringUtils.isBlank(result.getTextResult())) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("indicatorid", result.getIndicatorId());
            row.set("indicatortype", result.getIndicatorType());
            row.set("numerical", result.getNumerical());
            row.set("singlechoice", result.getSingleChoice());
            row.set("multiplechoice", result.getMultipleChoice());
            row.set("textresult", result.getTextResult());
            row.set("reason", result.getReason());
        }
    }
}
