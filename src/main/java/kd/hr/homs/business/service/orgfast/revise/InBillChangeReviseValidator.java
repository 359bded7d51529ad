/*
 * Blocks revising an organisation version that already appears in an in-flight bill whose change
 * type is one of the five listed scenes. valid loads a map of change-type ids to names and walks
 * the bill entries carried in the validate data. It keeps the entries whose org id equals the
 * revised record's id and adds one message per matching entry, naming the bill and the change
 * type.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillChangeReviseValidator extends ReviseValidator {
    // 停用、信息变更、上级变更、合并、拆分场景不能修订
    private static Set<Long> changeScenes = new HashSet<>(Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE,
            OrgBatchChgBillConstants.CHANGE_SCENE_INFO,
            OrgBatchChgBillConstants.CHANGE_SCENE_PARENT,
            OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
            OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT));

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        // 获取变更类型
        Map<Long, String> changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg(); // 需要修订的新对象
        String orgName = needRevisedHisOrg.getString("name");
        long orgId = needRevisedHisOrg.getLong("id");
        List<OrgBatchCheckDto> checkDtoList = reviseValidateData.getCheckDtoList();
        for (OrgBatchCheckDto dto : checkDtoList) {
            long billOrgId = dto.getOrgId();
            // Comparison is by version id, not boid, so bills on other versions of the same
            // organisation are ignored.
            if (billOrgId != orgId) { //排除历史版本
                continue;
            }
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            // There is no deduplication, so two entries for the same bill each add a message.
            if (changeScenes.contains(changeTypeId)) {
                reviseValidateData.getCalibratorBeans().add(
                        new CalibratorBean("InBillChangeReviseValidator_0",
                                ResManager.loadKDString("“%1$s”已存在单据“%2$s” 的“%3$s”中，需等单据生效后再进行修订。",
                                        "InBillChangeReviseValidator_0", "odc-homs-business", new Object[0]),
                        new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));
            }
        }
    }
}
