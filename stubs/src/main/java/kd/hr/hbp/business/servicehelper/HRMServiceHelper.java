// Stand-in for the platform type kd.hr.hbp.business.servicehelper.HRMServiceHelper: only app "brm" (the in-process rule engine).
package kd.hr.hbp.business.servicehelper;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return BrmRuleEngine.invoke(service, method, args);
    }
}
