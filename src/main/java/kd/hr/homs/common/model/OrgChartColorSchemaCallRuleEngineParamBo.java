/*
 * Wraps one input record for a rule-engine call. The record is the caller's field map plus a
 * serial number that lets a callback result be matched back to this input.
 */
package kd.hr.homs.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 组织架构图配色方案-调用规则引擎入参
 * 一条入参由序列号和输入字段组成；输入字段的键与策略条件中的 param 同名
 */
public class OrgChartColorSchemaCallRuleEngineParamBo {

    /**
     * 入参在规则引擎回调结果中的键
     */
    private static final String SERIAL_NUMBER = "serialNumber";

    /**
     * 序列号，用于根据回调结果取回对应入参
     */
    private String serialNumber;

    /**
     * 输入字段：字段名 -> 字段值
     */
    private Map<String, Object> inputParams;

    public OrgChartColorSchemaCallRuleEngineParamBo(String serialNumber, Map<String, Object> inputParams) {
        this.serialNumber = serialNumber;
        this.inputParams = inputParams;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * 规则引擎的一条输入记录：全部输入字段，加上序列号
     *
     * @return 输入记录
     */
    public Map<String, Object> toParamMap() {
        // Copies into a new map, so adding the serial number leaves the caller's map untouched. An
        // input field already named serialNumber is overwritten by it.
        Map<String, Object> paramMap = new HashMap<>(inputParams);
        paramMap.put(SERIAL_NUMBER, serialNumber);
        return paramMap;
    }
}
