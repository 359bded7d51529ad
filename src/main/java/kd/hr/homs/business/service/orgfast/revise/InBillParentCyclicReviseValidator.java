/*
 * Detects whether revising an organization's parent would close a loop through the parent changes
 * held in pending bills. valid turns each pending entry whose dates overlap the revised record
 * into a link from that organization to its new parent. validCycle then adds the revised record's
 * own link and hands everything to the cycle search in OrgBatchBillCheckHelper. A path is reported
 * only when one is returned and its first element carries a bill number. In that case the bill
 * numbers along the path are joined into a single message, which is added to the calibrator beans.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillParentCyclicReviseValidator extends ReviseValidator {

    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        List<OrgBatchCheckDto> checkDtoList = reviseValidateData.getCheckDtoList();
        // 获取在途单据的匹配上级行政组织的信息
        List<CycleOrgBean> billAffiliationList = checkDtoList.stream()
                .filter(dto -> validateDateOverLap(needRevisedHisOrg, dto)).map(
                        dto -> {
                            CycleOrgBean cycleOrgBean = new CycleOrgBean();
                            cycleOrgBean.setOrgId(dto.getOrgBoId());
                            // The link's partner is the parent after the bill's change, so the
                            // graph reflects the pending state rather than the saved one.
                            cycleOrgBean.setCoopOrgId(dto.getAfterParentBoId());
                            cycleOrgBean.setBillNo(dto.getBillNo());
                            return cycleOrgBean;
                        }).collect(Collectors.toList());
        // The revised link joins boids, the same kind of id used in the bill links, and is dated
        // at the record's bsed.
        Date effectDate = needRevisedHisOrg.getDate("bsed");
        Long orgId = needRevisedHisOrg.getLong("boid");
        Long parentId = needRevisedHisOrg.getLong("parentorg.boid");
        validCycle(orgId, parentId, effectDate, billAffiliationList, reviseValidateData);
    }

    private void validCycle(Long orgId, Long parentId, Date effectDate, List<CycleOrgBean> billAffiliationList,
                            ReviseValidateData reviseValidateData) {
        CycleOrgBean billBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgId, parentId, effectDate);
        // Grouping by child id lets the search find every pending link that leaves an
        // organization, because one organization may appear in several bills.
        Map<Long, List<CycleOrgBean>> billAffiliationMap = billAffiliationList.stream()
                .collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
        Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(billBean,
                billAffiliationMap, false);
        // An empty result raises nothing, and so does a path whose first element has no bill
        // number.
        if (!CollectionUtils.isEmpty(billCycleOrgs)
                && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
            // A set drops repeats, so a bill met at several steps is listed once. For example,
            // bills B1, B2, B1 join to B1 and B2, in set order, separated by a comma.
            Set<String> billNoSet = billCycleOrgs.stream().map(CycleOrgBean::getBillNo)
                    .collect(Collectors.toSet());
            String billNoStr = String.join(",", billNoSet);
            reviseValidateData.getCalibratorBeans().add(
                    new CalibratorBean("InBillParentCyclicReviseValidator_0",
                            ResManager.loadKDString("\u4e0d\u80fd\u9009\u62e9\u5728\u9014\u5355\u636e\u201c%s\u201d\u4e2d\u81ea\u5df1\u7684\u4e0b\u7ea7\u884c\u653f\u7ec4\u7ec7\u4e3a\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539\u3002",
                                    "InBillParentCyclicReviseValidator_0", "odc-homs-business"),
                            new Object[]{billNoStr}));
        }
    }
}
