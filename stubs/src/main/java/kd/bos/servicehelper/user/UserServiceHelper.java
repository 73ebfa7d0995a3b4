// Stand-in for the platform's user service: the current user is the scenario's.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
