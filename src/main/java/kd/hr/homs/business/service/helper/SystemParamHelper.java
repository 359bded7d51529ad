/*
 * Reads per-business-unit boolean switches from the system parameter table. Both public getters
 * pass a fixed key to one private lookup, which queries by unit id and key.
 */
package kd.hr.homs.business.service.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 业务单元的系统参数（bos_sysparameter：org 业务单元id、key 参数标识、value 参数值）
 * 参数值为 "true" 时为真；没有配置时为假。
 */
public class SystemParamHelper {

    /** 允许设置待停用组织发生变更 */
    private static final String ALLOW_TOBE_DISABLE_CHG = "allowtobedisablechg";

    /** 允许停用存在启用中岗位的组织 */
    private static final String ALLOW_ENABLED_POSITION = "allowenabledposition";

    /**
     * 业务单元是否允许设置待停用组织发生变更
     */
    public static boolean getAllowTobeDisableChg(Long buOrgId) {
        return getBooleanParam(buOrgId, ALLOW_TOBE_DISABLE_CHG);
    }

    /**
     * 业务单元是否允许停用存在启用中岗位的组织
     */
    public static boolean getAllowEnabledPosition(Long buOrgId) {
        return getBooleanParam(buOrgId, ALLOW_ENABLED_POSITION);
    }

    /**
     * Each call runs a new query through a new helper and looks only at the first matching row. No
     * row, or any value other than the exact lowercase string "true" (for example "TRUE" or "1"),
     * gives false.
     */
    private static boolean getBooleanParam(Long buOrgId, String key) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_sysparameter");
        DynamicObjectCollection params = helper.queryOriginalCollection("value",
                new QFilter[]{new QFilter("org", "=", buOrgId), new QFilter("key", "=", key)});
        return !params.isEmpty() && "true".equals(params.get(0).getString("value"));
    }
}
