/*
 * Applies the same lower-level type rule as the overlap-based check, but to child organisations
 * found in in-flight bills. It picks bill rows whose parent boid equals the revised organisation's
 * boid and whose dates overlap the revised record. Each row's type id is mapped to a type standard
 * id through a lookup queried on every call. When the revised organisation is a company or
 * department, children whose standard id is outside the allowed set are reported. It does not stop
 * at the first failure; billNoSet limits the messages to one per bill number.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 闪电俢订-下四级校验
 */
public class InBillDownFourLayerReviseValidator extends ReviseValidator {

    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg(); // 需要修订的新对象
        // Boxed so that equals can be called with the bill row's parent boid; a null there simply
        // fails the match.
        Long orgBoId = needRevisedHisOrg.getLong("boid");
        DynamicObject adminOrgType = needRevisedHisOrg.getDynamicObject("adminorgtype"); // 行政组织类型
        // 此规则只对部门和单位进行校验
        // 行政团队直接过
        if (adminOrgType == null) { // 行政组织类型为空直接返回
            return;
        }
        long orgtypeStdId = needRevisedHisOrg.getLong("adminorgtype.adminorgtypestd.id"); // 行政组织类型标准Id
        String orgTypeName = needRevisedHisOrg.getString("adminorgtype.name");

        // 获取在途单据信息
        List<OrgBatchCheckDto> billOrgList = reviseValidateData.getCheckDtoList();
        // 查询基础资料中的行政组织类型-标准版本
        Map<Long, Long> orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        // Holds the bill numbers already reported; add returns false for a repeat, which
        // suppresses a second message for the same bill.
        Set<String> billNoSet = new HashSet<>(10);
        billOrgList.forEach(dto -> {
            // A return inside the lambda skips only this row, acting as continue.
            if (!orgBoId.equals(dto.getParentOrgBoId())) { //取子级
                return;
            }
            // 排除完全不重叠的数据
            if (!validateDateOverLap(needRevisedHisOrg, dto)) {
                return;
            }
            //行政组织类型bos标准Id
            Long childOrgStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
            // A type id with no standard entry leaves childOrgStdId null, and the row is skipped
            // without a message.
            if (!Objects.isNull(childOrgStdId)) {
                // 当前修订数据为父级，校验子级的行政组织类型
                if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                    // billNoSet.add is evaluated last, so a bill number is recorded only when the
                    // row breaks the rule; a passing row does not stop a later failing row of the
                    // same bill from being reported.
                    if (!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgStdId) && billNoSet.add(dto.getBillNo())) {
                        reviseValidateData.getCalibratorBeans().add(
                                new CalibratorBean("InBillDownFourLayerReviseValidator_0",
                                        ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "InBillDownFourLayerReviseValidator_0", "odc-homs-business", new Object[0]),
                                new Object[]{orgTypeName, reviseValidateData.getAdminOrgTypeNameMap() != null
                                        ? reviseValidateData.getAdminOrgTypeNameMap().get("level4_lower_company") : "null", dto.getBillNo()}));
                    }
                } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgStdId) && billNoSet.add(dto.getBillNo())) {
                    // The third placeholder is the bill number; when the name map is absent the
                    // allowed-types text is the literal "null".
                    reviseValidateData.getCalibratorBeans().add(
                            new CalibratorBean("InBillDownFourLayerReviseValidator_0",
                                    ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "InBillDownFourLayerReviseValidator_0", "odc-homs-business", new Object[0]),
                            new Object[]{orgTypeName, reviseValidateData.getAdminOrgTypeNameMap() != null
                                    ? reviseValidateData.getAdminOrgTypeNameMap().get("level4_lower_dept") : "null", dto.getBillNo()}));
                }
            }
        });
    }
}
