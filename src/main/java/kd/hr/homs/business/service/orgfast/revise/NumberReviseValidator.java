/*
 * Checks the number of the organization version being revised and adds every problem as a
 * CalibratorBean to the list held by ReviseValidateData, instead of stopping at the first one.
 * valid skips blank numbers and flags exclamation-mark separators. It then builds the closed date
 * range to check and passes it, with the overlapping versions, to validNumber, which reports at
 * most one clash together with its overlapping period. Last, it queries bos_org_structure for an
 * unfrozen organization with the same number.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织编码修订校验
 */
public class NumberReviseValidator extends ReviseValidator {

    /**
     * 具体业务规则的校验
     *
     * @param reviseValidateData 修订校验数据
     */
    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject[] overLapAdminArray = reviseValidateData.getOverLapAdminArray();
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        String number = needRevisedHisOrg.getString("number");
        // A null or whitespace-only number ends the whole check with no message, so neither the
        // overlap check nor the bos_org query runs.
        if (number == null || "".equals(number.trim())) {
            return;
        }
        // 行政组织编码有特殊的分隔符“!”提示
        if (number.contains("!") || number.contains("！")) {
            // Both the ASCII and the full-width mark are rejected; the message is added but the
            // method carries on, so a duplicate-number message can follow in the same run.
            reviseValidateData.getCalibratorBeans()
                .add(new CalibratorBean("NumberReviseValidator_0",
                    ResManager.loadKDString("行政组织编码中不允许有特殊的分隔符“!”，请修改。", "NumberReviseValidator_0",
                        "odc-homs-business"), new Object[0]));
        }
        // 校验日期 如果成立日期发生变动，则使用成立日期
        Date effectDate;
        // The range starts at establishmentdate only when it changed and is set; a changed but
        // null establishment date falls back to bsed, as does an unchanged one.
        if (reviseValidateData.isEstablishmentDateChanged()
            && needRevisedHisOrg.getDate("establishmentdate") != null) {
            effectDate = needRevisedHisOrg.getDate("establishmentdate");
        } else {
            effectDate = needRevisedHisOrg.getDate("bsed");
        }
        // 需要校验的时间段
        LocalDateRange needDateRange = LocalDateRange.ofClosed(effectDate, needRevisedHisOrg.getDate("bsled"));
        // overLapAdminArray wins whenever it is non-null, even if empty, in which case validNumber
        // returns at once and the number-specific array is not consulted.
        if (overLapAdminArray != null) {
            validNumber(overLapAdminArray, number, needDateRange, reviseValidateData);
        } else {
            DynamicObject[] overLapAdminNumberArray = reviseValidateData.getOverLapAdminNumberArray();
            validNumber(overLapAdminNumberArray, number, needDateRange, reviseValidateData);
        }
        // 校验bos_org编码是否重复
        long orgBoId = needRevisedHisOrg.getLong("boid");
        // Only rows with isfreeze "0" count as clashes.
        QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
        // The organization's own row is excluded by id only when the helper rejects orgBoId;
        // otherwise a row with this id and number also counts as a duplicate.
        if (!OrgBatchBillCheckHelper.isValidateOrgId(orgBoId)) {// 排除行政组织本身
            bosOrgFilter.and("org.id", "<>", orgBoId);
        }
        bosOrgFilter.and("org.number", "=", number);
        HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
        boolean isExists = bosOrgHelper.isExists(bosOrgFilter);
        if (isExists) {
            reviseValidateData.getCalibratorBeans()
                .add(new CalibratorBean("NumberReviseValidator_2",
                    ResManager.loadKDString("行政组织编码与“基础服务云>企业建模>组织管理>行政组织/业务单元”中编码重复，请修改。",
                        "NumberReviseValidator_2", "odc-homs-business"), new Object[0]));
        }
    }

    /**
     * Finds the first entry whose number equals the revised one exactly (case-sensitive) and
     * reports the overlap of the two closed ranges. For example, an existing 2020-01-01 to
     * 2020-12-31 against a needed 2020-06-01 to 2021-06-30 gives 2020-06-01 to 2020-12-31 in the
     * message; later matches are ignored.
     */
    private void validNumber(DynamicObject[] overLapAdminNumberArray, String number, LocalDateRange needDateRange,
        ReviseValidateData reviseValidateData) {
        if (overLapAdminNumberArray == null || overLapAdminNumberArray.length == 0) {
            return;
        }
        for (DynamicObject overLapAdmin : overLapAdminNumberArray) { 
            if (number.equals(overLapAdmin.getString("number"))) {
                LocalDateRange localDateRange = LocalDateRange.ofClosed(overLapAdmin.getDate("bsed"),
                    overLapAdmin.getDate("bsled"));
                LocalDateRange intersection = localDateRange.intersection(needDateRange);
                String timeSpan = OrgBatchBillCheckHelper.getTimeSpan(LocalDateRangeUtils.getStartDate(intersection),
                    LocalDateRangeUtils.getEndInclusiveDate(intersection));
                String message = String.format(
                    ResManager.loadKDString("%1$s期间，行政组织编码%2$s已存在，请修改", "NumberReviseValidator_1", "odc-homs-business"),
                    timeSpan, number);
                // The text is already formatted with the period and number, so this bean is built
                // from the message alone, not from a key and parameters.
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean(message));
                // 提示一条即可
                return;
            }
        }
    }

}
