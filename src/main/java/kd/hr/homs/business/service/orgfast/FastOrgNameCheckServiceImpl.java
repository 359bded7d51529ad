/*
 * Checks the names of one organisation-change entry, language by language, against sibling
 * organisations under the same parent and against the separator rule, and returns CalibratorBean
 * messages. Committed siblings are looked up by the parent's boid at the effective date, and
 * in-transit bill entries by the parent's id. Both lists drop entries with no locale and the
 * entry's own organisation, then are grouped by locale id, so each name value is compared only
 * with names in the same language.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织校验
 * 校验规则：
 * 1、同一上级下行政组织名称不可重复
 * 2、行政组织名称不允许有特殊分隔符
 */
public class FastOrgNameCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * Both helpers are created per instance and are used only for the separator rule and its
     * message.
     */
    private PatternUtil patternUtil = new PatternUtil();
    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(8);
        Long orgId = targetObject.getLong("adminorg.id");
        Long orgBoId = targetObject.getLong("adminorg.boid");
        DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
        // An entry with no parent has no sibling scope, so it returns an empty list and even the
        // separator check does not run.
        if (parentOrg == null) {
            return result;
        }
        Long parentOrgId = parentOrg.getLong("id");
        Long parentBoId = parentOrg.getLong("boid");
        String parentOrgName = parentOrg.getString("name");
        Date effectDate = targetObject.getDate("effdt");
        //分组
        List<OrgBatchCheckDto> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgLocaleNames(Sets.newHashSet(parentBoId), effectDate, true);
        final Map<String, List<OrgBatchCheckDto>> adminGroupMap = adminOrgList.stream()
                .filter(dto -> !Objects.isNull(dto.getLocaleId()))
                .filter(dto -> !dto.getOrgBoId().equals(orgBoId))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));

        List<OrgBatchCheckDto> billOrgList = OrgBatchBillCheckHelper.queryBillOrgLocaleNames(Sets.newHashSet(parentOrgId));
        final Map<String, List<OrgBatchCheckDto>> billGroupMap = billOrgList.stream()
                .filter(dto -> !Objects.isNull(dto.getLocaleId()))
                .filter(dto -> !dto.getOrgId().equals(orgId))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));

        final ILocaleString orgNameLocale = targetObject.getLocaleString("name");
        orgNameLocale.forEach((code, nameVal) -> {
            // The GLang entry and blank values are skipped, so a language with no name is never
            // checked.
            if (HRStringUtils.equals("GLang", code) || HRStringUtils.isEmpty(nameVal)) {
                return;
            }
            List<OrgBatchCheckDto> adminDtoList = adminGroupMap.getOrDefault(code, new ArrayList<>(48));
            // At most one committed-duplicate message is added per language, because the loop
            // stops at the first match.
            for (OrgBatchCheckDto dto : adminDtoList) {
                if (HRStringUtils.equals(nameVal, dto.getName())) {
                    String checkDateStr = DateUtils.formatDate(effectDate);
                    result.add(new CalibratorBean("FastOrgNameCheckServiceImpl_1",
                            ResManager.loadKDString("%1$s至今，行政组织“%2$s”下已存在%3$s名称为“%4$s”的行政组织，请修改。",
                                    "FastOrgNameCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                            new Object[]{checkDateStr, parentOrgName, MultiLangEnum.getName(code), nameVal}));
                    break;
                }
            }
            List<OrgBatchCheckDto> billDtoList = billGroupMap.getOrDefault(code, new ArrayList<>(48));
            billDtoList.forEach(billDto -> {
                // Unlike the committed check, every matching bill entry with a bill number adds
                // its own message, so two bills using the name give two messages.
                if (!HRStringUtils.isEmpty(billDto.getBillNo()) && HRStringUtils.equals(nameVal, billDto.getName())) {
                    result.add(new CalibratorBean("FastOrgNameCheckServiceImpl_2",
                            ResManager.loadKDString("在途单据（编号：%1$s）中“%2$s”下已存在“%3$s”名称“%4$s”的行政组织，请修改。", "FastOrgNameCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                            new Object[]{billDto.getBillNo(), parentOrgName, MultiLangEnum.getName(code), nameVal}));
                }
            });
            // A true result from validName4Config adds the separator message, once for each
            // language whose name it flags.
            if (patternUtil.validName4Config(nameVal)) {
                result.add(new CalibratorBean("FastOrgNameCheckServiceImpl_3",
                        ResManager.loadKDString("行政组织“%1$s”名称不允许有特殊的分隔符（%2$s），请修改。", "FastOrgNameCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                        new Object[]{MultiLangEnum.getName(code), nameSeparatorTipsUtil.getAllSeparator()}));
            }
        });
        return result;
    }
}
