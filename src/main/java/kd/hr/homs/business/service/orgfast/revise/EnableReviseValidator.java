/*
 * Rejects a revision when the organisation or its parent is disabled or about to be disabled,
 * adding one calibration message per failed check to the shared list rather than stopping at the
 * first. It first reads the revised record's own enable flag. For a record with a parent, it
 * reloads the parent by boid to read its stored enable status and asks the bill repository for an
 * in-flight disable bill. When a system parameter keyed by the organisation's org id disallows
 * changes under pending disablement, it also checks the parent's to-be-disabled flag and, for the
 * current version only, any in-flight to-be-disable bill.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.repository.HOMSAdminOrgBillRepository;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 闪电修订-启用状态校验
 */
public class EnableReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        String orgName = needRevisedHisOrg.getString("name");
        // 已停用的组织数据，不允许修订
        if (!needRevisedHisOrg.getBoolean("enable")) {
            // Execution continues after this message, so a disabled record can also collect the
            // parent messages below.
            reviseValidateData.getCalibratorBeans().add(
                    new CalibratorBean("EnableReviseValidator_0",
                            ResManager.loadKDString("%s已停用，不允许修订。",
                                    "EnableReviseValidator_0", "odc-homs-business", new Object[0]),
                            new Object[]{orgName}));
        }
        DynamicObject parentDy = needRevisedHisOrg.getDynamicObject("parentorg");
        if (parentDy == null) {
            // A top-level organisation has no parent, so only its own status applies.
            return;
        }
        // 闪电修订下，父组织也不能处于停用状态，也不能存在停用单据
        long parentOrgBoId = parentDy.getLong("boid");
        // The parent is reloaded by boid rather than read from the embedded reference, so the
        // stored enable value is what counts; only the first returned row is read.
        DynamicObject[] dynamicObjects = AdOrgRepository.getInstance().queryBaseFieldAdminOrgByIdList(Collections.singletonList(parentOrgBoId));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            DynamicObject dynamicObject = dynamicObjects[0];
            String enable = dynamicObject.getString("enable");
            // enable is compared as a string: "0" raises the message, and any other value,
            // including null, passes.
            if ("0".equals(enable)) {
                reviseValidateData.getCalibratorBeans().add(
                        new CalibratorBean("EnableReviseValidator_2",
                                ResManager.loadKDString("上级行政组织已停用，请修改。",
                                        "EnableReviseValidator_2", "odc-homs-business", new Object[0]),
                        new Object[0]));
            }
        }
        // 父组织是否存在在途停用单据
        DynamicObject billDy = HOMSAdminOrgBillRepository.getInstance().getOrgEnableBill(parentDy.getLong("boid"));
        // Any returned bill counts, and its bill number is placed in the message.
        if (billDy != null) {
            reviseValidateData.getCalibratorBeans().add(
                    new CalibratorBean("EnableReviseValidator_1",
                            ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“停用”操作，不能调整到该组织下，请修改。",
                                    "EnableReviseValidator_1", "odc-homs-business", new Object[0]),
                            new Object[]{billDy.getString("billno")}));
        }
        // 不允许待停用组织变更时，校验父组织的待停用状态及待停用在途单据
        if (!SystemParamHelper.getAllowTobeDisableChg(needRevisedHisOrg.getLong("org.id"))) {
            // 父组织是否存在停用待生效标记
            if (parentDy.getBoolean("tobedisableflag")) {
                // This flag is read from the parent reference on the revised record, not from the
                // reloaded parent row.
                reviseValidateData.getCalibratorBeans().add(
                        new CalibratorBean("EnableReviseValidator_4",
                                ResManager.loadKDString("上级行政组织已待停用，请修改。",
                                        "EnableReviseValidator_4", "odc-homs-business", new Object[0]),
                                new Object[0]));
            }
            // The bill is reported only when isCurrentVersion is true and its bill number is
            // non-empty; the flag check above applies to every version.
            DynamicObject tobeDisableFlagDy = HOMSAdminOrgBillRepository.getInstance().getOrgWillEnableBill(parentDy.getLong("boid"));
            if (reviseValidateData.isCurrentVersion() && tobeDisableFlagDy != null && !HRStringUtils.isEmpty(tobeDisableFlagDy.getString("billno"))) {
                reviseValidateData.getCalibratorBeans().add(
                        new CalibratorBean("EnableReviseValidator_3",
                                ResManager.loadKDString("上级行政组在在途单据（编号：%s）中做了“待停用”操作，不能调整到该组织下，请修改。",
                                        "EnableReviseValidator_3", "odc-homs-business", new Object[0]),
                                new Object[]{tobeDisableFlagDy.getString("billno")}));
            }
        }
    }
}
