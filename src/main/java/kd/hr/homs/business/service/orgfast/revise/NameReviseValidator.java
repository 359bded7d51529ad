/*
 * Reports a name clash when another organization under the same parent shares a name in some
 * language with the record being revised during an overlapping period. valid chooses the
 * candidates. When the overlapping record array is present, it keeps only the candidates under the
 * same parent. Otherwise it uses the separate name array without a parent filter. validName
 * compares the language values pair by pair and adds a message for each match, stating the shared
 * period. An AtomicBoolean shared by both methods stops the scan at the next candidate once any
 * match has been found.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.common.model.CalibratorBean;

public class NameReviseValidator extends ReviseValidator {
    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject[] overLapAdminArray = reviseValidateData.getOverLapAdminArray();
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentorg = needRevisedHisOrg.getDynamicObject("parentorg");
        // Without a parent, no sibling can clash.
        if (parentorg == null) {
            return;
        }
        long parentBoId = needRevisedHisOrg.getLong("parentorg.boid");
        String parentOrgName = needRevisedHisOrg.getString("parentorg.name");
        ILocaleString orgNameLocale = needRevisedHisOrg.getLocaleString("name");
        // Set inside validName's lambdas, where a plain local variable could not be assigned, and
        // read by both loops to stop after the first candidate that matched.
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        // 成立日期有变更时，以成立日期作为起始日期
        Date effectDate = reviseValidateData.isEstablishmentDateChanged() && needRevisedHisOrg.getDate("establishmentdate") != null ? needRevisedHisOrg.getDate("establishmentdate") : needRevisedHisOrg.getDate("bsed");
        // A closed range from the start chosen above through bsled inclusive, which is later
        // intersected with each candidate's range.
        LocalDateRange needDateRange = LocalDateRange.ofClosed(effectDate,
                needRevisedHisOrg.getDate("bsled"));
        if (overLapAdminArray != null) {
            for (DynamicObject dyn : overLapAdminArray) {
                DynamicObject parent = dyn.getDynamicObject("parentorg");
                // Candidates without a parent are skipped before any other test.
                if (parent == null) {
                    continue;
                }
                // Other versions of the revised organization share its boid, so they are not
                // clashes.
                if (dyn.getLong("boid") == needRevisedHisOrg.getLong("boid")) {
                    continue;
                }
                // The flag is read only after the skips. A candidate that matched still finishes
                // all of its languages before the loop stops.
                if (atomicBoolean.get()) {
                    break;
                }
                // A candidate with a zero parent id is skipped.
                if (dyn.getLong("parentorg.id") == 0) {
                    continue;
                }
                // 判断是否一个上级组织下
                if (dyn.getLong("parentorg.id") == parentBoId) {
                    // validName may set the flag, and the check on the next candidate then ends
                    // the loop.
                    validName(orgNameLocale, dyn, needDateRange, reviseValidateData, parentOrgName, atomicBoolean);
                }
            }
        } else {
            // Used only when no overlapping array was supplied. These candidates are not filtered
            // by parent, yet the message still names the revised record's parent.
            DynamicObject[] overLapAdminNameArray = reviseValidateData.getOverLapAdminNameArray();
            if (overLapAdminNameArray != null) {
                for (DynamicObject dyn : overLapAdminNameArray) {
                    if (dyn.getLong("boid") == needRevisedHisOrg.getLong("boid")) {
                        continue;
                    }
                    if (atomicBoolean.get()) {
                        break;
                    }
                    validName(orgNameLocale, dyn, needDateRange, reviseValidateData, parentOrgName, atomicBoolean);
                }
            }

        }
    }

    private void validName(ILocaleString orgNameLocale, DynamicObject dyn,
                           LocalDateRange needDateRange, ReviseValidateData reviseValidateData, String parentOrgName,
                           AtomicBoolean atomicBoolean) {
        // The outer loop runs over the revised record's languages and the inner loop over the
        // candidate's. A pair matches only when both the language code and the text are equal.
        orgNameLocale.forEach((code, nameVal) -> {
            // 跳过全局多语，名称不能为空
            if (HRStringUtils.equals("GLang", code) || HRStringUtils.isEmpty(nameVal)) {
                // Returning here only leaves this lambda call, so the loop moves on to the next
                // language.
                return;
            }
            ILocaleString localeString = dyn.getLocaleString("name");
            localeString.forEach(
                    (codeHis, nameValHis) -> {
                        if (HRStringUtils.equals("GLang", codeHis) || HRStringUtils.isEmpty(nameValHis)) {
                            return;
                        }
                        // 判断是否一个语言并且内容一致
                        if (HRStringUtils.equals(code, codeHis) && HRStringUtils.equals(nameVal, nameValHis)) {
                            // The candidate's own closed range is intersected with the revised
                            // range, so the message states only the shared period.
                            LocalDateRange localDateRange = LocalDateRange.ofClosed(dyn.getDate("bsed"),
                                    dyn.getDate("bsled"));
                            LocalDateRange intersection = localDateRange.intersection(needDateRange);
                            reviseValidateData.getCalibratorBeans()
                                    .add(new CalibratorBean("NameReviseValidator_0",
                                            ResManager.loadKDString(
                                                    "\u201c%1$s\u201d\u671f\u95f4\uff0c\u4e0a\u7ea7\u884c"
                                                            + "\u653f\u7ec4\u7ec7\u201c%2$s\u201d\u4e0b\u5df2\u5b58"
                                                            +
                                                            "\u5728\u201c%3$s\u201d\u540d\u79f0\u201c%4$s\u201d\u7684\u884c\u653f\u7ec4\u7ec7\uff0c\u8bf7\u4fee\u6539\u3002",
                                                    "NameReviseValidator_0", "odc-homs-business"),
                                            new Object[]{
                                                    OrgBatchBillCheckHelper.getTimeSpan(
                                                            LocalDateRangeUtils.getStartDate(intersection),
                                                            LocalDateRangeUtils.getEndInclusiveDate(intersection)),
                                                    parentOrgName, MultiLangEnum.getName(code), nameVal}));
                            // The flag is set, but both forEach loops keep going. Several matching
                            // languages on one candidate therefore add several messages.
                            atomicBoolean.set(true);
                        }
                    });
        });
    }
}
