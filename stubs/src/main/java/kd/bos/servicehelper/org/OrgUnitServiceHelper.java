// Stand-in for the platform type kd.bos.servicehelper.org.OrgUnitServiceHelper: the root org is stub_setting "rootorgid".
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgUnitServiceHelper {

    /**
     * 根组织boid，未配置时为0。
     */
    public static long getRootOrgId() {
        DynamicObjectCollection rows = new HRBaseServiceHelper("stub_setting")
                .queryOriginalCollection("value", new QFilter[]{new QFilter("key", "=", "rootorgid")});
        return rows.isEmpty() ? 0L : Long.parseLong(rows.get(0).getString("value").trim());
    }
}
