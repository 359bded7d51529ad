/*
 * Checks that a batch bill's effective date is not earlier than the establishment date of the
 * entry's organization, nor earlier than the parent's first date when one is set, adding one
 * message per failed rule.
 */
package kd.hr.homs.business.service.orgbatch;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.bos.service.KDDateUtils;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织调整生效日期校验
 * 
 */
public class OrgEffectDateCheckServiceImpl implements IOrgBatchBillCheckService {
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();

        // Goes through the formatDate text so that dates compare by calendar day with the time
        // dropped; LocalDate.parse expects ISO yyyy-MM-dd text and throws on anything else.
        LocalDate localEffectDate = LocalDate.parse(DateUtils.formatDate(cacheModel.getEffectDate()));

        // 1.组织调整生效日期应晚于或等于本级组织的 成立日期。
        Date establishmentdate = targetObject.getDate("establishmentdate");
        LocalDate LocalEstablishDate = LocalDate.parse(DateUtils.formatDate(establishmentdate));
        // isBefore is strict, so an effective date on the establishment day passes, and one a day
        // earlier adds message _1.
        if (localEffectDate.isBefore(LocalEstablishDate)) {
            result.add(new CalibratorBean("OrgEffectDateCheckServiceImpl_1", ResManager.loadKDString("组织调整生效日期应晚于或等于本行政组织的成立日期，请修改。",
                    "OrgEffectDateCheckServiceImpl_1", "odc-homs-business")));
        }
        // 2.生效日期应晚于或等于上级组织的成立日期。
        Date effectDateOfParent = targetObject.getDate("parentorg.firstbsed");
        // The formatter only renders the parent date inside the message, in the system time zone.
        TimeZone timeZone = KDDateUtils.getSysTimeZone();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        sf.setTimeZone(timeZone);
        // Without a parent first date the rule is skipped and no message is added.
        if (null != effectDateOfParent) {
            if (localEffectDate.isBefore(LocalDate.parse(DateUtils.formatDate(effectDateOfParent)))) {
                result.add(new CalibratorBean("OrgEffectDateCheckServiceImpl_2", ResManager
                        .loadKDString("组织调整生效日期应晚于或等于上级行政组织的成立日期“%s”，请修改。",
                                "OrgEffectDateCheckServiceImpl_2", "odc-homs-business"), sf.format(effectDateOfParent)));
            }
        }

        return result;
    }
}
