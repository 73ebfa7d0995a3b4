/*
 * Decides whether a form may open, then hands its custom parameters on. Before the form opens,
 * checkPrem acts only when a taskId parameter is present and imitate is "1". It cancels the open
 * when the current user id is -1. It also cancels when no task record matches that id together
 * with the user's data rule and permitted-organisation filter. The public helpers getDataRule and
 * getUserHasPermOrg build those two filters from the HRCS data permission service and
 * PermissionServiceHelper. The bind lifecycle overrides only delegate to the base plugin.
 */
package kd.sihc.soeem.formplugin.web.login;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;

public class EvalOnlineCheckMobilePlugin extends HRDynamicFormBasePlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // checkPrem only flags the event as cancelled and never throws, so handleCustomParam below
        // still runs after a refused open.
        checkPrem(e);

        LoginEvalInfoServiceHelper.handleCustomParam(e);

    }

    private static void checkPrem(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String imitate = (String) formShowParameter.getCustomParam("imitate");
        Object taskIdParam = formShowParameter.getCustomParam("taskId");
        // With no taskId, or with imitate anything other than "1", no check is made and the form
        // opens. taskId must be a String of digits, since it is cast and parsed with
        // Long.parseLong.
        if (taskIdParam != null) {
            //任务id
            Long taskId = Long.parseLong((String) formShowParameter.getCustomParam("taskId"));
            if ("1".equals(imitate)) {
                // A user id of -1 is refused before any permission service is called.
                if (RequestContext.get().getCurrUserId() == -1L) {
                    cancel(e);
                    return;
                }
                //1. 数据权限
                QFilter dataRule = getDataRule("soeem_evaltask", "47150e89000000ac", null);
                QFilter permOrg = getUserHasPermOrg("soeem_evaltask", "org",
                        "soeem");
                QFilter pkFilter = new QFilter("id", "in", Lists.newArrayList(taskId));
                // permOrg is null when the user holds permission on all organisations, as returned
                // by getUserHasPermOrg.
                QFilter[] dataFilter = new QFilter[3];
                dataFilter[0] = dataRule;
                dataFilter[1] = permOrg;
                dataFilter[2] = pkFilter;
                //2. 有权限看模拟
                boolean exists = HRBaseServiceHelper.create("bes_evaltask").isExists(dataFilter);
                if (!exists) {
                    cancel(e);
                }
            }
        }
    }

    /**
     * The argument array is passed positionally to the remote getDataRule, so its order (user id,
     * app number, entity, permission key, custom map) must match that service. The result is cast
     * to QFilter.
     */
    public static QFilter getDataRule(String entityNum, String permKey, Map<String, Object> customParam) {
        long currUserId = RequestContext.get().getCurrUserId();
        Object[] param = {currUserId, "soeem", entityNum, permKey, customParam};

        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", param);
    }

    /**
     * Returns null when the user has every organisation, so callers must accept a null filter.
     * Otherwise it returns an "in" filter on propKey over the permitted organisations.
     */
    public static QFilter getUserHasPermOrg(String formId, String propKey, String appIdNum) {
        String appId = AppMetadataCache.getAppInfo(appIdNum).getId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "25", appId, formId, "47150e89000000ac");
        if (result.hasAllOrgPerm()) {
            return null;
        }
        return new QFilter(propKey, "in", result.getHasPermOrgs());
    }

    /**
     * The same localized message is shown whether the refusal came from the user id check or from
     * the permission check.
     */
    private static void cancel(PreOpenFormEventArgs e) {
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString(
                "抱歉，您没有权限进行“模拟体验”。",
                "EvalOnlineViewPlugin_2", "sihc-soeem-formplugin", new Object[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
