package kd.hr.homs.business.service.validcommon;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织批量调整校验服务
 */
public interface IOrgBatchBillCheckService {

    /**
     * 校验
     *
     * @param targetObject 校验对象：整张单据，或单据的一行分录
     * @param cacheModel   校验缓存
     * @return 校验提示，通过时为空列表
     */
    List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel);
}
