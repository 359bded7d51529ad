/*
 * Validates the rows of a batch organisation change bill by checking each row's chosen parent
 * organisation for disabled or to-be-disabled status, adding one CalibratorBean message per
 * violation. check builds lookup maps from the cache model: orgs disabled or set to-be-disabled in
 * this bill, and those in other in-flight bills. It also queries which parents are disabled as of
 * the effect date, then walks the rows of every entry except info, disable, merge and split.
 * checkParentOrgOfParentChg reads the operate type from the cache model stored by check, so it
 * only runs inside check.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 上级行政组织是否停用、待停用校验
 */
public class ParentOrgBatchCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * Assigned at the start of check, before any row is handled, because checkParentOrgOfParentChg
     * reads the operate type from it.
     */
    private OrgBatchCheckCacheModel cacheModel;
    /**
     * Parent boids found disabled as of the bill's effect date; it is replaced only when the bill
     * has enabled orgs whose parent boids were collected.
     */
    private Set<Long> dbParentBoIdSet = Sets.newHashSetWithExpectedSize(10);

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Maps each entry key to its display name, which fills the first placeholder of every
        // message.
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        this.cacheModel = cacheModel;
        Map<Long, String> disableOrgIdMap = cacheModel.getOwnDisableOrgIdMap();

        Map<Long, String> ownTobeDisableOrgIMap = cacheModel.getOwnTobeDisableOrgIMap();

        // Orgs with the disable change type in other bills, keyed by org id with the bill number
        // as value. On duplicate org ids the first bill wins, so org 5 listed in bills A then B
        // maps to A.
        Map<Long,String> billDisableOrgIdMap = cacheModel.getBillOrgList().stream().filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())).collect(Collectors
                .toMap(dto -> dto.getOrgId(), dto -> dto.getBillNo(), (k1, k2) -> k1));
        // Uses the same first-wins rule, but keeps a Pair of bill number (key) and org name
        // (value). Messages 5 and 7 show the name as the parent and the bill number as the bill.
        Map<Long,Pair<String,String>> billTobeDisableOrgIdMap = cacheModel.getBillOrgList().stream().filter(dto -> dto.isTobeDisableFlag()).collect(Collectors
                .toMap(dto -> dto.getOrgId(), dto ->new Pair<>(dto.getBillNo(),dto.getName()), (k1, k2) -> k1));

        Set<Long> ownOrgBoIdSet = Sets.newHashSetWithExpectedSize(10);
        Set<Long> ownParentBoIdSet = Sets.newHashSetWithExpectedSize(10);
        // Collects boids and parent boids of the bill's enabled orgs; only the parent boids feed
        // the effect-date query.
        cacheModel.getOwnEnableOrgList().stream().forEach(dto->{
            ownOrgBoIdSet.add(dto.getOrgBoId());
            ownParentBoIdSet.add(dto.getParentOrgBoId());
        });
       if (!CollectionUtils.isEmpty(ownParentBoIdSet)) {
           dbParentBoIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(ownParentBoIdSet,cacheModel.getEffectDate());
       }
        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Info, disable, merge and split entries are skipped; the rows of every other entry key
        // are checked.
        for (String entryKey : entryKeys) {
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey()) ) {
                continue;
            }
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                // 处理上级行政组织是否停用
                Long buOrgId = dynamicObject.getDynamicObject("org")!=null ? dynamicObject.getLong("org.id"):100000L;
                // Runs before the status checks, so an unchanged-parent message comes first for
                // the same row.
                checkParentOrgOfParentChg(entryKey, dynamicObject, result);
                DynamicObject parentOrg = dynamicObject.getDynamicObject("parentorg");
                // The parent org is read without a null check, so every checked row must carry
                // one.
                Long parentBoId = parentOrg.getLong("boid");
                Long parentOrgId = parentOrg.getLong("id");
                String orgName = dynamicObject.getString("name");
               //如果说上级组织已停用
                CalibratorBean bean = new CalibratorBean("ParentOrgBatchCheckServiceImpl_1", ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织已停用，请修改。", "ParentOrgBatchCheckServiceImpl_1", "odc-homs-business",new Object[0]),new Object[]{entryName,orgName});
                // Only the string "1" counts as enabled, so a null or any other value is reported
                // as disabled; so is a parent whose boid is found disabled as of the bill's effect
                // date. Either one adds the message once.
                if(!HRStringUtils.equals("1",parentOrg.getString("enable")) || dbParentBoIdSet.contains(parentBoId)){
                   result.add(bean);
                }
                //发起组织有配置【允许设置待停用组织发生变更】值，不校验直接通过
                if (!SystemParamHelper.getAllowTobeDisableChg(buOrgId) && parentOrg.getBoolean("tobedisableflag")) {
                    // The parent-change entry gets the "cannot move under this org" wording; other
                    // entries get the "cannot add an org under it" wording.
                    if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_10", ResManager.loadKDString("“%1$s”页签下“%2$s” ：“%3$s”为待停用组织，不能调整到该组织下。","ParentOrgBatchCheckServiceImpl_10","odc-homs-business",new Object[0]),new Object[]{entryName,orgName,parentOrg.getString("name")}));
                    } else {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_11", ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”为待停用组织，不能在该组织下新增组织。","ParentOrgBatchCheckServiceImpl_11","odc-homs-business",new Object[0]),new Object[]{entryName,orgName,parentOrg.getString("name")}));
                    }
                }
                // Checked by parent id, not boid; the map value is the name shown as the third
                // placeholder.
                if (!CollectionUtils.isEmpty(disableOrgIdMap.keySet()) && disableOrgIdMap.containsKey(parentOrgId)) {
                    result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_2", ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”在本单中已停用，请修改。","ParentOrgBatchCheckServiceImpl_2","odc-homs-business",new Object[0]),new Object[]{entryName,orgName,disableOrgIdMap.get(parentOrgId)}));
                }
                if (!CollectionUtils.isEmpty(ownTobeDisableOrgIMap.keySet()) && ownTobeDisableOrgIMap.containsKey(parentOrgId)){
                    //发起组织有配置【允许设置待停用组织发生变更】值，不校验直接通过
                    if (!SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
                        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_8", ResManager.loadKDString("“%1$s”“%2$s”：上级行政组织“%3$s”在本单中已设置为待停用组织，不能调整到该组织下。","ParentOrgBatchCheckServiceImpl_8","odc-homs-business",new Object[0]),new Object[]{entryName,orgName,ownTobeDisableOrgIMap.get(parentOrgId)}));
                        } else {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_9", ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”在本单中已设置为待停用组织，不能在该组织下新增组织。","ParentOrgBatchCheckServiceImpl_9","odc-homs-business",new Object[0]),new Object[]{entryName,orgName,ownTobeDisableOrgIMap.get(parentOrgId)}));
                        }
                    }
                }
                // For example, if parent id 7 maps to (B-001, Sales), the message names Sales as
                // the parent and B-001 as the in-flight bill.
                if (billTobeDisableOrgIdMap.containsKey(parentOrgId)){
                    //发起组织有配置【允许设置待停用组织发生变更】值，不校验直接通过
                    if (!SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
                        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_5", ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”在在途单据“%4$s”中已设置为待停用组织，不能调整到该组织下。","ParentOrgBatchCheckServiceImpl_5","odc-homs-business",new Object[0]),new Object[]{entryName,orgName,billTobeDisableOrgIdMap.get(parentOrgId).getValue(),billTobeDisableOrgIdMap.get(parentOrgId).getKey()}));
                        } else {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_7", ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”在在途单据“%4$s”中已设置为待停用组织，不能在该组织下新增组织。","ParentOrgBatchCheckServiceImpl_7","odc-homs-business",new Object[0]),new Object[]{entryName,orgName,billTobeDisableOrgIdMap.get(parentOrgId).getValue(),billTobeDisableOrgIdMap.get(parentOrgId).getKey()}));
                        }
                    }
                }
                // Unlike the to-be-disabled checks above, this one ignores the system parameter.
                if (!CollectionUtils.isEmpty(billDisableOrgIdMap) && billDisableOrgIdMap.containsKey(parentOrgId)) {
                    if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_3", ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织在在途单据“%3$s”中做了停用操作，不能调整到该组织下，请修改。","ParentOrgBatchCheckServiceImpl_3","odc-homs-business",new Object[0]),new Object[]{entryName,orgName,billDisableOrgIdMap.get(parentOrgId)}));
                    } else {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_6", ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织在在途单据“%3$s”中做了停用操作，不能在该组织下新增组织，请修改。","ParentOrgBatchCheckServiceImpl_6","odc-homs-business",new Object[0]),new Object[]{entryName,orgName,billDisableOrgIdMap.get(parentOrgId)}));
                    }
                }
            }
        }
        // An empty list means every row passed; messages follow entry order, then row order.
        return result;
    }


    /**
     * @Description 判断调整上级页签中，调整后的上级行政组织是否发生了变化
     */
    private void checkParentOrgOfParentChg(String entryKey, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // Only rows of the parent-change entry are checked here.
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())){
            //操作类型为3时不走此校验
            if(cacheModel.getOperateType() == 3){
                return;
            }
            String orgName = dynamicObject.getString("name");
            DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
            // The row's current org supplies the parent it had before this change.
            long oriParentorgId = adminorg.getLong("parentorg.id");
            Long parentBoId = dynamicObject.getLong("parentorg.boid");
            // Compares the original parent's id with the chosen parent's boid; equal values mean
            // the parent did not change. For example, 42 and 42 add message 4 for the row.
            if (oriParentorgId == parentBoId) {
                result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_4", ResManager.loadKDString("“调整上级”页签下“%s”：调整后上级行政组织未发生变化，请修改。","ParentOrgBatchCheckServiceImpl_4","odc-homs-business",new Object[0]),new Object[]{orgName}));
            }
        }
    }
}
