/*
 * Blocks revising an organization under a parent flagged as to be disabled, unless the system
 * parameter for the organization's org.id allows changes under such parents.
 */
package kd.hr.homs.business.service.orgfast.revise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 *  上级组织已待停用时，需系统参数允许才可修订
 *
 */
public class TobeDisabledReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        // The system parameter is looked up by org.id, not by boid.
        long buOrgId = needRevisedHisOrg.getLong("org.id");

        DynamicObject parentorg = needRevisedHisOrg.getDynamicObject("parentorg");
        // Without a parent there is nothing to check.
        if (parentorg == null) {
            return;
        }
        // 上级行政组织已待停用
        if (parentorg.getBoolean("tobedisableflag")) {
            // An error is added only when the parent carries the flag and the parameter returns
            // false.
            if (!SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
                reviseValidateData
                    .getCalibratorBeans()
                    .add(
                        new CalibratorBean(
                            "TobeDisabledReviseValidator_0",
                            ResManager.loadKDString("上级行政组织已待停用，请修改。",
                                "TobeDisabledReviseValidator_0",
                                "odc-homs-business"),
                            new Object[0]));
            }
        }

    }


}
