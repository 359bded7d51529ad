// Stand-in for the platform type kd.bos.servicehelper.org.OrgUnitServiceHelper: the root org is stub_setting "rootorgid".
package kd.bos.servicehelper.org;

import kd.bos.stub.StubSettings;

public class OrgUnitServiceHelper {

    /**
     * 根组织boid，未配置时为0。
     */
    public static long getRootOrgId() {
        String rootOrgId = StubSettings.get("rootorgid");
        return rootOrgId == null ? 0L : Long.parseLong(rootOrgId.trim());
    }
}
