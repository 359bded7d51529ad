/*
 * Describes one per-org row of a batch-adjustment bill, flattened into a mutable bean. The bean
 * holds the bill identity, the entry and its org in both version-id and boid forms, the current
 * and new parent, and the change type. It also holds the name, number and type, several dates, and
 * cooperation details. When rows are split by language, one entry yields several instances that
 * differ in localeId and name, so counting instances does not count entries. The edge list starts
 * empty, so callers can add to it without a null check.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 批量调整单的分组织数据：一行 homs_batchorgentity（按语言拆分时一行一种语言）
 */
public class OrgBatchCheckDto {

    /** 单据id */
    private Long billId;

    /** 单据编号 */
    private String billNo;

    /** 分录id（homs_batchorgentity.id） */
    private Long entryId;

    /** 行政组织id（版本id） */
    private Long orgId;

    /** 行政组织boid */
    private Long orgBoId;

    /** 分录上记录的行政组织boid（adminorgboid） */
    private Long adminOrgBoid;

    /** 上级行政组织id */
    private Long parentOrgId;

    /** 上级行政组织boid */
    private Long parentOrgBoId;

    /** 调整后上级行政组织boid */
    private Long afterParentBoId;

    /** 变动类型id */
    private Long changeTypeId;

    /** 名称（按语言拆分时为该语言的名称） */
    private String name;

    /** 编码 */
    private String number;

    /** 行政组织类型id（haos_adminorgtype） */
    private Long orgTypeId;

    /** 待停用 */
    private boolean tobeDisableFlag;

    /** 语言编码，仅按语言拆分的结果有值 */
    private String localeId;

    /** 成立日期 */
    private Date establishmentDate;

    /** 单据生效日期 */
    private Date effectDate;

    /** 分录的架构方案关系 */
    private List<StructCycleOrgBean> structCycleOrgBeans = new ArrayList<>();

    /** 协作组织最早生效日期 */
    private Date orgBsed;

    /** 协作组织名称 */
    private String orgName;

    /** 协作类型名称 */
    private String orgCoopTypeName;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Returns the version id; getOrgBoId and getAdminOrgBoid carry boids. Comparisons against boid
     * sets, such as parentEntryIds in the cache model, must use those getters instead.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgBoId() {
        return orgBoId;
    }

    public void setOrgBoId(Long orgBoId) {
        this.orgBoId = orgBoId;
    }

    /**
     * Kept apart from orgBoId; the two are set independently, so one being filled says nothing
     * about the other.
     */
    public Long getAdminOrgBoid() {
        return adminOrgBoid;
    }

    public void setAdminOrgBoid(Long adminOrgBoid) {
        this.adminOrgBoid = adminOrgBoid;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(Long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public Long getParentOrgBoId() {
        return parentOrgBoId;
    }

    public void setParentOrgBoId(Long parentOrgBoId) {
        this.parentOrgBoId = parentOrgBoId;
    }

    /**
     * Holds the new parent's boid, while getParentOrgBoId holds the current one. Comparing the two
     * tells whether the row really moves the org.
     */
    public Long getAfterParentBoId() {
        return afterParentBoId;
    }

    public void setAfterParentBoId(Long afterParentBoId) {
        this.afterParentBoId = afterParentBoId;
    }

    /**
     * Holds one of the ids in OrgBatchChgBillConstants, for example 1010L for a new org or 1020L
     * for a parent change. Compare with equals, not ==: Long caches only -128 to 127, so two boxed
     * 1020 values need not be the same object.
     */
    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public void setOrgTypeId(Long orgTypeId) {
        this.orgTypeId = orgTypeId;
    }

    /**
     * A primitive, so a row that never set it reads false.
     */
    public boolean isTobeDisableFlag() {
        return tobeDisableFlag;
    }

    public void setTobeDisableFlag(boolean tobeDisableFlag) {
        this.tobeDisableFlag = tobeDisableFlag;
    }

    /**
     * Null on rows that were not split by language.
     */
    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public Date getEstablishmentDate() {
        return establishmentDate;
    }

    public void setEstablishmentDate(Date establishmentDate) {
        this.establishmentDate = establishmentDate;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    /**
     * Returns the live list, so adding an edge through it changes this row.
     */
    public List<StructCycleOrgBean> getStructCycleOrgBeans() {
        return structCycleOrgBeans;
    }

    public void setStructCycleOrgBeans(List<StructCycleOrgBean> structCycleOrgBeans) {
        this.structCycleOrgBeans = structCycleOrgBeans;
    }

    public Date getOrgBsed() {
        return orgBsed;
    }

    public void setOrgBsed(Date orgBsed) {
        this.orgBsed = orgBsed;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgCoopTypeName() {
        return orgCoopTypeName;
    }

    public void setOrgCoopTypeName(String orgCoopTypeName) {
        this.orgCoopTypeName = orgCoopTypeName;
    }
}
