/*
 * Carries one selected org for the split check: its id, its display name and its business state.
 */
package kd.hr.homs.common.model;

/**
 * 组织架构图校验-选中组织信息
 * 由组织ID、组织名称及业务状态组成，供拆分组织校验使用
 */
public class OrgChartCheckVO {

    /**
     * 组织ID
     */
    private Long orgId;

    /**
     * 组织名称
     */
    private String orgName;

    /**
     * 业务状态："1"已启用，"0"未启用
     */
    private String enable;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * The state is text, not a boolean, so test it with "1".equals(...); a null value then counts
     * as not enabled.
     */
    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
}
