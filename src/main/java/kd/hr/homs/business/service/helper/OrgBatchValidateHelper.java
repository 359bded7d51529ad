package kd.hr.homs.business.service.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量调整校验用的实体服务
 */
public class OrgBatchValidateHelper {

    /** 组织批量变动分录 */
    public static final HRBaseServiceHelper BATCHORGENTITY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");
}
