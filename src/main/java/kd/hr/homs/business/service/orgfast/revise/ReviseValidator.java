package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 闪电修订校验器（责任链）：validate 先执行本校验器的 valid，再执行链上的下一个校验器。
 */
public abstract class ReviseValidator {

    /**
     * 链上的下一个校验器，为空时链结束
     */
    private ReviseValidator next;

    /**
     * 设置链上的下一个校验器
     *
     * @param next 下一个校验器
     */
    public void setNext(ReviseValidator next) {
        this.next = next;
    }

    /**
     * 执行校验：本校验器的规则执行后继续执行下一个校验器，提示信息都追加到 reviseValidateData 中
     *
     * @param reviseValidateData 修订校验数据
     */
    public void validate(ReviseValidateData reviseValidateData) {
        valid(reviseValidateData);
        if (next != null) {
            next.validate(reviseValidateData);
        }
    }

    /**
     * 具体业务规则的校验
     *
     * @param reviseValidateData 修订校验数据
     */
    protected abstract void valid(ReviseValidateData reviseValidateData);

    /**
     * 在途单据行与修订版本的日期是否重叠：新增行取成立日期，其余行取生效日期；日期为空时不重叠。
     *
     * @param needRevisedHisOrg 需要修订的新对象
     * @param dto 在途单据行
     * @return 重叠返回true
     */
    protected boolean validateDateOverLap(DynamicObject needRevisedHisOrg, OrgBatchCheckDto dto) {
        Date billDate = OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(dto.getChangeTypeId())
                ? dto.getEstablishmentDate() : dto.getEffectDate();
        return billDate != null && isOverLap(billDate, needRevisedHisOrg);
    }

    /**
     * 单据的变动自 billDate 起一直有效，区间[billDate, 至今]与修订版本的[bsed, bsled]有交集即为重叠，
     * 即 billDate 不晚于修订版本的失效日期（失效日期为空视为至今）。
     *
     * @param billDate 单据日期（成立日期或生效日期）
     * @param needRevisedHisOrg 需要修订的新对象
     * @return 重叠返回true
     */
    protected boolean isOverLap(Date billDate, DynamicObject needRevisedHisOrg) {
        Date bsled = needRevisedHisOrg.getDate("bsled");
        return bsled == null || !billDate.after(bsled);
    }
}
