/*
 * Carries the shared inputs that one round of batch-adjustment checks reads. These are the per-org
 * row lists, id-to-name maps of orgs disabled or set to be disabled in this bill, the bill's entry
 * rows and effective date, and the running org tasks. The same instance is handed to each check,
 * so anything one check adds to a returned collection is seen by the next. Collection and array
 * fields start empty rather than null, so a check can loop over them before a caller fills them.
 * changeType describes only the row being checked, so a caller reusing one instance across rows
 * has to reset it for each row.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 批量调整校验缓存：调用方组装后交给各校验服务
 */
public class OrgBatchCheckCacheModel {

    /** 本单所有组织（分组织维度）：启用列表，不含停用、合并、拆分 */
    private List<OrgBatchCheckDto> ownEnableOrgList = new ArrayList<>();

    /** 在途单据（含本单）的分组织数据 */
    private List<OrgBatchCheckDto> billOrgList = new ArrayList<>();

    /** 当前单据id */
    private Long currentBillId = 0L;

    /** 原始单据（含合并、拆分分录），可为空 */
    private DynamicObject originalDynamicObject;

    /** 本单停用组织：组织id -> 名称 */
    private Map<Long, String> ownDisableOrgIdMap = new HashMap<>();

    /** 本单设置为待停用的组织：组织id -> 名称 */
    private Map<Long, String> ownTobeDisableOrgIMap = new HashMap<>();

    /** 单据生效日期 */
    private Date effectDate;

    /** 合并拆分可同时操作 */
    private boolean mergeSplitFlag;

    /** 本单调整上级分录中组织的boid */
    private Set<Long> parentEntryIds = new HashSet<>();

    /** 当前校验行的变动类型："add"、"parent"、"info"、"disable"、"merge"、"split" */
    private String changeType;

    /** 本单所有分录行 */
    private DynamicObjectCollection currentOrgColl;

    /** 校验类型，"orgChangeEnabled" 时不做已停用校验 */
    private String checkType;

    /** 操作类型，3 时不校验调整后上级是否变化 */
    private int operateType;

    /** 运行中的组织任务 */
    private DynamicObject[] operateTaskArr = new DynamicObject[0];

    public List<OrgBatchCheckDto> getOwnEnableOrgList() {
        return ownEnableOrgList;
    }

    /**
     * Stores the given reference, not a copy, so later changes to the caller's list show through
     * here.
     */
    public void setOwnEnableOrgList(List<OrgBatchCheckDto> ownEnableOrgList) {
        this.ownEnableOrgList = ownEnableOrgList;
    }

    public List<OrgBatchCheckDto> getBillOrgList() {
        return billOrgList;
    }

    public void setBillOrgList(List<OrgBatchCheckDto> billOrgList) {
        this.billOrgList = billOrgList;
    }

    /**
     * Starts at 0L rather than null, so unboxing or equals against a real bill id is safe to call
     * before a caller sets it; it simply matches no bill.
     */
    public Long getCurrentBillId() {
        return currentBillId;
    }

    public void setCurrentBillId(Long currentBillId) {
        this.currentBillId = currentBillId;
    }

    /**
     * May be null when no original bill was set, so code reading merge or split entries from it
     * must handle that case.
     */
    public DynamicObject getOriginalDynamicObject() {
        return originalDynamicObject;
    }

    public void setOriginalDynamicObject(DynamicObject originalDynamicObject) {
        this.originalDynamicObject = originalDynamicObject;
    }

    /**
     * Returns the live map held by the model, so putting an id here changes what every later check
     * sees.
     */
    public Map<Long, String> getOwnDisableOrgIdMap() {
        return ownDisableOrgIdMap;
    }

    public void setOwnDisableOrgIdMap(Map<Long, String> ownDisableOrgIdMap) {
        this.ownDisableOrgIdMap = ownDisableOrgIdMap;
    }

    public Map<Long, String> getOwnTobeDisableOrgIMap() {
        return ownTobeDisableOrgIMap;
    }

    public void setOwnTobeDisableOrgIMap(Map<Long, String> ownTobeDisableOrgIMap) {
        this.ownTobeDisableOrgIMap = ownTobeDisableOrgIMap;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public boolean isMergeSplitFlag() {
        return mergeSplitFlag;
    }

    public Set<Long> getParentEntryIds() {
        return parentEntryIds;
    }

    public void setParentEntryIds(Set<Long> parentEntryIds) {
        this.parentEntryIds = parentEntryIds;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public DynamicObjectCollection getCurrentOrgColl() {
        return currentOrgColl;
    }

    public void setCurrentOrgColl(DynamicObjectCollection currentOrgColl) {
        this.currentOrgColl = currentOrgColl;
    }

    public String getCheckType() {
        return checkType;
    }

    public int getOperateType() {
        return operateType;
    }

    /**
     * Starts as a zero-length array, so a loop over running tasks does nothing when none were set.
     */
    public DynamicObject[] getOperateTaskArr() {
        return operateTaskArr;
    }

    public void setOperateTaskArr(DynamicObject[] operateTaskArr) {
        this.operateTaskArr = operateTaskArr;
    }
}
