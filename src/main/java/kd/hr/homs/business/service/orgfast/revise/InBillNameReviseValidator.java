/*
 * Checks each language of the revised organisation's name against sibling names in in-flight bills
 * under the same parent, and against disallowed separator characters. It queries bill rows by the
 * parent's boid. Rows with no locale, rows for the same version id and rows whose dates do not
 * overlap are dropped, and the rest are grouped by locale id. For each non-empty language value
 * other than GLang it looks for same-named rows from another organisation: an add row is matched
 * on its establishment date and an info or parent change row on its effect date, each through
 * isOverLap. Every such language value is also passed to the separator check.
 */
package kd.hr.homs.business.service.orgfast.revise;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillNameReviseValidator extends ReviseValidator {
    /**
     * Per-instance helper used for the separator check on each name value.
     */
    PatternUtil patternUtil = new PatternUtil();
    /**
     * 分隔符提示Tips帮助类
     */
    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    // 修订单据编号和行政组织数据重名校验
    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentorg = needRevisedHisOrg.getDynamicObject("parentorg");
        if (parentorg == null) {
            // Without a parent there is no sibling scope, so neither the duplicate-name check nor
            // the separator check runs.
            return;
        }
        long orgId = needRevisedHisOrg.getLong("id");
        String parentOrgName = needRevisedHisOrg.getString("parentorg.name");
        // 查询在途单据表中信息
        List<OrgBatchCheckDto> billOrgList = OrgBatchBillCheckHelper.queryBillOrgLocaleNamesByParentBoId(Sets.newHashSet(parentorg.getLong("boid")));
        // 排除本部门相关的单据
        Map<String, List<OrgBatchCheckDto>> billGroupMap = billOrgList.stream()
                .filter(dto -> !Objects.isNull(dto.getLocaleId()))
                .filter(dto -> !dto.getOrgId().equals(orgId))
                .filter(dto -> validateDateOverLap(needRevisedHisOrg, dto))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));
        ILocaleString orgNameLocale = needRevisedHisOrg.getLocaleString("name");
        orgNameLocale.forEach((code, nameVal) -> {
            // 自定义多语言暂时不做校验
            if (HRStringUtils.equals("GLang", code) || HRStringUtils.isEmpty(nameVal)) {
                return;
            }
            // A language with no bill rows gets an empty list, so only the separator check runs
            // for it.
            List<OrgBatchCheckDto> billDtoList = billGroupMap.getOrDefault(code, new ArrayList<>(48));
            billDtoList.forEach(dto -> {
                // 本行政组织的单据不需要校验
                if (dto.getOrgBoId().equals(needRevisedHisOrg.getLong("boid"))) {
                    return;
                }
                // Names must be equal as judged by HRStringUtils.equals within the same language.
                if (HRStringUtils.equals(nameVal, dto.getName())) {
                    // An add row needs a non-null establishment date that overlaps the revised
                    // record; rows of change types other than add, info and parent are never
                    // reported, even with an equal name.
                    if (OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(dto.getChangeTypeId()) && dto.getEstablishmentDate() != null && isOverLap(dto.getEstablishmentDate(), needRevisedHisOrg)) {
                        reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNameReviseValidator_0",
                                ResManager.loadKDString("在途单据（编号：%1$s）中“%2$s”下已存在“%3$s”名称“%4$s”的行政组织，请修改。", "InBillNameReviseValidator_0", "odc-homs-business", new Object[0]),
                        new Object[]{dto.getBillNo(), parentOrgName, MultiLangEnum.getName(code), nameVal}));
                    } else if ((OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(dto.getChangeTypeId()) || OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(dto.getChangeTypeId()))
                            && dto.getEffectDate() != null && isOverLap(dto.getEffectDate(), needRevisedHisOrg)) {
                        reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNameReviseValidator_0",
                                ResManager.loadKDString("在途单据（编号：%1$s）中“%2$s”下已存在“%3$s”名称“%4$s”的行政组织，请修改。", "InBillNameReviseValidator_0", "odc-homs-business", new Object[0]),
                                new Object[]{dto.getBillNo(), parentOrgName, MultiLangEnum.getName(code), nameVal}));
                    }
                }
            });
            // Runs once per language value, whatever the bill rows hold; a true result adds the
            // separator message, which lists every separator from the tips helper.
            if (patternUtil.validName4Config(nameVal)) {
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNameReviseValidator_1",
                        ResManager.loadKDString("行政组织“%1$s”名称不允许有特殊的分隔符（%2$s），请修改。", "InBillNameReviseValidator_1", "odc-homs-business", new Object[0]),
                        new Object[]{MultiLangEnum.getName(code), nameSeparatorTipsUtil.getAllSeparator()}));
            }
        });
    }
}
