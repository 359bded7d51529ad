/*
 * Checks that an organisation being revised, when its type standard is company or department, has
 * no overlapping child organisation whose type standard falls outside the allowed lower-level set,
 * and records at most one calibration message. When overlap data for organisations exists, valid
 * scans only the rows whose parent boid equals the revised organisation's boid; otherwise it scans
 * the overlap-by-type array as given. Each candidate goes to validDownLayer, which compares the
 * child's type standard id with LEVEL4_LOWER_COMPANY or LEVEL4_LOWER_DEPT and appends a message to
 * the shared calibrator list. The scan stops at the first failing child.
 */
package kd.hr.homs.business.service.orgfast.revise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 闪电俢订-下四级校验
 */
public class DownFourLayerReviseValidator extends ReviseValidator {

    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg(); // 需要修订的新对象
        DynamicObject adminOrgType = needRevisedHisOrg.getDynamicObject("adminorgtype"); // 行政组织类型
        // 此规则只对部门和单位进行校验
        // 行政团队直接过
        if (adminOrgType == null) { // 行政组织类型为空直接返回
            // Without an organisation type there is no standard id to match, so nothing is
            // checked.
            return;
        }
        DynamicObject[] overLapAdminArray = reviseValidateData.getOverLapAdminArray();
        long orgtypeStdId = needRevisedHisOrg.getLong("adminorgtype.adminorgtypestd.id"); // 行政组织类型标准Id
        String orgTypeName = needRevisedHisOrg.getString("adminorgtype.name");
        long orgBoId = needRevisedHisOrg.getLong("boid");
        // 重叠数据不为null
        if (overLapAdminArray != null) {
            for (DynamicObject dyn : overLapAdminArray) {
                // Only direct children of the revised organisation count; other overlap rows are
                // skipped.
                if (dyn.getLong("parentorg.boid") == orgBoId) {
                    if (validDownLayer(dyn, orgtypeStdId, reviseValidateData, orgTypeName)) {
                        // Returning here keeps the list to one message per revision even when
                        // several children break the rule.
                        return;
                    }
                }
            }
        } else {
            // This array is used without filtering by parent, unlike the branch above.
            DynamicObject[] overLapAdminOrgTypeArray = reviseValidateData.getOverLapAdminOrgTypeArray();
            if (overLapAdminOrgTypeArray == null || overLapAdminOrgTypeArray.length == 0) {
                return;
            }
            for (DynamicObject dyn : overLapAdminOrgTypeArray) {
                if (validDownLayer(dyn, orgtypeStdId, reviseValidateData, orgTypeName)) {
                    return;
                }
            }
        }
    }

    private boolean validDownLayer(DynamicObject dyn, long orgtypeStdId, ReviseValidateData reviseValidateData, String orgTypeName) {
        // orgType stays null unless the rule is broken; a non-empty value both signals failure and
        // supplies the allowed-types text for the message.
        String orgType = null;
        long orgTypeStd = dyn.getLong("adminorgtype.adminorgtypestd.id");
        // Types other than company and department match neither branch, leave orgType null and
        // pass.
        if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
            if (!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(orgTypeStd)) {
                // When the name map is absent the literal text "null" is used, so the failure is
                // still reported.
                orgType = reviseValidateData.getAdminOrgTypeNameMap() != null
                        ? reviseValidateData.getAdminOrgTypeNameMap().get("level4_lower_company")
                        : "null";
            }
        } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId) {
            if (!OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(orgTypeStd)) {
                orgType = reviseValidateData.getAdminOrgTypeNameMap() != null
                        ? reviseValidateData.getAdminOrgTypeNameMap().get("level4_lower_dept")
                        : "null";
            }
        }
        if (HRStringUtils.isNotEmpty(orgType)) {
            // The two placeholders take the parent's type name and the allowed lower types;
            // returning true tells the caller to stop scanning.
            reviseValidateData.getCalibratorBeans().add(
                    new CalibratorBean("DownFourLayerReviseValidator_0",
                            ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s” ，请修改。",
                                    "DownFourLayerReviseValidator_0", "odc-homs-business", new Object[0]),
                    new Object[]{orgTypeName, orgType}));
            return true;
        }
        return false;
    }
}
