// Stand-in for the evaluation-service library's the service other apps call; the issues that call it add its members.
package kd.hrmp.bes.business.domain.application.external;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BesHRMPService {
    /** Whether the user holds the permission item of the entity on the org, with the message to show when not. */
    public Pair<Boolean, String> checkHavePermOrg(String entity, String appId, long orgId, String permItem) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", appId,
                entity, permItem);
        if (orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId)) {
            return Pair.of(Boolean.TRUE, null);
        }
        return Pair.of(Boolean.FALSE, ResManager.loadKDString("无该组织的操作权限，请联系管理员。", "BesHRMPService_0", "hrmp-bes-business"));
    }
}
