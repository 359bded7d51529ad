/*
 * Validates one entry of a batch organization change bill and returns its failures as
 * CalibratorBean messages; only parent-adjustment and info-change entries are checked, and other
 * types get an empty list. check loads change-type names and the set of disabled orgs into fields.
 * It then checks that the entry points at the newest version of its org and that no other entry of
 * this bill targets the same org. Last, it calls both checkParentChg and checkInfoChg, and each
 * runs only for its own change type, reading those fields and the cache model. The fields are
 * refilled on every call, so the private checks only work after check has set them.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 涉及现有组织 可行性校验
 *
 */
public class OrgChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Cache model of the current call, kept so the private checks can read the other bills' org
     * list and the current bill id.
     */
    private OrgBatchCheckCacheModel cacheModel;

    /**
     * Change type id to display name, used only to fill messages; an id missing from the map
     * yields a null message argument.
     */
    private Map<Long, String> changeTypeIdNameMap;

    /**
     * Boids of orgs that are currently disabled, queried for the single boid of the entry being
     * checked.
     */
    private Set<Long> currentDisableOrgIdSet;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        this.cacheModel = cacheModel;
        // Queried on every call, before the change type filter, so entries of unchecked types
        // still cost this query.
        changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");
        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        // 1. 调整上级
        // 2.变更信息
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType)
                || HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
            // The messages built in check use the entry's own name field, while the private checks
            // use the name on adminorg.
            String orgName = targetObject.getString("name");
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            Long boId = adminorg.getLong("boid");
            Long orgId = adminorg.getLong("id");
            Long entryId = targetObject.getLong("id");
            // 1.查询当前已停用的组织
            currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(Sets.newHashSet(boId));
            // 当前组织是否不是最新版本
            Map<Long, Long> boIdOrgIdMap = OrgBatchBillCheckHelper.queryNewBoIdOrgIdMap(Sets.newHashSet(boId));
            // Null when the helper finds no newest version for the boid, and then the
            // stale-version rule below does not fire.
            Long newOrgId = boIdOrgIdMap.get(boId);
            // orgId is the version the entry references; if the newest version id differs (entry
            // holds 100, newest is 101), the entry was built on outdated data and message _1 is
            // added.
            if (!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)) {
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_1", ResManager
                        .loadKDString("当前组织已发生变化，请基于最新的信息进行调整。",
                                "OrgChgFeasibleCheckServiceImpl_1", "odc-homs-business")));
            }
            // 2.组织是否已经存在本单据的分录数据中 不允许对同一个组织进行多种(调整上级、变更信息)变动操作。
            DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();
            // Maps org version id to change type id for every other entry of this bill; the entry
            // itself is left out by its row id so it never matches itself. When two other entries
            // share an org, the later one overwrites the earlier, and only its type name reaches
            // the message.
            Map<Long, Long> idChangetypeMap = Maps.newHashMapWithExpectedSize(currentOrgColl.size());
            for (DynamicObject dy : currentOrgColl) {
                if (!entryId.equals(dy.getLong("id"))) {
                    idChangetypeMap.put(dy.getLong("adminorg.id"), dy.getLong("changetype.id"));
                }
            }
            // The conflict is reported unless this entry's mergesplitstatus equals "0".
            if (idChangetypeMap.containsKey(orgId) && !HRStringUtils.equals(targetObject.getString("mergesplitstatus"), "0")) {
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_4", ResManager
                        .loadKDString("“%1$s”已存在“%2$s”中，不允许同时对组织进行多种变动操作。",
                                "OrgChgFeasibleCheckServiceImpl_4", "odc-homs-business"),
                        orgName,
                        changeTypeIdNameMap.get(idChangetypeMap.get(orgId))));
            }
            // 3.调整上级的可行性校验
            checkParentChg(changeType, boId, orgId, targetObject, result);

            // 4.变更信息的可行性校验
            checkInfoChg(changeType, boId, orgId, targetObject, result);
        }
        // Messages from all steps accumulate, so one entry can yield several.
        return result;
    }

    /**
     * 校验调整上级可行性校验
     *
     * @param changeType 变动类型
     */
    private void checkParentChg(String changeType, Long boId, Long currentOrgId, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // check calls both private checks, and this type test makes only the parent-adjustment one
        // do any work.
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType)) {
            DynamicObject adminOrg = dynamicObject.getDynamicObject("adminorg");
            String orgName = adminOrg.getString("name");
            // 待调整组织没有停用
            if ((currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminOrg.getString("enable")))) {
                // Disabled means the boid is in the disabled set or adminorg's enable field is not
                // "1"; either condition alone adds message _2.
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_2", ResManager
                        .loadKDString("%s已停用，不允许调整上级。",
                                "OrgChgFeasibleCheckServiceImpl_2", "odc-homs-business"), orgName));
            }
            // 4.待调整组织不能是根组织
            if (!Objects.isNull(boId) && boId == PlatformRootUtils.getLongRootIdOfPlatform()) {
                // The root is recognised by comparing the entry's boid with the platform root id.
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_6", ResManager
                        .loadKDString("根组织不允许“调整上级”。",
                                "OrgChgFeasibleCheckServiceImpl_6", "odc-homs-business")));
            }
            // 5.同一组织不能同时存在于其他单据的变动中
            for (OrgBatchCheckDto dto : cacheModel.getBillOrgList()) {
                // 跳过自己
                if (cacheModel.getCurrentBillId().equals(dto.getBillId())) {
                    // Entries of the current bill are skipped because check has already compared
                    // them against this entry.
                    continue;
                }
                // Matching below uses the org version id rather than the boid, so another bill
                // holding a different version of the same org does not match.
                long billOrgId = dto.getOrgId();
                String billNo = dto.getBillNo();
                long changeTypeId = dto.getChangeTypeId();
                // 已存在于其他单据的停用中
                if (billOrgId == currentOrgId && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_3", ResManager
                            .loadKDString("“%1$s”已存在单据“%2$s” 的“%3$s”中，不允许调整上级。",
                                    "OrgChgFeasibleCheckServiceImpl_3", "odc-homs-business"),
                            orgName, billNo, changeTypeIdNameMap.get(changeTypeId)));
                }
                // 不允许对相同对象 存在 调整上级 与 变更信息
                List<Long> changeTypeList = Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                        OrgBatchChgBillConstants.CHANGE_TYPE_INFO, OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
                        OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
                // Each other-bill entry on the same org adds its own message: _3 for a disable
                // type and _5 for a type in this list, so several bills give several messages.
                if (billOrgId == currentOrgId && changeTypeList.contains(changeTypeId)) {
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_5", ResManager
                            .loadKDString("“%1$s”已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                                    "OrgChgFeasibleCheckServiceImpl_5", "odc-homs-business"),
                            orgName, billNo, changeTypeIdNameMap.get(changeTypeId)));
                }
            }
        }
    }

    /**
     * 变更信息校验
     */
    private void checkInfoChg(String changeType, Long boId, Long currentOrgId, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // Mirrors checkParentChg for info-change entries, with info-change wording, and adds a
        // type rule for the root org.
        if (HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
            DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
            String orgName = adminorg.getString("name");
            if ((currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminorg.getString("enable")))) {
                // Same disabled rule as for parent adjustment: in the disabled set or enable not
                // "1" adds message _8.
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_8", ResManager
                        .loadKDString("%s已停用，不允许变更信息。",
                                "OrgChgFeasibleCheckServiceImpl_8", "odc-homs-business"), orgName));
            }
            // 查询组织详情，结果未被使用
            OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(Sets.newHashSet(adminorg.getLong("boid")));
            // Same loop over other bills as for parent adjustment, adding _10 for a disable entry
            // and _5 for a conflicting change type.
            for (OrgBatchCheckDto dto : cacheModel.getBillOrgList()) {
                // 跳过自己
                if (cacheModel.getCurrentBillId().equals(dto.getBillId())) {
                    continue;
                }
                long billOrgId = dto.getOrgId();
                String billNo = dto.getBillNo();
                long changeTypeId = dto.getChangeTypeId();
                // 已存在于其他单据的停用中
                if (billOrgId == currentOrgId && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_10", ResManager
                            .loadKDString("“%1$s”已存在单据“%2$s” 的“%3$s”中，不允许变更信息。",
                                    "OrgChgFeasibleCheckServiceImpl_10", "odc-homs-business"),
                            orgName, billNo, changeTypeIdNameMap.get(changeTypeId)));
                }
                // 不允许对相同对象 存在 调整上级 与 变更信息
                List<Long> changeTypeList = Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                        OrgBatchChgBillConstants.CHANGE_TYPE_INFO, OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
                        OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
                if (billOrgId == currentOrgId && changeTypeList.contains(changeTypeId)) {
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_5", ResManager
                            .loadKDString("“%1$s”已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                                    "OrgChgFeasibleCheckServiceImpl_5", "odc-homs-business"),
                            orgName, billNo, changeTypeIdNameMap.get(changeTypeId)));
                }
            }
            // 根组织的行政组织类型校验
            if (!Objects.isNull(boId) && boId == (PlatformRootUtils.getLongRootIdOfPlatform())) {
                // Reads the standard admin org type id reached through the entry's adminorgtype
                // field.
                Long orgTypeId = dynamicObject.getLong("adminorgtype.adminorgtypestd.id");
                // The root org's type must be one of LEVEL4_COMPANY_GROPU; the message lists the
                // allowed type names from groupCompanyStr.
                if (!OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU.contains(orgTypeId)) {
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_9", ResManager
                            .loadKDString("根组织的行政组织类型只能为“%s”。",
                                    "OrgChgFeasibleCheckServiceImpl_9", "odc-homs-business"),
                            OrgBatchBillCheckHelper.groupCompanyStr()
                    ));
                }
            }
        }
    }

    private void checkOrgMerge(){

    }

    private void checkOrgSplit(){

    }

}
