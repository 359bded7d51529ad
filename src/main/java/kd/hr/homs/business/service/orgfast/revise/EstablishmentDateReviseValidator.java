/*
 * Blocks moving an organisation's establishment date later. It compares the date on the revised
 * record with the stored historical record and adds one calibration message when the new date
 * comes after the stored one. An empty new date skips the check, and an equal or earlier date
 * passes.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.homs.common.model.CalibratorBean;

public class EstablishmentDateReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg(); // 需要修订的新对象
        DynamicObject hisDynamicObjectFromDb = reviseValidateData.getHisDynamicObjectFromDb();
        Date before = hisDynamicObjectFromDb.getDate("establishmentdate");
        Date after = needRevisedHisOrg.getDate("establishmentdate");
        if (after == null) {
            return;
        }
        // Example: a stored date on the 1st and a revised date on the 5th of the same month make
        // before.before(after) true, so the message is added.
        if (before.before(after)) {
            reviseValidateData.getCalibratorBeans().add(
                    new CalibratorBean("EstablishmentDateReviseValidator_0",
                            ResManager.loadKDString("成立日期只能往前修订，请修改。",
                                    "EstablishmentDateReviseValidator_0", "odc-homs-business", new Object[0]),
                    new Object[0]));
        }
    }
}
