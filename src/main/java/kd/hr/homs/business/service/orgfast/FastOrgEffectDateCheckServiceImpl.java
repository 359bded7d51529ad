/*
 * Validates a change row's effective date (effdt) against related dates and returns one
 * CalibratorBean per violation. The structure-project check runs for every change type; add
 * entries stop right after it. Other types then compare effdt with the parent's establishment date
 * (parent change only), the latest effective date of the organization's current data, and, unless
 * the row arrived through OpenAPI, the earliest effective dates of its cooperating organizations
 * via getCoopOrgInfo. Every comparison is strict, so an effdt equal to the other date passes.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

public class FastOrgEffectDateCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(3);
        // 调整单类型
        String changeType = cacheModel.getChangeType();
        // Stays null for change types other than info and parent, so for those the cooperation
        // check always runs and the helper receives a null flag.
        String openApiFlag = null;
        // 生效日期
        Date effdt = targetObject.getDate("effdt");
        // Placed before the add-entry return so new organizations are also checked against their
        // structure projects.
        checkEstablishmentStructdate(effdt,targetObject,result);
        if(HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())) {
            return result;
        }else if(HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType()) || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())){
            openApiFlag = targetObject.getString("openapiflag");
        }
        // 上级行政组织 成立日期
        Date effectDateOfParent = targetObject.getDate("parentorg.establishmentdate");
        // Only parent changes whose parent has an establishment date are checked; effdt on the
        // same day as that date passes.
        if(HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType()) && !Objects.isNull(effectDateOfParent) && effdt.before(effectDateOfParent)){
            result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_1",
                    ResManager.loadKDString("组织调整生效日期应晚于或等于上级行政组织的成立日期“%s”，请修改。",
                            "FastOrgEffectDateCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                    new Object[] {DateUtils.formatDate(effectDateOfParent)}));
        }
        // 组织生效日期
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(16);
        Long orgBoId= targetObject.getLong("adminorg.boid");
        orgIdBsedMap.put(orgBoId, targetObject.getDate("adminorg.bsed"));
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap,openApiFlag);
        Date lastEffect = orgInfoLatestBsedMap.get(orgBoId);
        if(!Objects.isNull(lastEffect) && effdt.before(lastEffect)){
            result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_2",
                    ResManager.loadKDString("组织调整的生效日期应晚于或等于所调整内容当前的生效日期“%s”，请修改。",
                            "FastOrgEffectDateCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                    new Object[] {DateUtils.formatDate(lastEffect)}));
        }
        //外部OpenAPI传过来不校验协作组织
        if(!"1".equals(openApiFlag)){
            DynamicObjectCollection cooprelentryentity = targetObject.getDynamicObjectCollection("cooprelentryentity");
            // Ids of every cooperating organization in the row, duplicates included, used to load
            // their records.
            List<Long> coopOrgIds = cooprelentryentity.stream().map(coop -> coop.getLong("cooporgteam.id")).collect(Collectors.toList());
            DynamicObject[] coopInfoByIds = AdminOrgFastChgHelper.getCoopInfoByIds(coopOrgIds);
            //协作组织
            List<OrgBatchCheckDto> coopOrgInfo = getCoopOrgInfo(cooprelentryentity, coopInfoByIds,effdt);
            for (OrgBatchCheckDto dto : coopOrgInfo) {
                result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_3",
                        ResManager.loadKDString("组织调整的生效日期应晚于或等于协作类型为“%1$s”的协作组织“%2$s”的最早生效日期“%3$s”，请修改。",
                                "FastOrgEffectDateCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                        new Object[] {dto.getOrgCoopTypeName(),dto.getOrgName(),DateUtils.formatDate(dto.getOrgBsed())}));
            }
        }
        return result;
    }

    /**
     * Returns one dto for each cooperating organization whose first effective date is later than
     * effdt. The first pass links each loaded organization to its cooperation entry to obtain the
     * cooperation type name; the second pass compares dates.
     */
    public static List<OrgBatchCheckDto> getCoopOrgInfo(DynamicObjectCollection cooprelentryentity, DynamicObject[] dynamicObjects,Date effdt) {
        // 此处组织可能存在重复
        Map<Long, DynamicObject> idToCooprels = Maps.newHashMapWithExpectedSize(cooprelentryentity.size());
        for (DynamicObject dy : dynamicObjects) {
            for (DynamicObject dyc : cooprelentryentity) {
                if(dyc.getLong("cooporgteam.id")==dy.getLong("id")){
                    idToCooprels.put(dy.getLong("id"),dyc);
                }
            }
        }
        List<OrgBatchCheckDto> result =  Lists.newArrayListWithCapacity(10);
        for (DynamicObject dy : dynamicObjects) {
            Date coopBsed = dy.getDate("firstbsed");
            String coopOrgName = dy.getString("name");
            // 生效日期早于协作组织生效日期
            if (  coopBsed != null && effdt.before(coopBsed) ) {
                OrgBatchCheckDto dto = new OrgBatchCheckDto();
                dto.setOrgBsed(coopBsed);
                dto.setOrgName(coopOrgName);
                dto.setOrgCoopTypeName(idToCooprels.get(dy.getLong("id")).getString("coopreltyp.name"));
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Adds a message for each structure-project entry that has a parent organization and whose
     * project effective date is later than effdt; entries without a parent organization are
     * ignored.
     */
    private void checkEstablishmentStructdate(Date effdt,DynamicObject chgOrgDy,List<CalibratorBean> result) {
        // Rows whose entity lacks this entry property, or whose entry is empty, add nothing.
        if(chgOrgDy.containsProperty("struct_project_entry")){
            DynamicObjectCollection structEntryCollection = chgOrgDy.getDynamicObjectCollection("struct_project_entry");
            if(CollectionUtils.isEmpty(structEntryCollection)){
                return;
            }
            for(DynamicObject structEnteryDy: structEntryCollection){
                if(structEnteryDy.getDynamicObject("struct_parent_org") != null){
                    DynamicObject structDy = structEnteryDy.getDynamicObject("struct_project");
                    Date structEffdt = structDy.getDate("effdt");
                    // A project effective on the same day as effdt passes; only a later project
                    // date is reported.
                    if(structEffdt.after(effdt)){
                         result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_4",
                                 ResManager.loadKDString("生效日期不能早于[%1$s]的生效日期[%2$s]，请修改",
                                         "FastOrgEffectDateCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                                 new Object[] {structDy.getString("name"),DateUtils.formatDate(structEffdt)}));
                    }
                }
            }
        }
    }

}
