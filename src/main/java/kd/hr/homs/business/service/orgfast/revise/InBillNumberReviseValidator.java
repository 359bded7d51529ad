/*
 * Reports a pending bill that reuses the number of the organization being revised, when the bill's
 * date overlaps the revised record. The record and the pending bill entries both come from
 * ReviseValidateData, and each hit is appended to that object's calibrator bean list. Add entries
 * are dated by their establishment date, and info and parent changes by their effective date.
 * Entries of any other change type are not checked.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillNumberReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        String number = needRevisedHisOrg.getString("number");
        // A missing or blank number cannot clash, so the check ends without a message. For
        // example, a number made only of spaces trims to empty.
        if (number == null || "".equals(number.trim())) {
            return;
        }
        // Entries are left out by the row id here. The loop below also skips entries that share
        // the record's boid.
        long orgId = needRevisedHisOrg.getLong("id");
        List<OrgBatchCheckDto> checkDtoList = reviseValidateData.getCheckDtoList();
        // Bill entries for the revised organization itself are left out. Every bill entry using
        // the same number is checked.
        List<OrgBatchCheckDto> numberBillList = checkDtoList.stream().filter(dto -> !dto.getOrgId().equals(orgId))
                .filter(dto -> number.equals(dto.getNumber())).collect(Collectors.toList());
        for (OrgBatchCheckDto dto : numberBillList) {
            // An entry with the same business object id as the revised record is another version
            // of the same organization, so it is skipped.
            if (dto.getOrgBoId() != needRevisedHisOrg.getLong("boid")) {
                if (OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(dto.getChangeTypeId())) {
                    // For an add entry the establishment date is tested. An entry with a null date
                    // is skipped.
                    if (dto.getEstablishmentDate() != null && isOverLap(dto.getEstablishmentDate(), needRevisedHisOrg)) {
                        reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNumberReviseValidator_0",
                                ResManager.loadKDString("行政组织编码“%1$s”已存在在途单据（单据编号：%2$s）中，请修改。",
                                        "InBillNumberReviseValidator_0", "odc-homs-business"), new Object[]{number, dto.getBillNo()}));
                    }
                } else if (OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(dto.getChangeTypeId())
                        || OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(dto.getChangeTypeId())) {
                    // Info and parent changes are tested by their effective date, and a null date
                    // skips them as well. Each matching bill adds its own message, so two bills
                    // give two messages.
                    if (dto.getEffectDate() != null && isOverLap(dto.getEffectDate(), needRevisedHisOrg)) {
                        reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNumberReviseValidator_0",
                                ResManager.loadKDString("行政组织编码“%1$s”已存在在途单据（单据编号：%2$s）中，请修改。", "InBillNumberReviseValidator_0",
                                        "odc-homs-business"), new Object[]{number, dto.getBillNo()}));
                    }
                }

            }

        }
    }
}
