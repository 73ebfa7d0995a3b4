// Stand-in for the evaluation-service library's login checks of an evaluation page: the page's task, content and
// evaluator from its params, the task still running, and the evaluator given objects of it.
package kd.hrmp.bes.business.domain.login;

import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

public final class LoginEvalInfoServiceHelper {
    private LoginEvalInfoServiceHelper() {
    }

    private static Long param(FormShowParameter parameter, String key, String otherKey) {
        Object value = parameter.getCustomParam(key) == null ? parameter.getCustomParam(otherKey) : parameter.getCustomParam(key);
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }

    /** The task and content asked for, and the evaluator: the one a proxy records for, else the current user. */
    public static LoginParamDTO getLoginParam(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        LoginParamDTO loginParam = new LoginParamDTO();
        loginParam.setEvalTaskId(param(parameter, "taskId", "evaltaskid"));
        loginParam.setEvalContentId(param(parameter, "contentId", "taskcontentid"));
        Long evaluatorId = param(parameter, "employeeId", "evalinternalperid");
        loginParam.setEvaluatorId(evaluatorId == null ? RequestContext.get().getCurrUserId() : evaluatorId);
        Object source = parameter.getCustomParam("evaluatorsource");
        loginParam.setEvaluatorType(source == null ? "1" : source.toString());
        return loginParam;
    }

    /**
     * The evaluator's sub-tasks: an outer evaluator's (type "2") by the outsider entry id, an anonymous account's (type
     * "20", signed in through the sign-in service, which is not rebuilt) by its account row, any other's as the inner
     * person (evalinternalper).
     */
    public static QFilter evaluatorFilter(LoginParamDTO loginParam) {
        String field = "2".equals(loginParam.getEvaluatorType()) ? "evaloutsiderentryid"
                : "20".equals(loginParam.getEvaluatorType()) ? "evaluatoranonentryid" : "evalinternalper";
        return new QFilter(field, "=", loginParam.getEvaluatorId());
    }

    /** The task exists and is in progress; the message of the check goes to showError, empty when it passes. */
    public static boolean handleTaskStatusValidate(IFormView view, BiConsumer<IFormView, String> showError) {
        Long taskId = getLoginParam(view).getEvalTaskId();
        DynamicObject evalTask = taskId == null ? null : new HRBaseServiceHelper("bes_evaltask").queryOne("evaltaskstatus", taskId);
        String message = "";
        if (evalTask == null) {
            message = ResManager.loadKDString("抱歉，评价任务不存在。", "LoginEvalInfoServiceHelper_0", "hrmp-bes-business");
        } else if (!EvalTaskStatusEnum.IN_PROGRESS.getCode().equals(evalTask.getString("evaltaskstatus"))) {
            message = ResManager.loadKDString("抱歉，评价任务已不在进行中。", "LoginEvalInfoServiceHelper_1", "hrmp-bes-business");
        }
        showError.accept(view, message);
        return message.isEmpty();
    }

    /** The evaluator has sub-tasks in the task; the type of the evaluator's sub-tasks is cached as cache_evaluatorenum. */
    public static boolean handleEvaluatorValidate(IFormView view, BiConsumer<IFormView, String> showError) {
        LoginParamDTO loginParam = getLoginParam(view);
        DynamicObject subTask = new HRBaseServiceHelper("bes_evalsubtask").queryOne("evaluatorenum", new QFilter[]{
            new QFilter("evaltask", "=", loginParam.getEvalTaskId()), evaluatorFilter(loginParam)});
        if (subTask == null) {
            showError.accept(view, ResManager.loadKDString("抱歉，您不是该评价任务的评价者。", "LoginEvalInfoServiceHelper_2", "hrmp-bes-business"));
            return false;
        }
        view.getPageCache().put("cache_evaluatorenum", subTask.getString("evaluatorenum"));
        showError.accept(view, "");
        return true;
    }

    /** The sign-in service's own params of the page; the stand-in has none to add. */
    public static void handleCustomParam(PreOpenFormEventArgs args) {
    }
}
