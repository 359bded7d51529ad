// Stand-in for the platform type kd.bos.context.RequestContext: the current user comes from stub_setting "curruserid".
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    /**
     * 当前用户id，未配置时为0。
     */
    public long getCurrUserId() {
        DynamicObjectCollection rows = new HRBaseServiceHelper("stub_setting")
                .queryOriginalCollection("value", new QFilter[]{new QFilter("key", "=", "curruserid")});
        return rows.isEmpty() ? 0L : Long.parseLong(rows.get(0).getString("value").trim());
    }
}
