/*
 * Checks whether each organization on a batch organization-change bill can actually be changed,
 * and returns one CalibratorBean per problem found instead of stopping at the first. check first
 * collects the bill's org ids and bo ids, taking them from the enabled-org list and from the merge
 * and split rows of the original object. It then fills the instance fields with change-type names,
 * other bills' pending changes on those orgs, orgs listed more than once, currently disabled bo
 * ids and the latest org id per bo id. The private checks for the parent-change, info-change,
 * merge and split tabs read those fields, so they give correct results only after check has set
 * them in the same call. Two final passes over the merge and split rows report an org used in more
 * than one row and a row that merges or splits an org into itself.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
 * 组织批量调整可行性校验
 */
public class OrgBatchChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

    /** 合并和拆分组织-实体标识*/
    private static final String[] MERGE_SPLIT_ENTRY = new String[] {"entryentity_merge","entryentity_split"};
    /** 组织批量操作类型*/
    private static final List<Long> CHANGE_TYPE_LIST = Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
            OrgBatchChgBillConstants.CHANGE_TYPE_INFO,OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
            OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);

    /** 变更类型-内存-变更类型id和变更类型名称map*/
    private Map<Long, String> changeTypeIdNameMap;
    /** 批量业务组织-内存-其他单据中涉及本次校验组织的批量业务数据*/
    private Set<OrgBatchCheckDto> billOrgSet;
    /** 内存-同一组织重复执行两个或以上变动操作的组织id*/
    private Set<Long> ownOrgIdReSet;
    /** 批量业务组织-内存-当前停用组织*/
    private Set<Long> currentDisableOrgIdSet;
    /** 内存-bo id与最新组织id映射，用于过时组织校验*/
    private Map<Long,Long> boIdOrgIdMap;

    /**
     * Messages collect in one list in a fixed order: first the per-tab checks in the order of
     * EntryEntityEnum.getEntryKeys, then cross-row duplicates, then same-row self references. An
     * empty list means nothing was found. Every instance field is reassigned on each call, so no
     * result carries data over from an earlier call.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        /** 校验组织集合*/
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        // Both sets are sized from the enabled-org list. The merge and split loop below can add
        // more ids, and the HashSet simply grows to hold them.
        Set<Long> ownOrgIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgList.size());
        Set<Long> ownBoIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgList.size());
        // Org ids and bo ids go into separate sets. The org id set filters other bills' rows. The
        // bo id set drives the disabled-org and latest-version lookups.
        for(OrgBatchCheckDto dto : ownEnableOrgList){
            ownOrgIdSet.add(dto.getOrgId());
            ownBoIdSet.add(dto.getOrgBoId());
        }
        // 将合并、拆分页签中的组织加入校验集合
        DynamicObject originalDynamicObject = cacheModel.getOriginalDynamicObject();
        // Merge and split orgs are read from the original object, not from the enabled-org list.
        // Without this loop they would be missing from both lookups and from the other-bill
        // filter.
        for (String entryEntryEntity : MERGE_SPLIT_ENTRY) {
            // A null original object means there are no merge or split rows to read.
            // checkMergeAndSplit, inThisBillCheck and inThisBillRowCheck return early for the same
            // reason.
            if(originalDynamicObject == null){
                break;
            }
            for (DynamicObject dynamicObject : originalDynamicObject.getDynamicObjectCollection(entryEntryEntity)) {
                // Merge rows hold the source orgs under to_merge_org and one target under
                // merge_target_org. Split rows hold the result orgs under split_target_org and one
                // source under to_split_org. One loop serves both kinds of row by switching the
                // field names.
                DynamicObjectCollection toMergeOrg = dynamicObject.getDynamicObjectCollection("entryentity_merge".equals(entryEntryEntity)
                                                            ? "to_merge_org" : "split_target_org");
                DynamicObject mergeTargetOrg = dynamicObject.getDynamicObject("entryentity_merge".equals(entryEntryEntity)
                                                            ? "merge_target_org" : "to_split_org");
                for (DynamicObject mergeOrg : toMergeOrg) {
                    // Entries of the multi-select collection wrap the org in fbasedataid, so id
                    // and boid are read one level down. The single org field below is read
                    // directly.
                    ownOrgIdSet.add(mergeOrg.getDynamicObject("fbasedataid").getLong("id"));
                    ownBoIdSet.add(mergeOrg.getDynamicObject("fbasedataid").getLong("boid"));
                }
                ownOrgIdSet.add(mergeTargetOrg.getLong("id"));
                ownBoIdSet.add(mergeTargetOrg.getLong("boid"));
            }
        }


        /** 当前单据id*/
        Long currentBillId = cacheModel.getCurrentBillId();
        // This id-to-name map of change types only fills message text; a change type id missing
        // from it puts null in the message. The next statement drops rows that belong to the
        // current bill. It also keeps only rows whose org id is in ownOrgIdSet, so the later
        // cross-bill loops compare against just the other bills' changes to these orgs.
        changeTypeIdNameMap =
            OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");
        /* 批量业务组织-其他单据中的批量业务组织*/
        billOrgSet = cacheModel.getBillOrgList()
            .stream()
            // 过滤当前单据id对应组织数据
            .filter(dto -> !currentBillId.equals(dto.getBillId()))
            .filter(dto -> ownOrgIdSet.contains(dto.getOrgId()))
            .collect(Collectors.toSet());
        /** 同一组织重复执行两个或以上操作功能*/
        ownOrgIdReSet = Sets.newHashSetWithExpectedSize(10);
        // Rows are grouped by org id after dropping those for which isValidateOrgId returns true.
        // An org id with two or more rows, e.g. org 100 appearing in two rows of the list, goes
        // into ownOrgIdReSet. The parent-change and info-change checks then report it as a
        // repeated change.
        Map<Long, List<OrgBatchCheckDto>> ownOrgIdMap = ownEnableOrgList.stream()
            .filter(dto -> !OrgBatchBillCheckHelper.isValidateOrgId(dto.getOrgId()))
            .collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgId));
        // Only the group size matters. A size of 1 means the org is changed once in this bill and
        // is not flagged.
        ownOrgIdMap.forEach((k, v) -> {
            if (v.size() > 1) {
                ownOrgIdReSet.add(k);
            }
        });

        /** 当前停用组织*/
        currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(ownBoIdSet);
        /**内存-过时组织*/
        boIdOrgIdMap = OrgBatchBillCheckHelper.queryNewBoIdOrgIdMap(ownBoIdSet);
        /** 返回结果集*/
        List<CalibratorBean> result = new ArrayList<>();
        /** 获取页签标识集合*/
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Tabs other than parent change, info change, merge and split match neither branch and are
        // not checked here.
        for(String entryKey : entryKeys){
            /** 变更信息、调整上级*/
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())
                || HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())) {
                // Each row is passed to both checks. Each check returns at once unless the key is
                // its own tab, so for a given row only one of them adds messages.
                DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
                for (DynamicObject dynamicObject : orgColl) {
                    //调整上级校验
                    checkParentChg(entryKey, dynamicObject,result);
                    //变更信息
                    checkInfoChg(entryKey, dynamicObject,result);
                }
            }
            /** 合并组织、拆分组织*/
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                // The merge and split check loops over the original object's rows itself;
                // targetObject is not read for these tabs.
                checkMergeAndSplit(entryKey,result, cacheModel );
            }
        }
        // 单据内重复+批量[合并和拆分组织]
        inThisBillCheck(result, cacheModel );
        // 行内重复
        inThisBillRowCheck(result, cacheModel);
        return result;
    }

    /**
     * 合并和拆分组织-业务校验
     * @param entryKey 页签标识
     * @param result 返回结果集
     * @param cacheModel 校验缓存
     */
    private void checkMergeAndSplit(String entryKey, List<CalibratorBean> result, OrgBatchCheckCacheModel cacheModel) {
        /** 合并组织、拆分组织*/
        boolean isMerge = HRStringUtils.equals(entryKey,EntryEntityEnum.mergeEntry.getEntryKey());
        // With no original object there are no merge or split rows, so nothing is added.
        DynamicObject originalDynamicObject = cacheModel.getOriginalDynamicObject();
        if(originalDynamicObject == null) {return;}
        DynamicObjectCollection entryentityMerge = originalDynamicObject.getDynamicObjectCollection(isMerge ? "entryentity_merge" : "entryentity_split" );
        for (DynamicObject dynamicObject : entryentityMerge) {
            /** 合并前组织、拆分出组织*/
            DynamicObjectCollection toMergeOrg = dynamicObject.getDynamicObjectCollection(isMerge ? "to_merge_org" : "split_target_org" );
            //已停用的合并前组织、拆分出组织
            List<String> disabledToMergeOrg = Lists.newArrayListWithExpectedSize(16);
            // Each source org of a merge, or result org of a split, is checked in turn: disabled
            // status, outdated version, split into an org the bill disables, and conflicts in
            // other bills. Disabled names are only gathered here and are reported together after
            // the loop.
            for( DynamicObject dyn :toMergeOrg){
                long boId = dyn.getDynamicObject("fbasedataid").getLong("boid");
                String orgName = dyn.getDynamicObject("fbasedataid").getString("name");
                long orgId = dyn.getDynamicObject("fbasedataid").getLong("id");
                /** 校验停用组织*/
                if(currentDisableOrgIdSet.contains(boId)
                        || !HRStringUtils.equals("1",dyn.getDynamicObject("fbasedataid").getString("enable"))){
                    disabledToMergeOrg.add(orgName);
                }
                /** 过时组织校验*/
                Long newOrgId = boIdOrgIdMap.get(boId);
                // boIdOrgIdMap holds the latest org id for each bo id. If bo id 5 maps to 12 but
                // the row refers to id 11, the row is stale and a message is added. If bo id 5 has
                // no entry, nothing is reported.
                if(!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)){
                    result.add( new CalibratorBean(
                        isMerge?"OrgBatchChgFeasibleCheckServiceImpl_12":"OrgBatchChgFeasibleCheckServiceImpl_16"
                        , isMerge ? ResManager.loadKDString("“合并组织”页签下“%s”：当前组织已发生变化，请基于最新的信息进行调整。",
                        "OrgBatchChgFeasibleCheckServiceImpl_12","odc-homs-business")
                            : ResManager.loadKDString("“拆分组织”页签下“%s”：当前组织已发生变化，请基于最新的信息进行调整。",
                        "OrgBatchChgFeasibleCheckServiceImpl_16","odc-homs-business")
                        ,new Object[] {orgName} ));
                }
                /** 拆分至停用组织-校验*/
                if(!isMerge && cacheModel.getOwnDisableOrgIdMap().containsKey(orgId)){
                    result.add( new CalibratorBean(
                        "OrgBatchChgFeasibleCheckServiceImpl_25"
                        , ResManager.loadKDString("“拆分组织”页签下“%1$s”：组织“%2$s”已存在停用组织中，不允许拆分到停用组织。",
                        "OrgBatchChgFeasibleCheckServiceImpl_25","odc-homs-business")
                        ,new Object[] {orgName,orgName} ));
                }
                /** 其他单据中是否同时调整*/
                inBillCheck(isMerge, result, orgName, boId);

            }
            /** 停用组织-校验*/
            if(disabledToMergeOrg.size() != 0){
                result.add( new CalibratorBean(
                    isMerge?"OrgBatchChgFeasibleCheckServiceImpl_13":"OrgBatchChgFeasibleCheckServiceImpl_17"
                    , isMerge ? ResManager.loadKDString("“合并组织”页签下“%s”：组织已停用，不允许合并组织。",
                        "OrgBatchChgFeasibleCheckServiceImpl_13","odc-homs-business")
                        : ResManager.loadKDString("“拆分组织”页签下“%s”：组织已停用，不允许拆分组织。",
                        "OrgBatchChgFeasibleCheckServiceImpl_17","odc-homs-business")
                    ,new Object[] {String.join( "," ,disabledToMergeOrg)} ));
            }


            /** 合并后组织、拆分前组织*/
            DynamicObject mergeTargetOrg = dynamicObject.getDynamicObject(isMerge ? "merge_target_org" : "to_split_org" );
            // The single merge target, or split source, goes through the same disabled, outdated
            // and other-bill checks. Its disabled message is added on its own instead of being
            // joined with the others.
            long boId = mergeTargetOrg.getLong("boid");
            String orgName = mergeTargetOrg.getString("name");
            long orgId = mergeTargetOrg.getLong("id");
            /** 校验停用组织*/
            if(currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1",mergeTargetOrg.getString("enable"))){
                result.add( new CalibratorBean(
                    isMerge?"OrgBatchChgFeasibleCheckServiceImpl_13":"OrgBatchChgFeasibleCheckServiceImpl_17"
                    , isMerge ? ResManager.loadKDString("“合并组织”页签下“%s”：组织已停用，不允许合并组织。",
                        "OrgBatchChgFeasibleCheckServiceImpl_13","odc-homs-business")
                        : ResManager.loadKDString("“拆分组织”页签下“%s”：组织已停用，不允许拆分组织。",
                        "OrgBatchChgFeasibleCheckServiceImpl_17","odc-homs-business")
                    ,new Object[] {orgName} ));
            }
            /** 过时组织校验*/
            Long newOrgId = boIdOrgIdMap.get(boId);
            if(!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)){
                result.add( new CalibratorBean(
                    isMerge?"OrgBatchChgFeasibleCheckServiceImpl_12":"OrgBatchChgFeasibleCheckServiceImpl_16"
                    , isMerge ? ResManager.loadKDString("“合并组织”页签下“%s”：当前组织已发生变化，请基于最新的信息进行调整。",
                    "OrgBatchChgFeasibleCheckServiceImpl_12","odc-homs-business")
                        : ResManager.loadKDString("“拆分组织”页签下“%s”：当前组织已发生变化，请基于最新的信息进行调整。",
                    "OrgBatchChgFeasibleCheckServiceImpl_16","odc-homs-business")
                    ,new Object[] {orgName} ));
            }
            /** 合并到停用组织-校验*/
            if(isMerge && cacheModel.getOwnDisableOrgIdMap().containsKey(orgId)){
                result.add( new CalibratorBean(
                    "OrgBatchChgFeasibleCheckServiceImpl_24"
                    , ResManager.loadKDString("“合并组织”页签下“%1$s”：组织“%2$s”已存在停用组织中，不允许合并到停用组织。",
                    "OrgBatchChgFeasibleCheckServiceImpl_24","odc-homs-business")
                    ,new Object[] {orgName,orgName} ));
            }
            /** 其他单据中是否同时调整*/
            inBillCheck(isMerge, result, orgName, boId);
        }
    }

    /**
     * 合并和拆分组织在其他单据中的重复校验
     * @param isMerge 合并或者拆分
     * @param result 返回结果集
     * @param orgName 组织名称
     * @param boId 组织bo id
     */
    private void inBillCheck(boolean isMerge, List<CalibratorBean> result, String orgName, long boId) {
        // Other bills' rows are matched to the org by bo id here. The parent-change and
        // info-change checks match by org id instead. Only rows that passed the org id filter in
        // check are present in billOrgSet.
        for (OrgBatchCheckDto dto : billOrgSet) {
            long billOrgBoId = dto.getOrgBoId();
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            String changeTypeNm = changeTypeIdNameMap.get(changeTypeId);
            /** 其他单据中是否已停用该组织*/
            if (!HRStringUtils.isEmpty(billNo) && billOrgBoId == boId
                    && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                result.add( new CalibratorBean(
                    isMerge?"OrgBatchChgFeasibleCheckServiceImpl_14":"OrgBatchChgFeasibleCheckServiceImpl_18"
                    ,isMerge ? ResManager.loadKDString("“合并组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许合并组织。",
                                                "OrgBatchChgFeasibleCheckServiceImpl_14","odc-homs-business")
                        : ResManager.loadKDString("“拆分组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许拆分组织。",
                                                "OrgBatchChgFeasibleCheckServiceImpl_18","odc-homs-business")
                    ,new Object[] {orgName,billNo,changeTypeNm} ));
            }
            /** 其他单据中是否存在重复操作*/
            if (!HRStringUtils.isEmpty(billNo) && billOrgBoId == boId && CHANGE_TYPE_LIST.contains(changeTypeId)) {
                result.add( new CalibratorBean(
                    isMerge?"OrgBatchChgFeasibleCheckServiceImpl_15":"OrgBatchChgFeasibleCheckServiceImpl_19"
                    , isMerge ? ResManager.loadKDString("“合并组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                    "OrgBatchChgFeasibleCheckServiceImpl_15","odc-homs-business")
                        : ResManager.loadKDString("“拆分组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                    "OrgBatchChgFeasibleCheckServiceImpl_19","odc-homs-business")
                    ,new Object[] {orgName,billNo,changeTypeNm} ));
            }
        }
    }

    /**
     * 单据内合并和拆分单据内行内重复检验
     */
    private void inThisBillRowCheck(List<CalibratorBean> result, OrgBatchCheckCacheModel cacheModel) {
        DynamicObject originalDynamicObject = cacheModel.getOriginalDynamicObject();
        // With no original object, no row can be checked and result is left unchanged.
        if(originalDynamicObject == null) {return;}
        DynamicObjectCollection entryentityMerges = originalDynamicObject.getDynamicObjectCollection( "entryentity_merge" );
        DynamicObjectCollection entryentitySplits = originalDynamicObject.getDynamicObjectCollection( "entryentity_split" );
        for(DynamicObject entryentityMerge :entryentityMerges){
            DynamicObjectCollection beforeMerges = entryentityMerge.getDynamicObjectCollection( "to_merge_org" );
            DynamicObject afterMerge = entryentityMerge.getDynamicObject( "merge_target_org" );
            // 行内重复校验
            if(beforeMerges.size() == 1){
                // The path "fbasedataid.id" reads the id through the multi-select wrapper in a
                // single get.
                Long beforeMergeId = beforeMerges.get( 0 ).getLong( "fbasedataid.id" );
                Long afterMergeId = afterMerge.getLong( "id" );
                String afterMergeName = afterMerge.getString( "name" );
                if(beforeMergeId.equals( afterMergeId )){
                    result.add( new CalibratorBean(
                        "OrgBatchChgFeasibleCheckServiceImpl_22"
                        , ResManager.loadKDString("不允许将组织“%s”合并为组织本身，请填写更多合并前组织。",
                        "OrgBatchChgFeasibleCheckServiceImpl_22","odc-homs-business")
                        ,new Object[] {afterMergeName} ));
                }
            }
        }
        for(DynamicObject entryentitySplit :entryentitySplits){
            DynamicObjectCollection afterSplits = entryentitySplit.getDynamicObjectCollection( "split_target_org" );
            DynamicObject beforeSplit = entryentitySplit.getDynamicObject( "to_split_org" );
            // 行内重复校验
            if(afterSplits.size() == 1){
                Long afterSplitId = afterSplits.get( 0 ).getLong( "fbasedataid.id" );
                Long beforeSplitId = beforeSplit.getLong( "id" );
                String beforeSplitName = beforeSplit.getString( "name" );
                if(afterSplitId.equals( beforeSplitId )){
                    result.add( new CalibratorBean(
                        "OrgBatchChgFeasibleCheckServiceImpl_23"
                        , ResManager.loadKDString("不允许将组织“%s”拆分为组织本身，请填写更多拆分后组织。",
                        "OrgBatchChgFeasibleCheckServiceImpl_23","odc-homs-business")
                        ,new Object[] {beforeSplitName} ));
                }
            }
        }
    }

    /**
     * 合并和拆分单据内重复校验
     */
    private void inThisBillCheck(List<CalibratorBean> result, OrgBatchCheckCacheModel cacheModel) {
        DynamicObject originalDynamicObject = cacheModel.getOriginalDynamicObject();
        if(originalDynamicObject == null) {return;}
        DynamicObjectCollection entryentityMerges = originalDynamicObject.getDynamicObjectCollection( "entryentity_merge" );
        DynamicObjectCollection entryentitySplits = originalDynamicObject.getDynamicObjectCollection( "entryentity_split" );
        // Each map records org id -> origin id of the row the org was last accepted in. The origin
        // id identifies a row, so an org seen again under the same origin id is not a duplicate.
        // Merges and splits use separate maps, so an org merged in one row and split in another is
        // not reported by this pass.
        Map<Long,Long> orgMergeMap = Maps.newHashMapWithExpectedSize(entryentityMerges.size());
        Map<Long,Long> orgSplitMap = Maps.newHashMapWithExpectedSize(entryentitySplits.size());
        for(DynamicObject entryentityMerge :entryentityMerges){
            DynamicObjectCollection beforeMerges = entryentityMerge.getDynamicObjectCollection( "to_merge_org" );
            DynamicObject afterMerge = entryentityMerge.getDynamicObject( "merge_target_org" );
            Long mergeId = entryentityMerge.getLong( "merge_origin_id" );
            // 单据内合并重复校验
            for(DynamicObject beforeMerge: beforeMerges){
                Long beforeMergeId = beforeMerge.getLong( "fbasedataid.id" );
                String beforeMergeName = beforeMerge.getString( "fbasedataid.name" );
                // Example: org 7 is a source in the row with origin 1, so the map holds 7->1. If
                // org 7 then appears in a row with origin 2, 1 differs from 2 and a message is
                // added. If it reappears under origin 1, the else branch just rewrites 7->1.
                if(orgMergeMap.containsKey(beforeMergeId) && !orgMergeMap.get(beforeMergeId).equals(mergeId)){
                    result.add( new CalibratorBean(
                        "OrgBatchChgFeasibleCheckServiceImpl_20"
                        , ResManager.loadKDString("“合并组织”页签下“%1$s”：组织“%2$s”已存在合并组织中，同一个组织在一个申请单中只能做一次合并。",
                        "OrgBatchChgFeasibleCheckServiceImpl_20","odc-homs-business")
                        ,new Object[] {beforeMergeName,beforeMergeName} ));
                }else{
                    orgMergeMap.put(beforeMergeId,mergeId);
                }
            }
            // The target is checked against the same map after its own row's sources, so a target
            // equal to one of its sources shares the origin id and passes here. An org that is a
            // source in one row and the target of another row is reported.
            Long afterMergeId = afterMerge.getLong( "id" );
            String afterMergeName = afterMerge.getString( "name" );
            if(orgMergeMap.containsKey(afterMergeId) && !orgMergeMap.get(afterMergeId).equals(mergeId)){
                result.add( new CalibratorBean(
                    "OrgBatchChgFeasibleCheckServiceImpl_20"
                    , ResManager.loadKDString("“合并组织”页签下“%1$s”：组织“%2$s”已存在合并组织中，同一个组织在一个申请单中只能做一次合并。",
                    "OrgBatchChgFeasibleCheckServiceImpl_20","odc-homs-business")
                    ,new Object[] {afterMergeName,afterMergeName} ));
            }else{
                orgMergeMap.put(afterMergeId,mergeId);
            }
        }
        for(DynamicObject entryentitySplit :entryentitySplits){
            DynamicObjectCollection afterSplits = entryentitySplit.getDynamicObjectCollection( "split_target_org" );
            DynamicObject beforeSplit = entryentitySplit.getDynamicObject( "to_split_org" );
            Long splitId = entryentitySplit.getLong( "split_origin_id" );

            // Result orgs are entered first and the source org after them. An org that appears in
            // two split rows with different origin ids, whether as source or result, is reported.
            for(DynamicObject afterSplit : afterSplits){
                // 单据内拆分重复校验
                Long afterSplitId = afterSplit.getLong( "fbasedataid.id" );
                String afterSplitName = afterSplit.getString( "fbasedataid.name" );
                if(orgSplitMap.containsKey(afterSplitId) && !orgSplitMap.get(afterSplitId).equals(splitId)){
                    result.add( new CalibratorBean(
                        "OrgBatchChgFeasibleCheckServiceImpl_21"
                        , ResManager.loadKDString("“拆分组织”页签下“%1$s”：组织“%2$s”已存在拆分组织中，同一个组织在一个申请单中只能做一次拆分。",
                        "OrgBatchChgFeasibleCheckServiceImpl_21","odc-homs-business")
                        ,new Object[] {afterSplitName,afterSplitName} ));
                }else{
                    orgSplitMap.put(afterSplitId,splitId);
                }
            }
            Long beforeSplitId = beforeSplit.getLong( "id" );
            String beforeSplitName = beforeSplit.getString( "name" );
            // The split source is checked against the same map, so an org split in one row and
            // produced by another split row is reported.
            if(orgSplitMap.containsKey(beforeSplitId) && !orgSplitMap.get(beforeSplitId).equals(splitId)){
                result.add( new CalibratorBean(
                    "OrgBatchChgFeasibleCheckServiceImpl_21"
                    , ResManager.loadKDString("“拆分组织”页签下“%1$s”：组织“%2$s”已存在拆分组织中，同一个组织在一个申请单中只能做一次拆分。",
                    "OrgBatchChgFeasibleCheckServiceImpl_21","odc-homs-business")
                    ,new Object[] {beforeSplitName,beforeSplitName} ));
            }else{
                orgSplitMap.put(beforeSplitId,splitId);
            }
        }
    }


    /**
     * 调整上级-业务校验
     * @param entryKey 页签标识
     * @param dynamicObject 目标对象
     * @param result 返回结果集
     */
    private void checkParentChg(String entryKey,DynamicObject dynamicObject,List<CalibratorBean> result) {
        // Only rows from the parent-change tab pass. check calls this method for info-change rows
        // too.
        if (!HRStringUtils.equals(entryKey,EntryEntityEnum.parentEntry.getEntryKey())) {
            return;
        }
        DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
        Long orgId = adminorg.getLong("id");
        Long boId = adminorg.getLong("boid");
        String orgName = adminorg.getString("name");
        // The name of this row's own change type fills the second placeholder of the repeated-org
        // message below.
        Long ownChangeTypeId = dynamicObject.getLong("changetype.id");
        String changeTypeName = changeTypeIdNameMap.get(ownChangeTypeId);
        /** 过时组织校验*/
        Long newOrgId = boIdOrgIdMap.get(boId);
        // Same outdated rule as for merge and split: a message is added only when the bo id has a
        // latest org id and it differs from the row's id.
        if(!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)){
            result.add( new CalibratorBean(
                "OrgBatchChgFeasibleCheckServiceImpl_10"
                , ResManager.loadKDString("“调整上级”页签下“%s”：当前组织已发生变化，请基于最新的信息进行调整。",
                "OrgBatchChgFeasibleCheckServiceImpl_10","odc-homs-business")
                ,new Object[] {orgName} ));
        }
        /** 根组织校验*/
        if(boId == PlatformRootUtils.getLongRootIdOfPlatform()){
            //根组织不允许调整上级。
            result.add( new CalibratorBean(
                "OrgChgFeasibleCheckServiceImpl_6"
                , ResManager.loadKDString("根组织不允许“调整上级”。",
                "OrgChgFeasibleCheckServiceImpl_6","odc-homs-business")
                ,new Object[] {} ));
        }
        /** 校验 ① 停用组织*/
        if(currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1",adminorg.getString("enable"))){
            // Disabled means the bo id is in the currently disabled set, or the org's enable field
            // is not "1".
            result.add(new CalibratorBean(
                "OrgBatchChgFeasibleCheckServiceImpl_1",ResManager.loadKDString(
                "“调整上级”页签下“%s”：组织已停用，不允许调整上级。",
                "OrgBatchChgFeasibleCheckServiceImpl_1","odc-homs-business"),
                new Object[] {orgName,changeTypeName}));
        }
        /** 校验② 同一组织的两个或多个子类型*/
        if(ownOrgIdReSet.contains(orgId)){
            result.add(new CalibratorBean(
                "OrgBatchChgFeasibleCheckServiceImpl_3",ResManager.loadKDString(
                "“调整上级”页签下“%1$s”：已存在“%2$s”中，不允许同时对组织进行多种变动操作。",
                "OrgBatchChgFeasibleCheckServiceImpl_3","odc-homs-business"),
                new Object[] {orgName,changeTypeName}));
        }

        /** 与其他单据中同一组织的变动校验*/
        for (OrgBatchCheckDto dto : billOrgSet) {
            // Other bills' rows are matched by org id here, so a pending change on another version
            // of the same bo does not match.
            long billOrgId = dto.getOrgId();
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            String changeTypeNm = changeTypeIdNameMap.get(changeTypeId);
            /** 校验③ 其他单据中是否已停用同一组织*/
            if (!HRStringUtils.isEmpty(billNo) && billOrgId == orgId
                    && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                // Another bill that disables this org blocks the parent change. A row can also add
                // the multi-change message below when its change type is in CHANGE_TYPE_LIST.
                result.add( new CalibratorBean(
                        "OrgBatchChgFeasibleCheckServiceImpl_2"
                        , ResManager.loadKDString("“调整上级”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许调整上级。",
                                "OrgBatchChgFeasibleCheckServiceImpl_2","odc-homs-business")
                        ,new Object[] {orgName,billNo,changeTypeNm} ));
            }
            /** 校验④ 其他单据中是否对同一组织进行了其他变动操作*/
            if (!HRStringUtils.isEmpty(billNo) && billOrgId == orgId && CHANGE_TYPE_LIST.contains(changeTypeId)) {
                result.add(new CalibratorBean(
                        "OrgBatchChgFeasibleCheckServiceImpl_4",ResManager.loadKDString(
                        "“调整上级”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                        "OrgBatchChgFeasibleCheckServiceImpl_4","odc-homs-business"),
                        new Object[] {orgName,billNo,changeTypeNm}));
            }

        }
    }

    /**
     * 变更信息-业务校验
     * @param entryKey 页签标识
     * @param dynamicObject 目标对象
     * @param result 返回结果集
     */
    private void checkInfoChg(String entryKey,DynamicObject dynamicObject,List<CalibratorBean> result) {
        // Only rows from the info-change tab pass. check calls this method for parent-change rows
        // too.
        if (!HRStringUtils.equals(entryKey,EntryEntityEnum.infoEntry.getEntryKey())) {
            return;
        }
        DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
        Long boId = adminorg.getLong("boid");
        Long orgId = adminorg.getLong("id");
        String orgName = adminorg.getString("name");
        Long ownChangeTypeId = dynamicObject.getLong("changetype.id");
        String changeTypeName = changeTypeIdNameMap.get(ownChangeTypeId);

        /** 过时组织校验*/
        Long newOrgId = boIdOrgIdMap.get(boId);
        // Same outdated rule: the row's org id must equal the latest id recorded for its bo id,
        // when one is recorded.
        if(!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)){
            result.add( new CalibratorBean(
                "OrgBatchChgFeasibleCheckServiceImpl_11"
                , ResManager.loadKDString("“变更信息”页签下“%s”：当前组织已发生变化，请基于最新的信息进行调整。",
                "OrgBatchChgFeasibleCheckServiceImpl_11","odc-homs-business")
                ,new Object[] {orgName} ));
        }
        /** 校验：① 停用组织*/
        if(currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1",adminorg.getString("enable"))){
            result.add( new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_5",
                ResManager.loadKDString("“变更信息”页签下“%s”：组织已停用，不允许变更信息。",
                    "OrgBatchChgFeasibleCheckServiceImpl_5","odc-homs-business")
                ,new Object[] {orgName} ));
        }
        /** 校验：② 同一组织的两个或多个子类型*/
        if(ownOrgIdReSet.contains(orgId)){
            result.add(new CalibratorBean(
                "OrgBatchChgFeasibleCheckServiceImpl_7",
                ResManager.loadKDString("“变更信息”页签下“%1$s”：已存在“%2$s”中，不允许同时对组织进行多种变动操作。",
                "OrgBatchChgFeasibleCheckServiceImpl_7","odc-homs-business"),
                new Object[] {orgName,changeTypeName}));
        }
        /** 校验：③ 根组织必须是集团类型的行政组织类型*/
        if(!Objects.isNull( boId ) && boId == PlatformRootUtils.getLongRootIdOfPlatform()){
            // 根组织的行政组织类型只能为“%s”。
            Long orgTypeId = dynamicObject.getLong("adminorgtype.adminorgtypestd.id");
            // The type is read from the row's adminorgtype.adminorgtypestd.id. The null check on
            // boId before the root comparison keeps a row without a bo id from being unboxed. If
            // the root org's type is not in LEVEL4_COMPANY_GROPU, the message names the allowed
            // type using groupCompanyStr.
            if(!OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU.contains( orgTypeId )){
                result.add(new CalibratorBean(
                    "OrgChgFeasibleCheckServiceImpl_9",
                    ResManager.loadKDString("根组织的行政组织类型只能为“%s”。",
                        "OrgChgFeasibleCheckServiceImpl_9","odc-homs-business"),
                    new Object[] {OrgBatchBillCheckHelper.groupCompanyStr()}));
            }
        }
        /** 与其他单据中同一组织的变动校验*/
        for (OrgBatchCheckDto dto : billOrgSet) {
            // Same org id match against other bills as in the parent-change check, with this tab's
            // own message keys.
            long billOrgId = dto.getOrgId();
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            String changeTypeNm = changeTypeIdNameMap.get(changeTypeId);
            /** 校验④ 其他单据中是否已停用同一组织*/
           if (!HRStringUtils.isEmpty(billNo) && billOrgId == orgId
                   && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                // Another bill that disables this org blocks the info change. The change type name
                // in the message comes from changeTypeIdNameMap.
                result.add( new CalibratorBean(
                    "OrgBatchChgFeasibleCheckServiceImpl_6"
                    , ResManager.loadKDString("“变更信息”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许变更信息。",
                                "OrgBatchChgFeasibleCheckServiceImpl_6","odc-homs-business")
                        ,new Object[] {orgName,billNo,changeTypeNm} ));
            }
           /** 校验⑤ 其他单据中是否对同一组织进行了其他变动操作*/
           if (!HRStringUtils.isEmpty(billNo) && billOrgId == orgId && CHANGE_TYPE_LIST.contains(changeTypeId)) {
               // Any parent, info, merge or split change pending in another bill on the same org
               // id also blocks this row.
               result.add(new CalibratorBean(
                   "OrgBatchChgFeasibleCheckServiceImpl_8",
                   ResManager.loadKDString("“变更信息”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                   "OrgBatchChgFeasibleCheckServiceImpl_8","odc-homs-business"),
                   new Object[] {orgName,billNo,changeTypeNm}));
           }
       }
    }

    /**
     * 重建内存目标对象表格数据
     * @param targetObject 目标对象
     * @param targetObjOldInfo 原始(修改前)信息
     * @param targetObjNewInfo 新(修改后)信息
     */
    private void wrapTargetObject(DynamicObject targetObject,DynamicObject targetObjOldInfo,DynamicObject targetObjNewInfo){
        // The new info is preferred, and the old info is used only when the new info is null. Each
        // field listed in BILL_ENTRY_NOTEXIST_FIELD is then copied from the chosen object onto
        // targetObject, overwriting whatever it held.
        DynamicObject targetInfoCopyFromDy = Optional.ofNullable(targetObjNewInfo).orElse(targetObjOldInfo);
        //设置本表单属性
        for (String fieldKey : OrgBatchCheckConstants.BILL_ENTRY_NOTEXIST_FIELD) {
            targetObject.set(fieldKey,targetInfoCopyFromDy.get(fieldKey));
        }

    }

}
