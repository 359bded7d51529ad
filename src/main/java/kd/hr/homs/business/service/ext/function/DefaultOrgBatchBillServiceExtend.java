/*
 * Default extension point that adds no batch-bill parameters, returning a new empty mutable map on
 * each call.
 */
package kd.hr.homs.business.service.ext.function;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.odc.homs.service.IOrgBatchBillServiceExtend;

/**
 * 批量调整单扩展点的默认实现：没有扩展分录
 */
public class DefaultOrgBatchBillServiceExtend implements IOrgBatchBillServiceExtend {

    @Override
    public Map<String, Map<String, Object>> getBatchBillExtendParam() {
        return new HashMap<>();
    }
}
