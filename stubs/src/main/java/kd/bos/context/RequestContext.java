// Stand-in for the Kingdee Cosmic platform class of this name: the signed-in user and org, read from standin.properties
// (a plain sign-in stand-in: there is no sign-in here).
package kd.bos.context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RequestContext {
    private static RequestContext current;
    private long currUserId;
    private long orgId;
    private String userName;
    private String queryString;

    public static synchronized RequestContext get() {
        if (current == null) {
            Properties p = new Properties();
            try (InputStream in = RequestContext.class.getResourceAsStream("/standin.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            current = new RequestContext();
            current.currUserId = Long.parseLong(System.getProperty("standin.user.id", p.getProperty("user.id", "1")));
            current.userName = p.getProperty("user.name", "administrator");
            current.orgId = Long.parseLong(System.getProperty("standin.org.id", p.getProperty("org.id", "1")));
        }
        return current;
    }

    /** A new start: the user and org of the settings again. */
    public static synchronized void reset() {
        current = null;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public long getUid() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** Carries the context over to another thread (one user here: the same context). */
    public static synchronized void set(RequestContext rc) {
        current = rc;
    }

    public String getUserName() {
        return userName;
    }

    /** The query string of the client's current request (the host sets "ac=f7Click" while a filter-grid F7 is clicked). */
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    /** The stand-in host sets the org the user works in ("org" script command). */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
