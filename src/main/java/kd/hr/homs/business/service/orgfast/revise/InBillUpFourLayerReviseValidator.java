/*
 * Checks that a group-type or company-type organization being revised does not sit under a parent
 * whose pending bill gives it a type outside the allowed parent type standards. The no-argument
 * constructor chains InBillDownFourLayerReviseValidator after this check, and the boolean
 * constructor chains it only when asked. valid maps each matching bill's org type to its type
 * standard through a queried map. It then tests that standard against LEVEL4_ABOVE_GROUP or
 * LEVEL4_ABOVE_COMPANY, depending on the revised record's own type standard. One message is raised
 * per offending bill whose dates overlap the record.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillUpFourLayerReviseValidator extends ReviseValidator {

    /**
     * The default chain runs this upward check first and the downward check next, linked through
     * the inherited setNext.
     */
    public InBillUpFourLayerReviseValidator() {
        setNext(new InBillDownFourLayerReviseValidator());
    }

    /**
     * Passing false builds this check alone, with no downward validator after it.
     */
    public InBillUpFourLayerReviseValidator(boolean setNext) {
        if (setNext) {
            setNext(new InBillDownFourLayerReviseValidator());
        }
    }

    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentOrg = needRevisedHisOrg.getDynamicObject("parentorg");
        // Without a parent there is no parent type to compare.
        if (parentOrg == null) {
            return;
        }
        // The parent's row id is matched against each entry's org id. Only bill entries that
        // change the parent organization itself are therefore considered.
        Long parentId = parentOrg.getLong("id");
        // Queried once per call and reused for every bill entry.
        Map<Long, Long> orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        long orgtypeStdId = needRevisedHisOrg.getLong("adminorgtype.adminorgtypestd.id");
        List<OrgBatchCheckDto> billOrgList = reviseValidateData.getCheckDtoList();
        String orgTypeName = needRevisedHisOrg.getString("adminorgtype.name");
        billOrgList.forEach(dto -> {
            if (parentId.equals(dto.getOrgId())) {
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                // A bill type missing from the map has no standard, so it is skipped rather than
                // reported.
                if (!Objects.isNull(parentStdId)) {
                    // Only the group and company standards are checked. A revised record of any
                    // other type adds no message.
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId) {
                        if (!OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                            // Overlap is tested after the type mismatch, so a mismatching bill
                            // dated apart from the revised record is not reported.
                            if (validateDateOverLap(needRevisedHisOrg, dto)) {
                                // The second placeholder is filled with the allowed parent type
                                // names stored under the level4_above_group key. When the name map
                                // is absent, the literal text null is shown instead.
                                reviseValidateData.getCalibratorBeans()
                                        .add(new CalibratorBean("InBillUpFourLayerReviseValidator_0",
                                                ResManager.loadKDString(
                                                        "\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b\u201c%1$s\u201d\u7684\u4e0a\u7ea7\u884c"
                                                                +
                                                                "\u653f\u7ec4\u7ec7\u7c7b\u578b\u53ea\u80fd\u4e3a\u201c%2$s\u201d\uff0c\u76ee\u524d\u6709\u5728\u9014\u5355\u201c%3$s\u201d\u6570\u636e\u4e0d\u6ee1\u8db3\uff0c\u8bf7\u4fee\u6539\u3002",
                                                        "InBillUpFourLayerReviseValidator_0",
                                                        "odc-homs-business"),
                                                new Object[]{orgTypeName, reviseValidateData.getAdminOrgTypeNameMap() != null
                                                        ? reviseValidateData.getAdminOrgTypeNameMap().get(
                                                                "level4_above_group")
                                                        : "null", dto.getBillNo()}));
                            }
                        }
                    } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                        // The same test runs against the company set. It reuses the group message
                        // key and takes its names from the level4_above_company entry.
                        if (!OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                            if (validateDateOverLap(needRevisedHisOrg, dto)) {
                                reviseValidateData.getCalibratorBeans()
                                        .add(new CalibratorBean("InBillUpFourLayerReviseValidator_0",
                                                ResManager.loadKDString(
                                                        "\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b\u201c%1$s\u201d\u7684\u4e0a\u7ea7\u884c"
                                                                +
                                                                "\u653f\u7ec4\u7ec7\u7c7b\u578b\u53ea\u80fd\u4e3a\u201c%2$s\u201d\uff0c\u76ee\u524d\u6709\u5728\u9014\u5355\u201c%3$s\u201d\u6570\u636e\u4e0d\u6ee1\u8db3\uff0c\u8bf7\u4fee\u6539\u3002",
                                                        "InBillUpFourLayerReviseValidator_0",
                                                        "odc-homs-business"),
                                                new Object[]{orgTypeName, reviseValidateData.getAdminOrgTypeNameMap() != null
                                                        ? reviseValidateData.getAdminOrgTypeNameMap().get(
                                                                "level4_above_company")
                                                        : "null", dto.getBillNo()}));
                            }
                        }
                    }

                }
            }
        });

    }
}
