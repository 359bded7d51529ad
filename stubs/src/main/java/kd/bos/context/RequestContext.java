// Stand-in for the platform type kd.bos.context.RequestContext: the current user comes from stub_setting "curruserid".
package kd.bos.context;

import kd.bos.stub.StubSettings;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    /**
     * 当前用户id，未配置时为0。
     */
    public long getCurrUserId() {
        String userId = StubSettings.get("curruserid");
        return userId == null ? 0L : Long.parseLong(userId.trim());
    }
}
