// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.context;

/** The current user and org, from the settings standin.user and standin.org (system properties). */
public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public String getUserId() {
        return System.getProperty("standin.user", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public Long getOrgId() {
        return Long.valueOf(System.getProperty("standin.org", "1"));
    }
}
