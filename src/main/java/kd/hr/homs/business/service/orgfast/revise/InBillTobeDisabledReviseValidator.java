/*
 * Blocks moving the organization being revised under a parent that a pending bill marks as to be
 * disabled. The block is skipped when the system parameter for the record's org allows such
 * changes. Flagged entries are indexed by organization id with their bill number and name, and the
 * revised record's parent id is looked up in that index.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillTobeDisabledReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        List<OrgBatchCheckDto> checkDtoList = reviseValidateData.getCheckDtoList();
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentorg = needRevisedHisOrg.getDynamicObject("parentorg");
        // A record without a parent cannot be moved under a flagged one.
        if (parentorg == null) {
            return;
        }
        long buOrgId = needRevisedHisOrg.getLong("org.id");
        long parentOrgId = needRevisedHisOrg.getLong("parentorg.id");
        // When two flagged entries share an organization id, the first is kept. The message
        // therefore names the first bill in list order. Only the bill number, the pair's key, is
        // used.
        Map<Long, Pair<String, String>> billTobeDisableOrgIdMap = checkDtoList.stream()
                .filter(dto -> dto.isTobeDisableFlag()).collect(Collectors.toMap(dto -> dto.getOrgId(),
                        dto -> new Pair(dto.getBillNo(), dto.getName()), (k1, k2) -> k1));
        if (billTobeDisableOrgIdMap.containsKey(parentOrgId)) {
            // The parameter is read for the revised record's org id. When it allows the change, no
            // message is added.
            if (!SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillTobeDisabledReviseValidator_0",
                        ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“待停用”操作，不能调整到该组织下，请修改。", "InBillTobeDisabledReviseValidator_0", "odc-homs-business"),
                        new Object[]{billTobeDisableOrgIdMap.get(parentOrgId).getKey()}));
            }
        }
    }
}
