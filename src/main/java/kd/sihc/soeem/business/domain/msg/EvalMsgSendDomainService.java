/*
 * Decides whether evaluation tasks need messages, finds the enabled message template for an
 * operation scene, and saves one send record per task. A task counts only when at least one of its
 * content rows has evalnoticemsg "1", and noticeTaskIds finds these tasks with a single query. The
 * overloads that take a scene look up the template first and do nothing when there is none. The
 * overloads that take a template id write the records, and they add the content and evaluator id
 * lists only when contentIds is given.
 */
package kd.sihc.soeem.business.domain.msg;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

/**
 * 测评任务消息：是否需要发送、匹配消息模板、发送
 */
public class EvalMsgSendDomainService {

    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    /**
     * 消息模板：msgscene 为操作场景，enable 为 "1" 时可用
     */
    private static final HRBaseServiceHelper MSG_TPL_HELPER = new HRBaseServiceHelper("bes_msgtemplate");
    /**
     * 消息发送记录：每个任务一条
     */
    private static final HRBaseServiceHelper MSG_RECORD_HELPER = new HRBaseServiceHelper("bes_msgsendrecord");

    /**
     * 任务中有测评内容开启了评价通知（evalnoticemsg 为 "1"）时需要发送消息
     */
    public boolean isNeedSendMsg(List<Long> taskIds, EvalMsgOpEnum opEnum) {
        // The answer is true as soon as one of the given tasks qualifies.
        return !noticeTaskIds(taskIds).isEmpty();
    }

    /**
     * 匹配该操作场景下可用的消息模板
     *
     * @return 模板ID，没有时为 null
     */
    public Long mateMsgTemp(EvalMsgOpEnum opEnum) {
        // A template must match both the scene name and the enabled flag. When none matches,
        // queryOne yields null.
        DynamicObject tpl = MSG_TPL_HELPER.queryOne("id", new QFilter[]{new QFilter("msgscene", "=", opEnum.name()),
                new QFilter("enable", "=", "1")});
        return tpl == null ? null : tpl.getLong("id");
    }

    /**
     * 按操作场景匹配模板后发送，没有模板时不发送
     */
    public void send(List<Long> taskIds, EvalMsgOpEnum opEnum) {
        Long msgTplId = mateMsgTemp(opEnum);
        if (msgTplId != null) {
            send(taskIds, msgTplId, opEnum);
        }
    }

    /**
     * 按操作场景匹配模板后只发给这些外部、内部评价者（测评内容为 contentIds），没有模板时不发送
     */
    public void send(List<Long> taskIds, EvalMsgOpEnum opEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds,
                     Set<Long> contentIds) {
        Long msgTplId = mateMsgTemp(opEnum);
        if (msgTplId != null) {
            send(taskIds, msgTplId, opEnum, realOutsiderIds, realInnerIds, contentIds);
        }
    }

    /**
     * 用模板给开启了评价通知的任务发送消息，每个任务记一条发送记录
     */
    public void send(List<Long> taskIds, Long msgTplId, EvalMsgOpEnum opEnum) {
        send(taskIds, msgTplId, opEnum, null, null, null);
    }

    /**
     * 用模板给开启了评价通知的任务中指定测评内容的评价者（外部人员、内部人员）发送消息，每个任务记一条发送记录；
     * 不指定测评内容时发给任务的评价者
     */
    public void send(List<Long> taskIds, Long msgTplId, EvalMsgOpEnum opEnum, Set<Long> realOutsiderIds,
                     Set<Long> realInnerIds, Set<Long> contentIds) {
        List<DynamicObject> records = new ArrayList<>();
        for (Long taskId : noticeTaskIds(taskIds)) {
            DynamicObject record = MSG_RECORD_HELPER.generateEmptyDynamicObject();
            record.set("evaltask", taskId);
            record.set("msgtemplate", msgTplId);
            record.set("msgscene", opEnum.name());
            // When contentIds is non-null, realOutsiderIds and realInnerIds must also be non-null,
            // because copying a null set into an ArrayList throws. Each list is copied so that
            // later changes to the caller's sets do not reach the record.
            if (contentIds != null) {
                record.set("taskcontentids", new ArrayList<>(contentIds));
                record.set("realoutsiderids", new ArrayList<>(realOutsiderIds));
                record.set("realinnerids", new ArrayList<>(realInnerIds));
            }
            records.add(record);
        }
        // All records are saved in one call. When no task qualifies, the array is empty.
        MSG_RECORD_HELPER.save(records.toArray(new DynamicObject[0]));
    }

    private Set<Long> noticeTaskIds(List<Long> taskIds) {
        // A set keeps each task id once, in the order the query returns them.
        Set<Long> ids = new LinkedHashSet<>();
        // The sub-entry filter matches a task when any of its content rows has the notice flag.
        // Example: tasks 1 and 2, where only task 2 has a row with evalnoticemsg "1", give {2}.
        for (DynamicObject task : TASK_HELPER.query("id", new QFilter[]{new QFilter("id", "in", taskIds),
                new QFilter("contententryentity.evalnoticemsg", "=", "1")})) {
            ids.add(task.getLong("id"));
        }
        return ids;
    }
}
