// Stand-in for the platform's request context: the scenario's user (user.id, user.name).
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(1L, "user");
    private final long userId;
    private final String userName;

    public RequestContext(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    /** One session a run, named after the user. */
    public String getGlobalSessionId() {
        return "session-" + userId;
    }
}
