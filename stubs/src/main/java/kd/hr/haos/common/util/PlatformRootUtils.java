// Stand-in for the platform type kd.hr.haos.common.util.PlatformRootUtils: the same root org as OrgUnitServiceHelper.
package kd.hr.haos.common.util;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PlatformRootUtils {

    public static long getLongRootIdOfPlatform() {
        return OrgUnitServiceHelper.getRootOrgId();
    }
}
