/*
 * Validates the "disable organization" entries of a batch organization change bill and returns one
 * localized message per broken rule. `check` reads the disable entries and builds lookup maps from
 * this bill's own rows and from other bills' rows held in the cache model. It then bulk-queries
 * latest effective dates, active position counts, enabled child organizations and already-disabled
 * organizations before a single pass over the entries. Every rule is tested on its own for each
 * row, so one organization can collect several messages. `queryEnabledChildren` supplies children
 * grouped by parent, and `generatePersonNameStr` formats a list of names.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * Disable-tab implementation of the batch-bill check contract; it keeps no state between calls,
 * and all shared data comes in through the cache model.
 */
public class OrgBatchDisableCheckServiceImpl implements IOrgBatchBillCheckService {
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Localized label used in the child-organization message when the child's validity end
        // equals the helper's open-ended sentinel date.
        String toNow = ResManager.loadKDString("至今", "OrgBatchDisableCheckServiceImpl_9", "odc-homs-business");
        List<CalibratorBean> result = new ArrayList<>();
        String disableKey = EntryEntityEnum.disableEntry.getEntryKey();
        DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(disableKey);
        // No disable rows means nothing to check, so an empty list is returned before any query
        // runs.
        if (CollectionUtils.isEmpty(orgColl)) {
            return result;
        }
        // Keyed by business-object id; if two rows share a boid, the later row's start date
        // overwrites the earlier one in this map, while both org ids still land in the id set.
        Map<Long, Date> boIdBsedMap = Maps.newHashMapWithExpectedSize(orgColl.size());
        // 记录本单要停用组织的boid
        Set<Long> ownDisableBoIdSet = Sets.newHashSetWithExpectedSize(orgColl.size());
        // 记录本单要停用组织的id
        Set<Long> ownDisableOrgIdSet = Sets.newHashSetWithExpectedSize(orgColl.size());
        orgColl.stream().forEach(dyn -> {
            boIdBsedMap.put(dyn.getLong("adminorg.boid"), dyn.getDate("adminorg.bsed"));
            ownDisableBoIdSet.add(dyn.getLong("adminorg.boid"));
            ownDisableOrgIdSet.add(dyn.getLong("adminorg.id"));
        });
        // Latest version start date per boid, used below to reject an effective date that precedes
        // the organization's current version.
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(boIdBsedMap);

        //本单所有组织（分组织维度）：启用列表
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        //记录组织id及其本次变动类型
        Map<Long, Long> ownOrgIdChangeTypeMap = Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());
        //记录上级id与其下级名称
        Map<Long, List<String>> ownParentIdMap = Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());
        // Fills two maps: org id to change type, for the mutual-exclusion check, and parent id to
        // bracketed child names, so a disabled org that still parents a row enabled in this bill
        // can be reported with those names.
        ownEnableOrgList.forEach(dto -> {
            ownOrgIdChangeTypeMap.put(dto.getOrgId(), dto.getChangeTypeId());
            List<String> childOrgNames = ownParentIdMap.getOrDefault(dto.getParentOrgId(), new ArrayList<>());
            childOrgNames.add("[" + dto.getName() + "],");
            ownParentIdMap.put(dto.getParentOrgId(), childOrgNames);
        });

        //调整类型Id、名称map
        Map<Long, String> changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");

        //批量创建-申请中的单据（本单除外）：其他状态单据“分组织维度”信息
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        // Other bills' organizations being disabled, mapped to the bill number; a later row for
        // the same org overwrites the earlier bill number.
        Map<Long, String> billDisableOrgIdBillNoMap = Maps.newHashMapWithExpectedSize(16);
        // Parent org id to (bill number to child names) for other bills whose rows sit under an
        // organization this bill disables.
        Map<Long, Map<String, List<String>>> billParentOrgIdBillNoMap = Maps.newHashMapWithExpectedSize(16);
        Long currentBillId = cacheModel.getCurrentBillId();
        for (OrgBatchCheckDto dto : billOrgList) {
            // Rows of the current bill are skipped, because they are covered by the own-bill maps
            // above.
            if (!currentBillId.equals(dto.getBillId())) {
                if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                    billDisableOrgIdBillNoMap.put(dto.getOrgId(), dto.getBillNo());
                }
                if (ownDisableOrgIdSet.contains(dto.getParentOrgId())) {
                    Map<String, List<String>> parentIdToBillNoSubOrgs = billParentOrgIdBillNoMap.getOrDefault(dto.getParentOrgId(), new HashMap<>());
                    List<String> billNoToSubOrgs = parentIdToBillNoSubOrgs.getOrDefault(dto.getBillNo(), new ArrayList<>());
                    billNoToSubOrgs.add(dto.getName());
                    parentIdToBillNoSubOrgs.put(dto.getBillNo(), billNoToSubOrgs);
                    billParentOrgIdBillNoMap.put(dto.getParentOrgId(), parentIdToBillNoSubOrgs);
                }
            }
        }
        //其他单据中对本单停用组织做上级调整、信息变更、合并、拆分的记录
        List<OrgBatchCheckDto> newBillOrgList = billOrgList.stream()
                .filter(dto -> ownDisableOrgIdSet.contains(dto.getOrgId()))
                .filter(dto -> !currentBillId.equals(dto.getBillId()))
                .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(dto.getChangeTypeId()) ||
                        OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(dto.getChangeTypeId()) ||
                        OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(dto.getChangeTypeId()) ||
                        OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(dto.getChangeTypeId())
                )
                .collect(Collectors.toList());

        //查询启用中的岗位
        Map<Long, Long> positionCountByOrg = OrgBatchBillCheckHelper.getPositionCountByOrg(new ArrayList<>(ownDisableBoIdSet));

        //效力起始日期
        Date effdtDate = targetObject.getDate("effdt");
        //查出下级组织所有启用时期，及版本生效、失效时间
        Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap = queryEnabledChildren(boIdBsedMap.keySet(), effdtDate);
        // Both derived maps are keyed by the parent value from the child query, which holds boids,
        // so they are looked up by boid in the loop.
        Map<Long, Set<Long>> parentOrgIdOrgIdSetMap = OrgBatchBillCheckHelper.getParentOrgIdOrgIdSetMap(parentOrgIdOrgDynamicMap);
        Map<Long, OrgBatchBillCheckHelper.EnableSubValidate> parentOrg2SubNames = OrgBatchBillCheckHelper.getParentOrg2SubNames(parentOrgIdOrgDynamicMap);
        //数据库中已停用的组织
        Set<Long> dbOrgBoIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(ownDisableBoIdSet, cacheModel.getEffectDate());

        //获取合并拆分组织信息
        DynamicObject originalDynamicObject = Optional.ofNullable(cacheModel.getOriginalDynamicObject()).orElse(targetObject);
        //合并后组织id
        Set<Long> mergeTargetOrgIdSet = originalDynamicObject.getDynamicObjectCollection("entryentity_merge")
                .stream()
                .map(entry -> entry.getDynamicObject("merge_target_org").getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> splitTargetOrgIdSet = AdminOrgBatchChgHelper.getSplitTargetOrgIdSet(originalDynamicObject);
        // Per-row pass; no rule stops the loop, so every applicable message is added.
        for (DynamicObject dy : orgColl) {
            Long buOrgId = dy.getLong("org.id");
            // 停用组织信息
            DynamicObject adminorgDy = dy.getDynamicObject("adminorg");
            Long orgId = adminorgDy.getLong("id");
            Long boId = adminorgDy.getLong("boid");
            Object orgName = adminorgDy.get("name");
            //最新生效日期
            Date lastEffect = orgInfoLatestBsedMap.get(boId);
            // The bill's effective date must not precede the latest version start; for example, an
            // effective date one day before that start produces message 1.
            if (effdtDate.before(lastEffect)) {
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_1",
                        ResManager.loadKDString("“停用组织”页签下“%1$s”：组织调整生效日期应晚于或等于组织当前生效日期“%2$s”，请修改。", "OrgBatchDisableCheckServiceImpl_1", "odc-homs-business"),
                        new Object[]{orgName, DateUtils.formatDate(lastEffect)}
                ));
            }
            // An organization counts as already disabled if its own flag is "0" or if the database
            // query found it disabled at the cache model's effect date.
            if ("0".equals(adminorgDy.getString("enable"))
                    || dbOrgBoIdSet.contains(boId)) {
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_2",
                        ResManager.loadKDString("“停用组织”页签下“%s”：组织已停用，不允许再次停用。", "OrgBatchDisableCheckServiceImpl_2", "odc-homs-business"),
                        new Object[]{orgName}));
            }
            //批量创建-停用组织，在单据表中
            if (billDisableOrgIdBillNoMap.containsKey(orgId)) {
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_3",
                        ResManager.loadKDString("“停用组织”页签下“%1$s”：已存在单据“%2$s”的“停用组织”中，不允许再次停用。", "OrgBatchDisableCheckServiceImpl_3", "odc-homs-business"),
                        new Object[]{orgName, billDisableOrgIdBillNoMap.get(orgId)}));
            }

            //变动类型互斥：本单据分组织中已存在
            if (ownOrgIdChangeTypeMap.containsKey(orgId)
                    //合并拆分可以同时操作
                    && !cacheModel.isMergeSplitFlag()
            ) {
                Long changeTypeId = ownOrgIdChangeTypeMap.get(orgId);
                // The bill number shown is this bill's own, because the clashing change comes from
                // this bill's other entries.
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_5",
                        ResManager.loadKDString("“停用组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。", "OrgBatchDisableCheckServiceImpl_5", "odc-homs-business"),
                        new Object[]{orgName, targetObject.getString("billno"), changeTypeIdNameMap.get(changeTypeId)}));
            }


            //本单停用组织，存在在途单据
            for (OrgBatchCheckDto dto : newBillOrgList) {
                // `newBillOrgList` holds only other bills' parent, info, merge or split rows for
                // organizations this bill disables, so each match gives one message with that
                // bill's number and change type name.
                if (orgId.equals(dto.getOrgId())) {
                    result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_5",
                            ResManager.loadKDString("“停用组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。", "OrgBatchDisableCheckServiceImpl_5", "odc-homs-business"),
                            new Object[]{orgName, dto.getBillNo(), changeTypeIdNameMap.get(dto.getChangeTypeId())}));
                }
            }

            //本单中某个组织为停用组织及下级组织，但是下级组织未停用，不再本单也不可停用父级
            Set<Long> chOrgBoIdSet = parentOrgIdOrgIdSetMap.getOrDefault(boId, new HashSet<>());
            // Children that are also entries of this bill are removed from both the child boid set
            // and the name map. Because `getOrDefault` returns the stored set, the removal changes
            // the map's own set.
            chOrgBoIdSet.removeAll(cacheModel.getParentEntryIds());
            cacheModel.getParentEntryIds().forEach(key -> {
                if (parentOrg2SubNames.get(boId) != null) {
                    parentOrg2SubNames.get(boId).getBoidToNames().remove(key);
                }
            });
            // Rejects only when some remaining enabled child is not disabled in this bill; for
            // example, children {A, B} with only A disabled here gives message 8.
            if (!CollectionUtils.isEmpty(chOrgBoIdSet) && !ownDisableBoIdSet.containsAll(chOrgBoIdSet)) {
                OrgBatchBillCheckHelper.EnableSubValidate enableSubValidate = parentOrg2SubNames.get(boId);
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_8",
                        ResManager.loadKDString("“停用组织”页签下“%1$s”：“%2$s”-“%3$s”存在启用的下级行政组织“%4$s”，不允许停用,请修改。", "OrgBatchDisableCheckServiceImpl_8", "odc-homs-business"),
                        new Object[]{orgName,
                                DateUtils.formatDate(effdtDate, "yyyy-MM-dd"),
                                OrgBatchBillCheckHelper.lastDate.equals(enableSubValidate.getEndTime()) ? toNow : DateUtils.formatDate(enableSubValidate.getEndTime(),"yyyy-MM-dd"),
                                String.join(",", enableSubValidate.getBoidToNames().values())
                        }));
            }

            //本单批量创建-组织是本单上级，且该组织存在本单下级
            if (ownParentIdMap.containsKey(orgId)) {
                List<String> childNames = ownParentIdMap.get(orgId);
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_6",
                        ResManager.loadKDString("“停用组织”页签下“%1$s”：在本单中存在启用中的下级行政组织“%2$s”，不允许停用，请修改。", "OrgBatchDisableCheckServiceImpl_6", "odc-homs-business"),
                        new Object[]{orgName, String.join(",", childNames)}));
            }

            //停用组织存在在途单：下级组织在其他单据中
            if (billParentOrgIdBillNoMap.containsKey(orgId)) {
                // One message per other bill number, each listing that bill's child organizations
                // under this org.
                billParentOrgIdBillNoMap.get(orgId).forEach((key, value) -> result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_4"
                        , ResManager.loadKDString("“停用组织”页签下“%1$s”：在途单据“%2$s”存在其下级组织“%3$s”，不允许停用。", "OrgBatchDisableCheckServiceImpl_4", "odc-homs-business")
                        , new Object[]{orgName, key, String.join(",", value)})
                ));
            }
            // Active positions block a disable only when the system parameter for the row's
            // business org does not allow enabled positions; a missing count defaults to 0.
            if (!SystemParamHelper.getAllowEnabledPosition(buOrgId) &&
                    positionCountByOrg.getOrDefault(boId, 0L).intValue() > 0) {
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_10",
                        ResManager.loadKDString("“停用组织”页签下“%s”：存在启用中的岗位，不允许停用。", "OrgBatchDisableCheckServiceImpl_10", "odc-homs-business"),
                        new Object[]{orgName}));
            }

            //合并后组织、拆分后组织校验
            //存在合并业务，合并后组织不允许停用
            if (mergeTargetOrgIdSet.contains(orgId)) {
                // The surviving organization of a merge in this bill cannot be disabled in the
                // same bill.
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_12",
                        ResManager.loadKDString("“停用组织”页签下“%1$s”：为本单合并组织中的合并后组织，不允许停用，请修改。", "OrgBatchDisableCheckServiceImpl_12", "odc-homs-business"),
                        new Object[]{orgName}));
            }
            //存在拆分业务，拆分后组织不允许停用
            if (splitTargetOrgIdSet.contains(orgId)) {
                // Organizations created by a split in this bill cannot be disabled in the same
                // bill.
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_11",
                        ResManager.loadKDString("“停用组织”页签下“%1$s”：为本单拆分组织中的拆分后组织（非拆分前组织），不允许停用，请修改。", "OrgBatchDisableCheckServiceImpl_11", "odc-homs-business"),
                        new Object[]{orgName}));
            }
        }
        // May be empty; otherwise holds messages in row order, with several possible per row.
        return result;
    }

    /**
     * Finds enabled child organizations of the given boids whose version ends on or after
     * `checkDate`, grouped by parent. Children that are themselves in `boIdSet` are excluded, so
     * organizations disabled together do not block each other.
     */
    private Map<Long, List<DynamicObject>> queryEnabledChildren(Set<Long> boIdSet, Date checkDate) {
        Map<Long, List<DynamicObject>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter orgIdFilter = new QFilter("parentorg", "in", boIdSet);
        orgIdFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("iscurrentversion", "=", "0"));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        orgIdFilter.and(new QFilter("bsled", ">=", checkDate));
        orgIdFilter.and("boid", "not in", boIdSet);
        // Only the fields needed for grouping and message building are read: boid, name, parent,
        // start and end dates.
        DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection("boid,name,parentorg,bsed,bsled", new QFilter[]{orgIdFilter});
        if (CollectionUtils.isEmpty(orgColl)) {
            // Returns an empty map when nothing matches, so lookups in `check` fall back to their
            // defaults.
            return parentOrgIdOrgIdSetMap;
        }
        // The parent value is the parent's boid, matching the `in` filter on `boIdSet`.
        return orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));
    }

    /**
     * Builds a bracketed name string and shows at most the first five names, with an ellipsis mark
     * added after the fifth.
     */
    private String generatePersonNameStr(List<String> personNames) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = personNames.size();
        for (int i = 0; i < size; i++) {
            // Each name is wrapped in brackets and followed by the "、" separator.
            stringBuilder.append('[').append(personNames.get(i)).append("]、");
            // 显示前五个
            if (i == 4) {
                stringBuilder.append('[').append(personNames.get(i)).append("]......");
                break;
            }
        }
        // With more than five names the built text is returned as is; otherwise the final
        // character is dropped. For three names, this removes the trailing separator.
        return size > 5 ? stringBuilder.toString() : stringBuilder.substring(0, stringBuilder.length() - 1);
    }
}
