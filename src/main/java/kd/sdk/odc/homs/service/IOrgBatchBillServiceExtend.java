package kd.sdk.odc.homs.service;

import java.util.Map;

/**
 * 行政组织批量调整单扩展点
 */
public interface IOrgBatchBillServiceExtend {

    /**
     * 扩展的分录参数
     *
     * @return key：扩展实体标识；value：参数，"entryentity"（String，分录标识）与 "changetype"（Long，变动类型id）
     */
    Map<String, Map<String, Object>> getBatchBillExtendParam();
}
