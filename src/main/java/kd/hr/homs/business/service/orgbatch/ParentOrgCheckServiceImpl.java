/*
 * Checks the parent organisation chosen on a batch-change bill entry, but only for entries that
 * add an organisation or change a parent, and returns a list of error beans. check first runs
 * checkParentOrgOfParentChg and then tests the parent against several sources: its own enable and
 * to-be-disabled flags, an effect-date disabled query, other rows of the same bill, and in-transit
 * bills held in the cache model. The cache model supplies the change type, the effect date and
 * both row collections. A failing rule does not stop the ones after it, so one entry can collect
 * several messages.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class ParentOrgCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * The result list starts empty, and each failing rule appends one bean. A change type other
     * than add or parent change skips every rule and returns the empty list.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        // 调整内容
        String changeType = cacheModel.getChangeType();
        // currentOrgId is the boid of the entry's organisation and is compared with the platform
        // root. buOrgId is the bill's org, which selects the system parameter read in the
        // to-be-disabled checks.
        Long currentOrgId = targetObject.getLong("adminorg.boid");
        Long buOrgId = targetObject.getLong("org.id");
        // 上级行政组织
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType()) || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            // An entry for the platform root organisation gets no parent checks at all, not even
            // the unchanged-parent check, and returns an empty list.
            if (PlatformRootUtils.getLongRootIdOfPlatform() == currentOrgId) {
                return result;
            }
            //调整上级行政组织校验：调整后上级行政组织未发生变化
            checkParentOrgOfParentChg(changeType, targetObject, result);
            // The sets built from this bill and from in-transit bills are matched against the
            // parent's id. The effect-date query uses the parent's boid instead.
            DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
            Long parentOrgId = parentOrg.getLong("id");
            Long parentBoId = parentOrg.getLong("boid");
            // 上级组织在生效日已停用，则不允许使用
            Set<Long> boIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(Sets.newHashSet(parentBoId), cacheModel.getEffectDate());
            CalibratorBean bean = new CalibratorBean("ParentOrgCheckServiceImpl_1",
                    ResManager.loadKDString("上级行政组织已停用，请修改。", "ParentOrgCheckServiceImpl_1", "odc-homs-business"));
            // The parent is reported as disabled once in either case: its own enable flag is not
            // "1", or it is disabled as of the bill's effect date.
            if (!"1".equals(parentOrg.get("enable")) || boIdSet.contains(parentBoId)){
                result.add(bean);
            }

            //当前单内调整上级行政组织中存在本单禁用的组织，不允许使用禁用的组织作为上级组织
            Set<Long> currentOrgIdSet = cacheModel.getCurrentOrgColl().stream().filter(dy -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dy.getDynamicObject("changetype").getLong("id")))
                    .map(dy -> HRDyObjectPropUtil.getId(dy.getDynamicObject("adminorg"))).collect(Collectors.toSet());
            // currentOrgIdSet holds the adminorg ids of rows in the current bill whose change type
            // id equals the disable constant. A parent that another row of this same bill disables
            // is reported here with code 2.
            if (currentOrgIdSet.contains(parentOrgId)) {
                result.add(new CalibratorBean("ParentOrgCheckServiceImpl_2",
                        ResManager.loadKDString("上级行政组织在本单已停用，请修改。", "ParentOrgCheckServiceImpl_2", "odc-homs-business")));
            }
            //  校验在途单是否已经存在停用组织，并且该组织是否是上级组织
            Set<Long> billOrgIdSet = cacheModel.getBillOrgList().stream()
                    .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                    .map(OrgBatchCheckDto::getOrgId).collect(Collectors.toSet());
            // billOrgIdSet is built the same way from in-transit bills, so a parent that another
            // pending bill disables gets its own message, code 3.
            if(billOrgIdSet.contains(parentOrgId)){
                result.add(new CalibratorBean("ParentOrgCheckServiceImpl_3",
                        ResManager.loadKDString("上级行政组织存在在途单停用业务，请修改。", "ParentOrgCheckServiceImpl_3", "odc-homs-business")));
            }
            // 上级组织为待停用组织时，不能在此组织下新增组织，也不能调整上级组织到此组织下
            Map<Long, Pair<String, String>> billTobeDisableOrgIdMap = cacheModel.getBillOrgList().stream()
                    .filter(dto -> dto.isTobeDisableFlag())
                    .collect(Collectors.toMap(OrgBatchCheckDto::getOrgId, dto -> new Pair(dto.getBillNo(), dto.getName()),(k1,k2)->k1));
            // When the business unit's parameter forbids changes under to-be-disabled
            // organisations and the parent itself carries tobedisableflag, a parent-change entry
            // gets code 9 and an add entry gets code 10.
            if(!SystemParamHelper.getAllowTobeDisableChg(buOrgId) && parentOrg.getBoolean("tobedisableflag")){
                if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())){
                    result.add(new CalibratorBean("ParentOrgCheckServiceImpl_9",
                            ResManager.loadKDString("上级行政组织“%s”为待停用组织，不能调整到该组织下。", "ParentOrgCheckServiceImpl_9", "odc-homs-business"),
                            parentOrg.getString("name")));
                }else {
                    result.add(new CalibratorBean("ParentOrgCheckServiceImpl_10",
                            ResManager.loadKDString("上级行政组织“%s”为待停用组织，不能在该组织下新增组织。", "ParentOrgCheckServiceImpl_10", "odc-homs-business"),
                            parentOrg.getString("name")));
                }
            }
            // The map keys in-transit to-be-disabled orgs by id, and on a duplicate id the merge
            // keeps the first entry. Example: if two pending bills both flag org 100, the message
            // cites the first bill's number. Here an add entry gets code 7 and any other entry
            // gets code 8, and this check can fire together with the one above.
            if(billTobeDisableOrgIdMap.containsKey(parentOrgId) && !SystemParamHelper.getAllowTobeDisableChg(buOrgId) ){
                if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())){
                    result.add(new CalibratorBean("ParentOrgCheckServiceImpl_7",
                            ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“待停用”操作，不能在该组织下新增组织，请修改。", "ParentOrgCheckServiceImpl_7", "odc-homs-business"),
                            billTobeDisableOrgIdMap.get(parentOrgId).getKey()));
                }else {
                    result.add(new CalibratorBean("ParentOrgCheckServiceImpl_8",
                            ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“待停用”操作，不能调整到该组织下，请修改。", "ParentOrgCheckServiceImpl_8", "odc-homs-business"),
                            billTobeDisableOrgIdMap.get(parentOrgId).getKey()));
                }
            }
        }
        return result;
    }

    //调整上级行政组织校验：调整后上级行政组织未发生变化
    private void checkParentOrgOfParentChg(String changeType, DynamicObject targetObject, List<CalibratorBean> result) {
        // This runs only for parent-change entries. The original parent id, read through the
        // entry's adminorg, is compared with the new parent's boid, and equal values add code 4.
        if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            long oriParentorgId = adminorg.getLong("parentorg.id");
            long parentBoId = targetObject.getLong("parentorg.boid");
            if (oriParentorgId == parentBoId) {
                result.add(new CalibratorBean("ParentOrgCheckServiceImpl_4",
                        ResManager.loadKDString("调整后上级行政组织未发生变化，请修改。", "ParentOrgCheckServiceImpl_4", "odc-homs-business")));
            }
        }
    }
}
