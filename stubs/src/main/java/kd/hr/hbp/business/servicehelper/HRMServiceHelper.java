// Stand-in for the platform type kd.hr.hbp.business.servicehelper.HRMServiceHelper: only app "brm" (the in-process rule engine).
package kd.hr.hbp.business.servicehelper;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        if ("brm".equals(app)) {
            return BrmRuleEngine.invoke(service, method, args);
        }
        throw new KDException(new ErrorCode("HRMServiceHelper", "Unknown service " + app + "/" + service + "." + method));
    }
}
