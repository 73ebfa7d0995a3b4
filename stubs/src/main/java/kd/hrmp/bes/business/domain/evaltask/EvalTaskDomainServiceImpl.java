// Stand-in for the evaluation-service library's task domain service: the no-login setting of a task's content,
// the submit of sub-tasks of evaluators that were not named in advance, the
// completion of tasks; tasks are saved as bes_evaltask rows, made from a template, and the tracking follows the
// adjusted relations of anonymous and real-name tasks.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

public class EvalTaskDomainServiceImpl implements IEvalTaskDomainService {
    /** The no-login setting ("1", "2" or "3") of the task's content, or null. */
    public String getNoLoginSettingParam(Long evalTaskId, Long evalContentId) {
        DynamicObject content = getEvalTaskOriginByContentId(evalContentId);
        return content == null ? null : getNoLoginSettingParam(content);
    }

    /** The task's settings for the content: the content row of bes_evaltask with that id, or null. */
    @Override
    public DynamicObject getEvalTaskOriginByContentId(Long contentId) {
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask")
                .loadDynamicObject(new QFilter("contententryentity.id", "=", contentId));
        if (task == null) {
            return null;
        }
        return task.getDynamicObjectCollection("contententryentity").stream()
                .filter(content -> Values.toLong(content.getPkValue()) == contentId).findFirst().orElse(null);
    }

    /** The no-login setting of those settings ("3" keeps the device of each evaluator). */
    @Override
    public String getNoLoginSettingParam(DynamicObject evalTaskOrigin) {
        return evalTaskOrigin.getString("nologinsetting");
    }

    public void noSpecificEvaluatorSubmit(Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap, String evaluatorEnum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evalsubtask");
        contentIdEvalSubTaskMap.values().forEach(subTasks -> helper.save(subTasks.toArray(new DynamicObject[0])));
    }

    /**
     * The tracked evaluators' and objects' progress of the tasks: completeevalnum counts their sub-tasks
     * (bes_evalsubtask of the same content and evaluator or object) evaluated or waived (taskstatus C, D). The
     * scores are the evaluation engine's, which is not rebuilt here.
     */
    public void refreshEvalResult(List<Long> evalTaskIds) {
        DynamicObject[] subTasks = new HRBaseServiceHelper("bes_evalsubtask").loadDynamicObjectArray(new QFilter[]{
            new QFilter("evaltask", "in", evalTaskIds), new QFilter("taskstatus", "in", Arrays.asList("C", "D"))});
        refreshProgress(TrackDomainServiceImpl.EVALUATOR_REAL, evalTaskIds, subTasks, "evalinternalper", "evaloutsiderentryid");
        refreshProgress(TrackDomainServiceImpl.EVALUATOR_ANON, evalTaskIds, subTasks, "evaluatornumber", "evaluatoranonentryid");
        refreshProgress(TrackDomainServiceImpl.OBJ_PER, evalTaskIds, subTasks, "objinfoperentryid");
        refreshProgress(TrackDomainServiceImpl.OBJ_ORG, evalTaskIds, subTasks, "objinfoorgentryid");
    }

    /** A sub-task is a tracked row's when both name the task's content and one of the keys the row has. */
    private static void refreshProgress(String entity, List<Long> evalTaskIds, DynamicObject[] subTasks, String... keys) {
        for (DynamicObject tracked : new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{
            new QFilter("evaltask", "in", evalTaskIds), new QFilter("removemark", "!=", "1")})) {
            long done = Arrays.stream(subTasks).filter(subTask -> key(subTask, "evaltask").equals(key(tracked, "evaltask"))
                    && key(subTask, "taskcontentid").equals(key(tracked, "taskcontentid"))
                    && Arrays.stream(keys).anyMatch(key -> !key(tracked, key).isEmpty() && key(tracked, key).equals(key(subTask, key)))).count();
            if (tracked.getLong("completeevalnum") != done) {
                tracked.set("completeevalnum", done);
                MemoryStore.current().save(entity, tracked);
            }
        }
    }

    /** The field's value as text, a referenced row's id; empty when unset or 0. */
    private static String key(DynamicObject row, String field) {
        Object value = row.get(field);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return value == null || "0".equals(String.valueOf(value)) ? "" : String.valueOf(value);
    }

    /** The tasks in progress among the ids become completed, ending now. */
    @Override
    public void completedEvalTask(List<Long> taskIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evaltask");
        DynamicObject[] tasks = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", taskIds),
                new QFilter("evaltaskstatus", "=", EvalTaskStatusEnum.IN_PROGRESS.getCode())});
        for (DynamicObject task : tasks) {
            task.set("evaltaskstatus", EvalTaskStatusEnum.COMPLETED.getCode());
            task.set("enddate", new Date());
        }
        helper.save(tasks);
    }

    /** Writes the task's values onto its stored row, as a form's data entity holds only the form's fields. */
    @Override
    public void save(DynamicObject evalTask) {
        MemoryStore.current().saveOnto("bes_evaltask", evalTask);
    }

    /** The status (evaltaskstatus) of each task found, by id. */
    @Override
    public Map<Long, String> queryByIds(List<Long> evalTaskIds) {
        Map<Long, String> result = new LinkedHashMap<>();
        for (DynamicObject task : MemoryStore.current().query("bes_evaltask", new QFilter("id", "in", evalTaskIds))) {
            result.put(task.getLong("id"), task.getString("evaltaskstatus"));
        }
        return result;
    }

    /**
     * Brings the tracking of an anonymous content in line with the adjusted relations: tracked evaluators and
     * objects no longer there are marked removed, new ones are tracked with nothing evaluated yet (an evaluator with
     * its account row); each evaluator evaluates every object of the content, which totalevalnum counts, and gets a
     * sub-task for each.
     */
    @Override
    public void adjustingEvaluationRelAnon(long evalTaskId, Map<String, AnonEntryRow> evaluators, DynamicObject content) {
        long contentId = content.getLong("id");
        List<DynamicObject> objects = objects(content);
        Set<String> numbers = new HashSet<>(evaluators.keySet());
        for (DynamicObject tracked : track(TrackDomainServiceImpl.EVALUATOR_ANON, evalTaskId, contentId)) {
            boolean kept = numbers.remove(tracked.getString("evaluatornumber"));
            untrackUnless(TrackDomainServiceImpl.EVALUATOR_ANON, tracked, kept);
            total(TrackDomainServiceImpl.EVALUATOR_ANON, tracked, kept ? objects.size() : null);
        }
        for (String number : numbers) {
            AnonEntryRow evaluator = evaluators.get(number);
            DynamicObject row = newTracked(evalTaskId, contentId);
            row.set("evaluatornumber", number);
            row.set("evalbodynameanon", evaluator.getEvalMainBody());
            row.set("evalmainbodyseq", evaluator.getEvalMainBodySeq());
            row.set("accountanon", evaluator.getAccountAnon());
            row.set("passwordanon", evaluator.getPasswordAnon());
            row.set("evaluatoranonentryid", accountRow(content, evaluator.getAccountAnon()));
            row.set("totalevalnum", objects.size());
            MemoryStore.current().save(TrackDomainServiceImpl.EVALUATOR_ANON, row);
        }
        Map<Long, Integer> totals = new HashMap<>();
        objects.forEach(object -> totals.put(object.getLong("id"), evaluators.size()));
        trackObjects(evalTaskId, content, totals);
        List<DynamicObject> subTasks = subTasks(evalTaskId, contentId);
        for (AnonEntryRow evaluator : evaluators.values()) {
            long accountRow = accountRow(content, evaluator.getAccountAnon());
            for (DynamicObject object : objects) {
                giveSubTask(evalTaskId, content, subTasks, object, "evaluatornumber", evaluator.getEvaluatorNumber(),
                        "evaluatoranonentryid", accountRow, "evaldatasource", accountRow == 0L ? "21" : "20", "evaluatorenum", "5");
            }
        }
    }

    /** The id of the content's row of the account, 0 without one. */
    private static long accountRow(DynamicObject content, String account) {
        return content.getDynamicObjectCollection("evaluatoranonsubentry").stream()
                .filter(row -> account != null && account.equals(row.getString("accountanon"))).mapToLong(row -> row.getLong("id"))
                .findFirst().orElse(0L);
    }

    /** The objects of the content: its persons, or its organizations. */
    private static List<DynamicObject> objects(DynamicObject content) {
        return content.getDynamicObjectCollection("10".equals(content.getString("evaledobjtype")) ? "objinfopersubentry" : "objinfoorgsubentry");
    }

    /** The sub-tasks of the task's content. */
    private static List<DynamicObject> subTasks(long evalTaskId, long contentId) {
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("bes_evalsubtask").loadDynamicObjectArray(new QFilter[]{
            new QFilter("evaltask", "=", evalTaskId), new QFilter("taskcontentid", "=", contentId)})));
    }

    /**
     * The evaluator's sub-task to do (taskstatus A) for the object, unless it has one: the evaluator's fields given
     * as name and value pairs (the first names the evaluator), the object's row and, for a person, its perdatasource.
     */
    private static void giveSubTask(long evalTaskId, DynamicObject content, List<DynamicObject> subTasks, DynamicObject object,
            Object... evaluator) {
        boolean person = "10".equals(content.getString("evaledobjtype"));
        String objectField = person ? "objinfoperentryid" : "objinfoorgentryid";
        String evaluatorField = (String) evaluator[0];
        if (subTasks.stream().anyMatch(subTask -> key(subTask, evaluatorField).equals(String.valueOf(evaluator[1]))
                && key(subTask, objectField).equals(String.valueOf(object.getLong("id"))))) {
            return;
        }
        DynamicObject subTask = new DynamicObject();
        subTask.set("evaltask", evalTaskId);
        subTask.set("taskcontentid", content.getLong("id"));
        for (int i = 0; i < evaluator.length; i += 2) {
            subTask.set((String) evaluator[i], evaluator[i + 1]);
        }
        subTask.set(objectField, object.getLong("id"));
        if (person) {
            subTask.set("perdatasource", object.getString("perdatasource"));
        }
        subTask.set("taskstatus", "A");
        subTasks.add(MemoryStore.current().save("bes_evalsubtask", subTask));
    }

    /**
     * Brings the tracking of a real-name task in line with its stored relations, content by content: tracked
     * evaluators (inner ones by employee, outer ones by outsider row) and objects no longer there are marked
     * removed, new ones are tracked with nothing evaluated yet; totalevalnum counts an evaluator's objects and an
     * object's evaluators. A new evaluator's row names the body and relation row it first stands in and, as "My
     * evaluations" lists it, the task's number and name and status A; an inner one's user is the employee, as the
     * evaluation page takes the current user for the evaluator.
     */
    public void adjustingEvaluationRelationships(Long evalTaskId) {
        DynamicObject task = MemoryStore.current().find("bes_evaltask", evalTaskId);
        for (DynamicObject content : task == null ? new DynamicObjectCollection() : task.getDynamicObjectCollection("contententryentity")) {
            Map<String, Integer> evaluatorTotals = new LinkedHashMap<>();
            Map<String, DynamicObject> evaluators = new HashMap<>();
            Map<String, DynamicObject> relations = new HashMap<>();
            Map<Long, Integer> objectTotals = new HashMap<>();
            for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
                List<String> keys = new ArrayList<>();
                for (DynamicObject inner : relation.getDynamicObjectCollection("inevaluator")) {
                    keys.add("10_" + inner.getLong("fbasedataid.id"));
                    evaluators.put(keys.get(keys.size() - 1), inner.getDynamicObject("fbasedataid"));
                }
                for (String outer : relation.getString("outevaluator_tag") == null ? new String[0] : relation.getString("outevaluator_tag").split(",")) {
                    if (!outer.trim().isEmpty()) {
                        keys.add("11_" + outer.trim());
                    }
                }
                keys.forEach(key -> evaluatorTotals.merge(key, 1, Integer::sum));
                keys.forEach(key -> relations.putIfAbsent(key, relation));
                objectTotals.merge(relation.getLong("evaledobj"), keys.size(), Integer::sum);
            }
            long contentId = content.getLong("id");
            for (DynamicObject tracked : track(TrackDomainServiceImpl.EVALUATOR_REAL, evalTaskId, contentId)) {
                String key = tracked.getLong("evaloutsiderentryid") != 0 ? "11_" + tracked.getLong("evaloutsiderentryid")
                        : "10_" + tracked.getLong("evalinternalper");
                Integer total = evaluatorTotals.remove(key);
                untrackUnless(TrackDomainServiceImpl.EVALUATOR_REAL, tracked, total != null);
                total(TrackDomainServiceImpl.EVALUATOR_REAL, tracked, total);
            }
            for (Map.Entry<String, Integer> evaluator : evaluatorTotals.entrySet()) {
                DynamicObject row = newTracked(evalTaskId, contentId);
                long id = Long.parseLong(evaluator.getKey().substring(3));
                row.set("evaluatorsource", evaluator.getKey().startsWith("10_") ? "1" : "2");
                row.set("evaltask", task);
                row.set("number", task.get("number"));
                row.set("name", task.get("name"));
                row.set("evalstatus", "A");
                row.set("evalbody", relations.get(evaluator.getKey()).get("evalbody"));
                row.set("evaluatorrealentryid", relations.get(evaluator.getKey()).getLong("id"));
                if (evaluator.getKey().startsWith("10_")) {
                    row.set("evalinternalper", evaluators.get(evaluator.getKey()));
                    row.set("user", id);
                    row.set("evaloroutname", evaluators.get(evaluator.getKey()).getString("person.name"));
                    row.set("evaloroutnumber", evaluators.get(evaluator.getKey()).getString("empnumber"));
                } else {
                    row.set("evaloutsiderentryid", id);
                    content.getDynamicObjectCollection("realoutsidersubentry").stream().filter(outer -> outer.getLong("id") == id)
                            .forEach(outer -> {
                                row.set("evaloroutname", outer.getString("evaloroutname"));
                                row.set("evalorouttel", outer.getString("evalorouttel"));
                            });
                }
                row.set("totalevalnum", evaluator.getValue());
                MemoryStore.current().save(TrackDomainServiceImpl.EVALUATOR_REAL, row);
            }
            trackObjects(evalTaskId, content, objectTotals);
            giveSubTasks(evalTaskId, content);
        }
    }

    /** Each evaluator of a relation row gets a sub-task for the row's object: inner ones by employee, outer ones by outsider row. */
    private static void giveSubTasks(long evalTaskId, DynamicObject content) {
        List<DynamicObject> subTasks = subTasks(evalTaskId, content.getLong("id"));
        for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
            DynamicObject object = objects(content).stream().filter(one -> one.getLong("id") == relation.getLong("evaledobj"))
                    .findFirst().orElse(null);
            if (object == null) {
                continue;
            }
            for (DynamicObject inner : relation.getDynamicObjectCollection("inevaluator")) {
                giveSubTask(evalTaskId, content, subTasks, object, "evalinternalper", inner.getLong("fbasedataid.id"),
                        "evaluatorrealentryid", relation.getLong("id"), "evaldatasource", "10", "evaluatorenum", "2");
            }
            for (String outer : relation.getString("outevaluator_tag") == null ? new String[0] : relation.getString("outevaluator_tag").split(",")) {
                if (!outer.trim().isEmpty()) {
                    giveSubTask(evalTaskId, content, subTasks, object, "evaloutsiderentryid", Long.parseLong(outer.trim()),
                            "evaluatorrealentryid", relation.getLong("id"), "evaldatasource", "11", "evaluatorenum", "2");
                }
            }
        }
    }

    /** The tracked objects of the content; with totals, each object's totalevalnum is its count there. */
    private static void trackObjects(long evalTaskId, DynamicObject content, Map<Long, Integer> totals) {
        long contentId = content.getLong("id");
        boolean person = "10".equals(content.getString("evaledobjtype"));
        String entity = person ? TrackDomainServiceImpl.OBJ_PER : TrackDomainServiceImpl.OBJ_ORG;
        String rowIdField = person ? "objinfoperentryid" : "objinfoorgentryid";
        Map<Long, DynamicObject> objects = new LinkedHashMap<>();
        content.getDynamicObjectCollection(person ? "objinfopersubentry" : "objinfoorgsubentry")
                .forEach(object -> objects.put(object.getLong("id"), object));
        for (DynamicObject tracked : track(entity, evalTaskId, contentId)) {
            boolean kept = objects.remove(tracked.getLong(rowIdField)) != null;
            untrackUnless(entity, tracked, kept);
            if (kept && totals != null) {
                total(entity, tracked, totals.getOrDefault(tracked.getLong(rowIdField), 0));
            }
        }
        for (DynamicObject object : objects.values()) {
            DynamicObject row = newTracked(evalTaskId, contentId);
            row.set(rowIdField, object.getLong("id"));
            for (String field : person ? new String[]{"pername", "pernumber", "perdatasource", "telephone"}
                    : new String[]{"orgname", "orgnumber"}) {
                row.set(field, object.get(field));
            }
            if (totals != null) {
                row.set("totalevalnum", totals.getOrDefault(object.getLong("id"), 0));
            }
            MemoryStore.current().save(entity, row);
        }
    }

    /** Saves the tracked row with its new total, when it has one that differs. */
    private static void total(String entity, DynamicObject tracked, Integer total) {
        if (total != null && tracked.getInt("totalevalnum") != total) {
            tracked.set("totalevalnum", total);
            MemoryStore.current().save(entity, tracked);
        }
    }

    private static DynamicObject[] track(String entity, long evalTaskId, long contentId) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{new QFilter("evaltask", "=", evalTaskId),
                new QFilter("taskcontentid", "=", contentId), new QFilter("removemark", "!=", "1")});
    }

    private static void untrackUnless(String entity, DynamicObject tracked, boolean kept) {
        if (!kept) {
            tracked.set("removemark", "1");
            MemoryStore.current().save(entity, tracked);
        }
    }

    private static DynamicObject newTracked(long evalTaskId, long contentId) {
        DynamicObject row = new DynamicObject();
        row.set("evaltask", evalTaskId);
        row.set("taskcontentid", contentId);
        row.set("completeevalnum", 0);
        row.set("removemark", "0");
        return row;
    }

    /**
     * A task (bes_evaltask) made from the stored template: one content row on the template (evaltemp) whose areas,
     * groups, indicators and options copy the template's under new ids, the indicators' area and group and the
     * options' indicator pointing at the copies; the task is saved and returned.
     */
    @Override
    public DynamicObject createEvalTaskByTpl(Long tplId) {
        MemoryStore store = MemoryStore.current();
        DynamicObject tpl = store.find("soeem_evaltemp", tplId);
        DynamicObject task = new DynamicObject(null);
        task.set("name", tpl.get("name"));
        task.set("status", "A");
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").addNew();
        content.set("id", store.newId());
        content.set("evaltemp", tpl);
        Map<Long, Long> newIds = new HashMap<>();
        copyRows(tpl, "areaentryentity", content, "areasubentry", newIds);
        copyRows(tpl, "groupentryentity", content, "groupsubentry", newIds);
        for (DynamicObject indicator : copyRows(tpl, "indicatorentryentity", content, "indicatorsubentry", newIds)) {
            indicator.set("area", newIds.get(indicator.getLong("area")));
            indicator.set("group", newIds.get(indicator.getLong("group")));
        }
        for (DynamicObject option : copyRows(tpl, "optentryentity", content, "optsubentry", newIds)) {
            option.set("indicator", newIds.get(option.getLong("indicator")));
        }
        content.getDynamicObjectCollection("objinfoorgsubentry");
        return store.save("bes_evaltask", task);
    }

    /** The template entry's rows copied into the content's sub-entry under new ids; newIds maps old to new. */
    private static DynamicObjectCollection copyRows(DynamicObject tpl, String entry, DynamicObject content, String subEntry,
            Map<Long, Long> newIds) {
        DynamicObjectCollection rows = content.getDynamicObjectCollection(subEntry);
        for (DynamicObject row : tpl.getDynamicObjectCollection(entry)) {
            DynamicObject copy = copy(row, rows.addNew());
            copy.set("id", MemoryStore.current().newId());
            newIds.put(row.getLong("id"), copy.getLong("id"));
        }
        return rows;
    }

    private static DynamicObject copy(DynamicObject from, DynamicObject to) {
        from.values().forEach(to::set);
        return to;
    }
}
