/*
 * Holds one directed edge for the org-relation cycle check. It is a mutable bean, filled either
 * through the three-argument constructor or through setters. It has no validation, equals or
 * hashCode of its own.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Date;

/**
 * 组织关系环形校验的一条边：组织 → 协作组织（协作关系）或 组织 → 上级组织（归属关系）。
 * <p>
 * 现有协作关系（haos_orgteamcooprel）带有效期 bsed/bsled；在途单据的关系带单据编号 billNo。
 */
public class CycleOrgBean {

    // 组织（协作关系中为组织boid，单据关系中为组织id）
    private Long orgId;

    // 组织boid（单据协作关系按它分组）
    private Long orgBoid;

    // 协作组织；归属关系中为上级组织
    private Long coopOrgId;

    // 协作关系类型，1010为所属关系
    private Long coopTypeId;

    // 在途单据编号，现有数据为空
    private String billNo;

    // 生效日期
    private Date bsed;

    // 失效日期
    private Date bsled;

    /**
     * Leaves every field null, so code that fills a bean from an existing cooperation row has to
     * set the edge ends, the type and the dates itself.
     */
    public CycleOrgBean() {
    }

    /**
     * @param orgId 组织
     * @param billNo 在途单据编号
     * @param coopOrgId 协作组织（归属关系中为上级组织）
     */
    public CycleOrgBean(Long orgId, String billNo, Long coopOrgId) {
        // Sets only the two edge ends and the bill number; orgBoid, coopTypeId, bsed and bsled
        // stay null until their setters are called.
        this.orgId = orgId;
        this.billNo = billNo;
        this.coopOrgId = coopOrgId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgBoid() {
        return orgBoid;
    }

    public void setOrgBoid(Long orgBoid) {
        this.orgBoid = orgBoid;
    }

    public Long getCoopOrgId() {
        return coopOrgId;
    }

    public void setCoopOrgId(Long coopOrgId) {
        this.coopOrgId = coopOrgId;
    }

    public Long getCoopTypeId() {
        return coopTypeId;
    }

    public void setCoopTypeId(Long coopTypeId) {
        this.coopTypeId = coopTypeId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }
}
