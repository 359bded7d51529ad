/*
 * Checks the code of one administrative-org entry in a batch change bill and returns a list of
 * CalibratorBean messages, where an empty list means the code passed. check first rejects an empty
 * code unless the entry is an add with a coding rule. For a non-empty code it then looks for
 * clashes in effective history versions (through isExistsAdminNumber), in other entries of the
 * same bill, in other in-transit bills and in the org structure table. Last, it rejects the "!"
 * separator. The cacheModel argument supplies the current bill's entries, entries of other bills,
 * the change type and the effective date.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织批量变动
 * <p>
 * 唯一组织编码校验
 */
public class OrgUniqueNumberCheckServiceImpl implements IOrgBatchBillCheckService {
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        long entryId =targetObject.getLong("id");
        String number  = targetObject.getString("number");
        long changeType = targetObject.getLong("changetype.id");
        DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(targetObject);
        // Tells whether a coding rule exists for haos_adminorghr for this entry's org, which
        // decides whether an empty code is acceptable on an add.
        boolean codeRuleExistFlag = CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy, String.valueOf(targetObject.getString("org.id")));
        // 校验编码是否为空
        if ( StringUtils.isEmpty(number) && (changeType != OrgBatchChgBillConstants.CHANGE_TYPE_ADD || !codeRuleExistFlag)) {
            // Reached when the code is empty and the entry is either not an add or has no coding
            // rule, so an add entry with a rule may keep an empty code.
            result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_4", ResManager.loadKDString("行政组织编码不能为空，请填写。", "OrgUniqueNumberCheckServiceImpl_4", "odc-homs-business", new Object[0]), new Object[0]));
        }
        if (!StringUtils.isEmpty(number)) {
            // For a new org this is 0, which the structure check below relies on when deciding
            // whether to exclude the org itself.
            Long boid = targetObject.getLong("adminorg.boid");
            //  判断当前编码是否已被版本化数据占用
            OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam isExists = isExistsAdminNumber(targetObject,cacheModel,number,boid);
            //  当前单据中其他组织已使用的编码
            Set<String> currentNumberSet = cacheModel.getCurrentOrgColl().stream().filter(dy -> dy.getLong("id") != entryId).
                    filter(dy -> dy.getLong("adminorg.id") != targetObject.getLong("adminorg.id"))
                    .map(dy -> dy.getString("number")).collect(Collectors.toSet());
            // Both branches use the same text but separate resource keys, so they can be
            // translated or reworded separately by change type.
            if (isExists.isExists()) {
                String timeSpan = OrgBatchBillCheckHelper.getTimeSpan(isExists.getStartTime(), isExists.getEndTime());
                String message;
                if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                    message = String.format(ResManager.loadKDString("在“%s”期间，行政组织编码已存在，请修改。", "OrgUniqueNumberCheckServiceImpl_5", "odc-homs-business", new Object[0]), timeSpan);
                } else {
                    message = String.format(ResManager.loadKDString("在“%s”期间，行政组织编码已存在，请修改。", "OrgUniqueNumberCheckServiceImpl_7", "odc-homs-business", new Object[0]), timeSpan);
                }
                result.add(new CalibratorBean(message));
            }
            //  判断当前编码是否已被当前单据占用
            if (currentNumberSet.contains(number)) {
                // The set leaves out this entry and any entry of the same adminorg, so an org
                // listed in several entries does not clash with itself.
                result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_1", ResManager.loadKDString("行政组织编码已存在，请修改。", "OrgUniqueNumberCheckServiceImpl_1", "odc-homs-business", new Object[0]), new Object[0]));
            }
            Long orgId = targetObject.getLong("adminorg.id");
            // Three maps keyed by code over other bills' entries, each excluding this entry and
            // this org; the merge functions keep the first entry per code, so all three maps
            // describe the same first-seen entry.
            Map<String, String> billNumberMap = cacheModel.getBillOrgList().stream().filter(dto -> dto.getEntryId() != entryId).filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getBillNo, (v1, v2) -> v1));
            Map<String, Long> billChangeType = cacheModel.getBillOrgList().stream().filter(dto -> dto.getEntryId() != entryId).filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getChangeTypeId,(v1,v2) -> v1));
            Map<String, OrgBatchCheckDto> billNumMap = cacheModel.getBillOrgList().stream().filter(dto -> dto.getEntryId() != entryId).filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, dto -> dto,(v1,v2) -> v1));
            //判断行政组织添加的编号是否与其他在途单据编号重复
            if (!StringUtils.isEmpty(number) && billNumberMap.containsKey(number) && !HRStringUtils.isEmpty(billNumberMap.get(number))){
                Long type = billChangeType.get(number);
                // If the clashing entry belongs to the same business object and this entry is not
                // an add, the message reports a concurrent change together with the other bill's
                // number and entry type. If it belongs to a different object, the message reports
                // that the code is taken. An add whose boid matches reports nothing here.
                if (billNumMap.get(number) != null && !Objects.equals(changeType,OrgBatchChgBillConstants.CHANGE_TYPE_ADD) && Objects.equals(billNumMap.get(number).getOrgBoId(), boid)) {
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_6", ResManager.loadKDString("“%1$s”已存在在途单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。", "OrgUniqueNumberCheckServiceImpl_6", "odc-homs-business", new Object[0]),
                            new Object[]{targetObject.getString("name"), billNumberMap.get(number), BillEntryHelperEnum.getEntryDescriptionByChangeType(type)}));
                }else if(billNumMap.get(number) != null && !Objects.equals(billNumMap.get(number).getOrgBoId(), boid)){
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_2", ResManager.loadKDString("行政组织编码“%1$s”已存在在途单据（单据编号：%2$s）中，请修改。", "OrgUniqueNumberCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                            new Object[]{number, billNumberMap.get(number)}));
                }
            }
            // 判断行政组织添加的编号是否与组织架构中的编码重复
            QFilter bosOrgFilter = new QFilter("isfreeze", "=","0");
            // Matches unfrozen org structure rows that carry the same org number.
            bosOrgFilter.and("org.number", "=", number);
            //没有BOID一定是新增，不需要过滤自己
            if(boid.longValue()!=0l){
                // Treats the structure row's org.id as the boid, so an existing org does not match
                // its own row.
                bosOrgFilter.and("org.id", "<>", boid);
            }
            HRBaseServiceHelper bosOrgHelper =  new HRBaseServiceHelper("bos_org_structure");
            if(bosOrgHelper.isExists(bosOrgFilter)){
                result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_3",ResManager.loadKDString("行政组织编码与“基础服务云>企业建模>组织管理>行政组织/业务单元”中编码重复，请修改。", "OrgUniqueNumberCheckServiceImpl_3", "odc-homs-business", new Object[0]), new Object[0]));
            }
        }
        // Runs even when the code is empty; the null check keeps a missing code from failing, and
        // both the ASCII and the full-width exclamation marks are refused.
        if(number != null && (number.contains("!") || number.contains("！"))){
            result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_8", ResManager.loadKDString("行政组织编码中不允许有特殊的分隔符“!”，请修改。", "OrgUniqueNumberCheckServiceImpl_8", "odc-homs-business", new Object[0]), new Object[0]));
        }
        // Several messages can pile up for one entry, for example a history clash plus an in-bill
        // duplicate.
        return result;
    }

    /**
     * 判断当前编码是否在历史版本期间内已被其他组织占用
     */
    private OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam isExistsAdminNumber(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel,String number, Long boid) {
        // The date checked against version intervals is the establishment date for the add entry
        // type and the bill's effective date otherwise.
        Date checkDate;
        if (HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(), cacheModel.getChangeType())) {
            checkDate = targetObject.getDate("establishmentdate");//新增变动记录日期，按组织成立日期判断
        } else {
            checkDate = cacheModel.getEffectDate();//编辑变动记录日期，按组织生效日期判断
        }
        // Selects enabled, effective, formal history versions (initstatus 2) of other business
        // objects that carry the same code.
        QFilter adminFilter = new QFilter("number", "=",number);
        adminFilter.and(new QFilter("boid", "<>", boid));
        adminFilter.and(new QFilter("enable", "=", "1"));
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));//标识正式历史版本数据
        //判断版本信息
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("number,bsed,bsled", new QFilter[]{adminFilter});
        for (DynamicObject dy : orgColl) {
            // The helper decides whether checkDate falls within the version's bsed/bsled interval.
            boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            if (isExists) {
                // Returns on the first overlapping version. The reported span runs from checkDate
                // (not the version's bsed) to that version's bsled, which is what the caller
                // formats into the message.
                return new OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam(checkDate, dy.getDate("bsled"), true);
            }
        }
        // No overlap, or no matching versions at all, yields a false result with null dates.
        return new OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam(null, null, false);
    }


}
