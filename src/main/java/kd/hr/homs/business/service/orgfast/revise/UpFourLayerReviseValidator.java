/*
 * Checks that, for organizations whose type standard is group or company, the parent's type
 * standard is in the allowed set in OrgBatchCheckConstants. The constructors chain a
 * DownFourLayerReviseValidator as the next validator, and the boolean form lets a caller skip
 * that. valid reloads the parent version in effect on the revised bsed, then resolves its type and
 * that type's standard before comparing.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织修订上级行政组织前四层校验
 *
 */
public class UpFourLayerReviseValidator extends ReviseValidator {

    /**
     * The no-argument form always chains the downward check after this one.
     */
    public UpFourLayerReviseValidator() {
        this.setNext(new DownFourLayerReviseValidator());
    }

    /**
     * With false, this class sets no next validator.
     */
    public UpFourLayerReviseValidator(boolean setNext) {
        if (setNext) {
            this.setNext(new DownFourLayerReviseValidator());
        }
    }

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentOrg = needRevisedHisOrg.getDynamicObject("parentorg");
        long boId = needRevisedHisOrg.getLong("boid");
        // A missing parent or the root organization ends the check with no message.
        if (parentOrg == null) {
            return;
        }
        // 根组织不校验
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        if (boId == rootOrgId) {
            return;
        }
        // 找到上级行政组织在起始日期的历史版本
        parentOrg = AdminOrgBatchChartBaseHelper.HAOS_ADMINORGDETAIL_HELPER.queryOne(
            "adminorgtype", new QFilter[] {
                buildHisFilter("boid", needRevisedHisOrg.getDate("bsed"), needRevisedHisOrg.getLong("parentorg.boid"))});
        // parentOrg now holds the historical version found by buildHisFilter, not the in-memory
        // reference; if no version matches, the check passes silently.
        if (parentOrg == null) {
            return;
        }
        String orgTypeName = needRevisedHisOrg.getString("adminorgtype.name");

        // The type id comes from that historical version, so a parent whose type changed later is
        // judged by its type at bsed.
        long parentAdminOrgTypeId = parentOrg.getLong("adminorgtype.id");
        DynamicObject parentAdminOrgTypeDy = OrgBatchBillCheckHelper.queryOrgTypeById(parentAdminOrgTypeId);
        // An unknown type id ends the check without a message.
        if (parentAdminOrgTypeDy == null) {
            return;
        }
        long parentAdminOrgStdId = parentAdminOrgTypeDy.getLong("adminorgtypestd.id");
        // 行政组织类型标准为集团时校验上级类型
        long adminOrgStdId = needRevisedHisOrg.getLong("adminorgtype.adminorgtypestd.id");
        // Only the group and company standards are checked; any other standard passes. The allowed
        // names come from adminOrgTypeNameMap under a fixed key, and if the map is null the
        // message shows the literal text "null".
        if (AdminOrgType.GROUP.getId() == adminOrgStdId
            && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentAdminOrgStdId)) {
            reviseValidateData
                .getCalibratorBeans()
                .add(
                    new CalibratorBean(
                        "UpFourLayerReviseValidator_0",
                        ResManager.loadKDString(
                            "行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，请修改。",
                            "UpFourLayerReviseValidator_0", "odc-homs-business"),
                        new Object[] {orgTypeName, (reviseValidateData.getAdminOrgTypeNameMap() != null
                            ? reviseValidateData.getAdminOrgTypeNameMap().get("level4_above_group")
                            : "null")}));
        }
        // 行政组织类型标准为公司时校验上级类型
        else if (AdminOrgType.COMPANY.getId() == adminOrgStdId
            && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentAdminOrgStdId)) {
            reviseValidateData
                .getCalibratorBeans()
                .add(
                    new CalibratorBean(
                        "UpFourLayerReviseValidator_0",
                        ResManager.loadKDString(
                            "行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，请修改。",
                            "UpFourLayerReviseValidator_0", "odc-homs-business"),
                        new Object[] {orgTypeName, (reviseValidateData.getAdminOrgTypeNameMap() != null
                            ? reviseValidateData.getAdminOrgTypeNameMap().get("level4_above_company")
                            : "null")}));
        }
    }

    /**
     * Matches id with "in" over the varargs. With no date, it selects the current version; with a
     * date, it selects a non-current version whose bsed to bsled includes the date and whose
     * datastatus is "1" or "2". For example, a version from 2020-01-01 to 2020-12-31 matches
     * 2020-06-15, and both bounds are inclusive.
     */
    private QFilter buildHisFilter(String property, Date searchDate, Object... id) {
        QFilter filter = new QFilter(property, "in", id);
        if (searchDate == null) {
            filter.and(new QFilter("iscurrentversion", "in", "1"));
        } else {
            filter.and(new QFilter("bsed", "<=", searchDate)
                .and(new QFilter("bsled", ">=", searchDate)));
            QFilter statusFilter = new QFilter("datastatus", "in", new String[] {"1", "2"})
                .and("iscurrentversion", "=", "0");
            filter.and(statusFilter);
        }
        return filter;
    }
}
