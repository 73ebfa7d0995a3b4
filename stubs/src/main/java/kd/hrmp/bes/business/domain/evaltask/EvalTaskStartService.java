// Stand-in for the evaluation-service library's start of a task, the server work of the task wizard's finish: a task
// started by hand goes in progress now, with its objects and evaluators tracked and each evaluator's sub-tasks; a
// timed one waits for its start date (the scheduler that starts it then is not rebuilt).
package kd.hrmp.bes.business.domain.evaltask;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.MemoryStore;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.common.enums.EvalTaskStartTypeEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.utils.NumUtil;

public class EvalTaskStartService implements Consumer<DynamicObject> {
    @Override
    public void accept(DynamicObject evalTask) {
        long taskId = Values.toLong(evalTask.getPkValue());
        DynamicObject task = MemoryStore.current().find("bes_evaltask", taskId);
        if (EvalTaskStartTypeEnum.AUTO.getCode().equals(task.getString("autostart"))) {
            task.set("evaltaskstatus", EvalTaskStatusEnum.PENDING_START.getCode());
            MemoryStore.current().save("bes_evaltask", task);
            return;
        }
        task.set("evaltaskstatus", EvalTaskStatusEnum.IN_PROGRESS.getCode());
        task.set("startdate", new Date());
        MemoryStore.current().save("bes_evaltask", task);
        EvalTaskDomainServiceImpl domainService = new EvalTaskDomainServiceImpl();
        if (!"2".equals(task.getString("realorcryptonym"))) {
            domainService.adjustingEvaluationRelationships(taskId);
            return;
        }
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            domainService.adjustingEvaluationRelAnon(taskId, accounts(content), content);
        }
    }

    /** The content's evaluators with accounts, numbered 001, 002, ... in the order of their rows. */
    private static Map<String, AnonEntryRow> accounts(DynamicObject content) {
        Map<String, AnonEntryRow> evaluators = new LinkedHashMap<>();
        for (DynamicObject account : content.getDynamicObjectCollection("evaluatoranonsubentry")) {
            if (account.getString("accountanon") == null || account.getString("accountanon").isEmpty()) {
                continue;
            }
            AnonEntryRow evaluator = new AnonEntryRow();
            evaluator.setEvaluatorNumber(NumUtil.formatNumber(evaluators.size() + 1));
            evaluator.setEvalMainBody(account.getString("evalbodynameanon"));
            evaluator.setEvalMainBodySeq(account.getInt("evalmainbodyseq"));
            evaluator.setAccountAnon(account.getString("accountanon"));
            evaluator.setPasswordAnon(account.getString("passwordanon"));
            evaluator.setGenerateTime(account.getDate("generatetime"));
            evaluators.put(evaluator.getEvaluatorNumber(), evaluator);
        }
        return evaluators;
    }
}
