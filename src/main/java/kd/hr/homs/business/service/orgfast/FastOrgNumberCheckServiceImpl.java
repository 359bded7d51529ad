/*
 * Validates the admin-org number on one bill row and returns a list of CalibratorBean messages,
 * empty when every check passes. An empty number is reported unless the row is an add row and a
 * code rule exists for the org. A non-empty number is checked four ways, and every failure adds
 * its own message: against stored admin-org records still valid from a check date onward, against
 * other orgs in in-flight bills held in the cache model, against unfrozen bos_org_structure
 * entries, and for a "!" in half or full width. The cache model supplies the change type, the
 * fallback effect date and the in-flight bill org list.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 行政组织编号变更校验
 */
public class FastOrgNumberCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
        // orgId keeps this org's own in-flight entry out of the duplicate-bill check, and orgBoId
        // keeps its own stored records out of the duplicate-record checks.
        Long orgId = targetObject.getLong("adminorg.id");
        Long orgBoId = targetObject.getLong("adminorg.boid");
        //1.检查行政组织编码是否为空
        String number = targetObject.getString("number");
        if (StringUtils.isEmpty(number)) {
            DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(targetObject);
            // A code rule for haos_adminorghr, looked up with the row's org id as a string, is the
            // only thing that lets an empty number pass.
            boolean codeRuleExistFlag = CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy, String.valueOf(targetObject.getString("org.id")));
            // An empty number passes only when both hold: the row is an add row and a code rule
            // exists. For example, an info-change row with an empty number is always reported,
            // whatever the code rule.
            if (!EntryEntityEnum.addEntry.getChangeType().equals(cacheModel.getChangeType()) || !codeRuleExistFlag) {
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_1", ResManager.loadKDString("行政组织编码不能为空，请填写。", "FastOrgNumberCheckServiceImpl_1", "odc-homs-business", new Object[0]), new Object[0]));
            }
        }

        if (!StringUtils.isEmpty(number)) {
            //2.检查新增新生效日期时间段的行政组织相同编码是否存在
            Date checkDate = cacheModel.getEffectDate();
            // 新增单据行生效日为行政组织生效日
            if (HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(), cacheModel.getChangeType()) ||
                    HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), cacheModel.getChangeType()) ||
                    HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), cacheModel.getChangeType())) {
                // For add, parent-change and info-change rows, the row's own effdt replaces the
                // cache model's effect date as the start of the duplicate window.
                checkDate = targetObject.getDate("effdt");
            }
            boolean isExists = isExistsAdminNumber(checkDate, number, orgBoId);
            if (isExists) {
                String checkDateStr = DateUtils.formatDate(checkDate);
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_2", ResManager.loadKDString("%1$s至今，行政组织编码“%2$s”已存在，请修改。", "FastOrgNumberCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                        new Object[]{checkDateStr, number}));
            }

            //3.检查在途单据里是否存在相同编码
            Map<String, String> numberBillNoMap = cacheModel.getBillOrgList()
                    .stream()
                    .filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));
            // The map leaves out bill entries for this org, so its own pending row never matches
            // itself. When two entries share a number, the later bill number wins. A hit with an
            // empty bill number is not reported.
            if (numberBillNoMap.containsKey(number) && !HRStringUtils.isEmpty(numberBillNoMap.get(number))) {
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_3", ResManager.loadKDString("行政组织编码已存在在途单据（单据编号：%s）中，请修改。", "FastOrgNumberCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                        new Object[]{numberBillNoMap.get(number)}));
            }

            //4.检查行政组织编码是否与现有“基础服务云-企业建模-组织管理-行政组织/业务单元”中编码重复
            QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
            // The row's own org is excluded by boid only when isValidateOrgId returns false for
            // orgBoId. Otherwise every unfrozen org carrying this number counts.
            if (!OrgBatchBillCheckHelper.isValidateOrgId(orgBoId)) {
                bosOrgFilter.and("org.id", "<>", orgBoId);
            }
            bosOrgFilter.and(new QFilter("org.number", "=", number));
            HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
            if (bosOrgHelper.isExists(bosOrgFilter)) {
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_4", ResManager.loadKDString("行政组织编码与“基础服务云>企业建模>组织管理>行政组织/业务单元”中编码重复，请修改。", "FastOrgNumberCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                        new Object[0]));
            }
            //5.检查行政组织编码是否合法（不能包含特殊符号！）
            if (number.contains("!") || number.contains("！")) {
                // Both the ASCII "!" and the full-width "！" are rejected.
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_5", ResManager.loadKDString("行政组织编码中不允许有特殊的分隔符“!”，请修改。", "FastOrgNumberCheckServiceImpl_5", "odc-homs-business", new Object[0]),
                        new Object[0]));
            }
        }
        // Several messages can be returned together, since none of the checks stops early.
        return result;
    }


    // 当前日期至今的行政组织不允许有相同编码
    private boolean isExistsAdminNumber(Date checkDate, String number, Long orgBoId) {
        // The filter matches records with the same number whose data status is in the effective
        // set, whose initstatus is "2", and whose bsled falls on or after checkDate. It excludes
        // this org's boid under the same isValidateOrgId rule used in check.
        QFilter adminFilter = new QFilter("number", "=", number);
        if (!OrgBatchBillCheckHelper.isValidateOrgId(orgBoId)) {
            adminFilter.and(new QFilter("boid", "<>", orgBoId));
        }
        // 当前日期至今数据
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        // A record whose end date is on or after the check date overlaps the new number's validity
        // window. A record that ended before the check date does not block reuse of the number.
        adminFilter.and(new QFilter("bsled", ">=", checkDate));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        return adminHelper.isExists(new QFilter[]{adminFilter});
    }
}
