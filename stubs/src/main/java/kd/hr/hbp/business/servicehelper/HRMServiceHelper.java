// Stand-in for the HR base layer's call of another app's service: a table by app, service and method of the
// stand-in services, each computed from the store and the scenario's user.
package kd.hr.hbp.business.servicehelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.mvc.form.FormDefinition;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Session;
import kd.hrmp.bes.business.domain.application.external.AdminOrgInfoQueryService;
import kd.hrmp.bes.business.domain.hrcsfun.EvaluatorFunctionService;
import kd.hrmp.bes.business.domain.hrcsfun.bo.GetEvaluatorParam;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public final class HRMServiceHelper {
    /** "app/service/method" to the stand-in that answers it. */
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    static {
        // [user, app, entity, permission item, QFilter[], params]: each row of the entity (of the form's store
        // entity when the entity is a form) that passes the filters, by id, with whether the user may see it.
        SERVICES.put("hrcs/IHRCSDataPermissionService/matchDataRule", args -> {
            boolean granted = !Session.current().isDenied((String) args[2], (String) args[3]);
            Map<Long, Boolean> result = new LinkedHashMap<>();
            String entity = FormDefinition.load((String) args[2]).entityId();
            for (DynamicObject row : MemoryStore.current().query(entity, (QFilter[]) args[4])) {
                result.put(Values.toLong(row.getPkValue()), granted);
            }
            return result;
        });
        // [user, app, entity, permission item, params]: no rule (null) when granted, else one no row passes.
        SERVICES.put("hrcs/IHRCSDataPermissionService/getDataRule", args ->
                Session.current().isDenied((String) args[2], (String) args[3])
                        ? new QFilter("id", "in", Collections.emptyList()) : null);
        // [List<GetEvaluatorParam>]: the evaluators each evaluator function finds.
        SERVICES.put("bes/EvaluatorFunctionService/invokeHrcsFunction",
                args -> EvaluatorFunctionService.invokeHrcsFunction((List<GetEvaluatorParam>) args[0]));
        // [user, app, entity, permission item, org field]: all admin orgs when granted, none when denied.
        SERVICES.put("hrcs/IHRCSBizDataPermissionService/getAuthorizedAdminOrgsF7", args ->
                new AuthorizedOrgResult(!Session.current().isDenied((String) args[2], (String) args[3])));
        // [List<Long> ids, Date]: the administrative organizations by id as text (AdminOrgInfoQueryService).
        SERVICES.put("haos/IHAOSBatchAdminOrgInfoQueryService/adminOrgInfoQuery",
                args -> new AdminOrgInfoQueryService().adminOrgInfoQuery((List<Long>) args[0]));
    }

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        Function<Object[], Object> stand = SERVICES.get(app + "/" + service + "/" + method);
        if (stand == null) {
            throw new UnsupportedOperationException("no stand-in for " + app + "/" + service + "/" + method);
        }
        return stand.apply(args);
    }
}
