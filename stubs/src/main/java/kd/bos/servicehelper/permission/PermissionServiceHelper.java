// Stand-in for the platform's permission service: every permission is granted but those the scenario's user.deny lists.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.runner.Session;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return !Session.current().isDenied(entity, permItem);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItem) {
        return checkPermission(userId, appId, entity, permItem);
    }

    /** All orgs when the permission is granted, none when it is denied. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity,
            String permItem) {
        return new HasPermOrgResult(checkPermission(userId, appId, entity, permItem));
    }
}
