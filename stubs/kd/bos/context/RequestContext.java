// Stand-in for the platform's request context: the user and org of this run.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * One instance for every caller and thread in this stub, with user 1 and org 100000 until set;
     * the platform binds a context to each request.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 100000L;

    /**
     * Fixed to zh_CN in this stub; the platform gives the current request's language.
     */
    public Lang getLang() {
        return Lang.zh_CN;
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
