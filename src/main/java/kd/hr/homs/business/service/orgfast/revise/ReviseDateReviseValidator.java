/*
 * Rejects a revision that would place an organization under a parent that was not yet established
 * on the date the revised version takes effect. The date compared is bsed, or the new
 * establishmentdate when that changed. A failure adds one CalibratorBean naming the parent and the
 * offending date.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织起始日期校验
 */
public class ReviseDateReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        // 上级行政组织成立日期
        Date parentEstablishmentdate = needRevisedHisOrg.getDate("parentorg.establishmentdate");

        long boId = needRevisedHisOrg.getLong("boid");
        // With no parent establishment date there is nothing to compare against, so the check
        // passes.
        if (parentEstablishmentdate == null) {
            return;
        }
        // 根组织不校验
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // The root organization is never checked.
        if (boId == rootOrgId) {
            return;
        }
        // 成立日期是否发生了改变
        boolean isEstDateUpdated = reviseValidateData.isEstablishmentDateChanged();
        // 上级行政组织名称
        String parentOrgName = needRevisedHisOrg.getString("parentorg.name");
        // 要修改的起始日期
        Date needRevisedDate = needRevisedHisOrg.getDate("bsed");
        // 要修改的成立日期
        Date needRevisedEstDate = needRevisedHisOrg.getDate("establishmentdate");
        // Unchanged establishment date: bsed is compared; changed: establishmentdate is compared,
        // and a null one passes. For example, a parent established 2021-03-01 and an unchanged
        // bsed of 2021-01-01 fail with 2021-01-01 in the message; equal dates pass because before
        // is strict.
        if ((!isEstDateUpdated && needRevisedDate.before(parentEstablishmentdate))// 修改后的版本起始日期小于上级行政组织成立日期
            || (isEstDateUpdated 
                && needRevisedEstDate != null// 修改后的成立日期为空时不校验
                && (needRevisedEstDate.before(parentEstablishmentdate)))) {
            // The date shown is chosen by the same flag, so it is always the date that failed the
            // comparison.
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean("ReviseDateReviseValidator_0",
                ResManager.loadKDString(
                    "系统检测到您选择的行政组织“%1$s”在“%2$s”还未成立，不能修订到该组织下。",
                    "ReviseDateReviseValidator_0", "odc-homs-business"),
                new Object[] {parentOrgName, HRDateTimeUtils.format(isEstDateUpdated ? needRevisedEstDate : needRevisedDate,
                        "yyyy-MM-dd")}));
        }
    }
}
