package kd.hr.homs.business.service.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织批量调整公用的实体服务
 */
public class AdminOrgBatchChartBaseHelper {

    /**
     * 行政组织（含历史版本）
     */
    public static final HRBaseServiceHelper HAOS_ADMINORGDETAIL_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");
}
