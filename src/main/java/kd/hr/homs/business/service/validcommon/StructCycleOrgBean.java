/*
 * Holds one parent edge inside a single structure plan for the plan-level cycle check. It has only
 * the default constructor, so every field, including the plan id, starts null and is filled
 * through setters.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Date;

/**
 * 架构方案下组织层级关系环形校验的一条边：组织 → 上级组织（同一架构方案内）。
 * <p>
 * 在途单据的关系带单据编号 billNo；查询现有上级组织时带结构长编码 structLongNumber。
 */
public class StructCycleOrgBean {

    // 组织
    private Long orgId;

    // 上级组织
    private Long parentId;

    // 架构方案
    private Long structproject;

    // 结构长编码
    private String structLongNumber;

    // 在途单据编号
    private String billNo;

    // 生效日期
    private Date bsed;

    // 失效日期
    private Date bsled;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * Edges from different plans must not be joined in one walk, because a parent link holds only
     * within its own plan. Group the edges by this value first.
     */
    public Long getStructproject() {
        return structproject;
    }

    public void setStructproject(Long structproject) {
        this.structproject = structproject;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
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
