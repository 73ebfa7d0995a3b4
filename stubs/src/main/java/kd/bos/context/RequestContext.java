// Stand-in for the platform's request context: the scenario's user (user.id, user.name) and client (user.client).
package kd.bos.context;

import java.util.Locale;

public class RequestContext {
    private static RequestContext current = new RequestContext(1L, "user");
    private final long userId;
    private final String userName;
    private final String client;

    public RequestContext(long userId, String userName) {
        this(userId, userName, null);
    }

    public RequestContext(long userId, String userName, String client) {
        this.userId = userId;
        this.userName = userName;
        this.client = client == null ? "pc" : client;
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

    /** The kind of client the user works on: "pc" or "mobile". */
    public String getClient() {
        return client;
    }

    /** The language of the request. */
    public Locale getLang() {
        return Locale.SIMPLIFIED_CHINESE;
    }

    /** One session a run, named after the user. */
    public String getGlobalSessionId() {
        return "session-" + userId;
    }
}
