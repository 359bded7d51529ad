/*
 * Validates the parent administrative organization chosen on a batch change entry, but only for
 * entries that add a new organization or move an organization under a new parent. Any other change
 * type gets an empty list. check tests the parent against disabled and to-be-disabled state, both
 * in stored data and in other in-flight entries of the cached bill, and then runs cycle detection
 * on affiliation relationships. Each failed rule appends a CalibratorBean, so one entry can return
 * several messages. The two private helpers only append to the list passed in and never return
 * early.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * Implements the batch bill check service. It holds no state apart from the static logger, so one
 * instance can serve any number of entries.
 */
public class FastParentOrgCheckServiceImpl implements IOrgBatchBillCheckService {
    private static final Log LOG = LogFactory.getLog(FastParentOrgCheckServiceImpl.class);
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Collects the findings. The capacity of 3 is only an initial size, and more entries can
        // be added.
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(3);
        String changeType = cacheModel.getChangeType();

        // Only add and parent-change entries are validated. Any other change type falls through to
        // the return of the empty list.
        if(HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
            // Without a parent, none of the rules below can be evaluated, so the entry passes with
            // no findings and only a log line.
            if (parentOrg == null) {
                LOG.info("can't find parent org");
                return result;
            }
            // The stored disabled state is looked up by the parent's boid. orgAddCheck below uses
            // the parent's id instead, which is why both id-keyed and boid-keyed maps are built.
            Long parentBoId = parentOrg.getLong("boid");
            Set<Long> boIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(Sets.newHashSet(parentBoId));
            DynamicObject currentParentOrg = AdminOrgFastChgHelper.getOrgDyById(parentBoId);
            // Two independent sources mark the parent as disabled: the enable field on the entry's
            // parent reference, compared with the string "1", and the helper's stored disabled
            // set. Either one adds the same single message.
            if (!"1".equals(parentOrg.get("enable")) || boIdSet.contains(parentBoId)) {
                result.add(new CalibratorBean("ParentOrgCheckServiceImpl_1",
                        ResManager.loadKDString("上级行政组织已停用，请修改。", "ParentOrgCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                        new Object[0]));
            }

            // A stored to-be-disabled parent is rejected only when the system parameter for the
            // entry's org forbids changes under such organizations. If no stored record is found,
            // this rule is skipped. The message names the parent, and its wording differs by
            // change type.
            if (currentParentOrg != null && currentParentOrg.getBoolean("tobedisableflag")
                    && !SystemParamHelper.getAllowTobeDisableChg(targetObject.getLong("org.id"))) {
                if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())) {
                    result.add(new CalibratorBean("ParentOrgCheckServiceImpl_6",
                            ResManager.loadKDString("“%s” 为待停用组织，不能在该组织下新增组织。", "ParentOrgCheckServiceImpl_6", "odc-homs-business", new Object[0]),
                            new Object[]{currentParentOrg.getString("name")}));
                } else {
                    result.add(new CalibratorBean("ParentOrgCheckServiceImpl_5",
                            ResManager.loadKDString("“%s” 为待停用组织，不能调整到该组织下。", "ParentOrgCheckServiceImpl_5", "odc-homs-business", new Object[0]),
                            new Object[]{currentParentOrg.getString("name")}));
                }
            }
            // Holds the disabling entries elsewhere in the cached bill list, keyed by org id. On
            // duplicate ids the later entry's bill number wins: two disable rows for org 7, in
            // bills A then B, map 7 to B.
            Map<Long, String> orgIdBillNoMap = cacheModel.getBillOrgList().stream()
                    .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getOrgId, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));
            // Holds the same disable entries keyed by boid, for the parent-change rule, which
            // reads the new parent's boid.
            Map<Long, String> orgBoidBillNoMap = cacheModel.getBillOrgList().stream()
                    .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getAdminOrgBoid, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));
            // Holds non-disable entries flagged as to-be-disabled, keyed by org id and mapped to a
            // (bill number, name) pair; a later duplicate wins. Disable rows are filtered out, so
            // no row lands in both a disable map and a to-be-disabled map.
            Map<Long, Pair<String, String>> billTobeDisableOrgIdMap = cacheModel.getBillOrgList().stream()
                    .filter(dto -> !OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                    .filter(dto -> dto.isTobeDisableFlag())
                    .collect(Collectors.toMap(dto -> dto.getOrgId(), dto -> new Pair(dto.getBillNo(), dto.getName()), (v1, v2) -> v2));
            // Boid-keyed twin of the previous map, used by parentChgCheck.
            Map<Long, Pair<String, String>> billTobeDisableOrgBoIdMap = cacheModel.getBillOrgList().stream()
                    .filter(dto -> !OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                    .filter(dto -> dto.isTobeDisableFlag())
                    .collect(Collectors.toMap(dto -> dto.getAdminOrgBoid(), dto -> new Pair(dto.getBillNo(), dto.getName()), (v1, v2) -> v2));
            // The needCheck argument is the negated system parameter, so in-flight to-be-disabled
            // parents block only when the parameter disallows changes. Each helper acts only on
            // its own change type.
            orgAddCheck(changeType, parentOrg.getLong("id"), orgIdBillNoMap, result, billTobeDisableOrgIdMap, !SystemParamHelper.getAllowTobeDisableChg(targetObject.getLong("org.id")));
            //已保存的行政组织变更单，不能调整到已经有停用的批量变更单据中的组织下
            parentChgCheck(changeType, targetObject, orgBoidBillNoMap, result, billTobeDisableOrgBoIdMap, !SystemParamHelper.getAllowTobeDisableChg(targetObject.getLong("org.id")));

            // Relationships effective at the entry's effective date are split in two. Type 1010
            // goes to the affiliation list that feeds cycle detection, and every other type goes
            // to adminCoopList.
            List<CycleOrgBean> adminAffiliationList = Lists.newArrayListWithExpectedSize(10);
            List<CycleOrgBean> adminCoopList = Lists.newArrayListWithExpectedSize(10);
            // 已生效的组织，查询合作关系
            List<CycleOrgBean> adminCycleOrgList = FastCoopOrgInfoCheckServiceImpl.queryAdminCoopOrgColl(targetObject.getDate("effdt"));
            adminCycleOrgList.forEach(coop -> {
                // 1010：所属关系
                if (1010L == coop.getCoopTypeId()) {
                    adminAffiliationList.add(coop);
                } else {
                    adminCoopList.add(coop);
                }
            });
            // Saved bill rows contribute their planned child-to-parent links, so a cycle that
            // would only exist once pending bills take effect is also found.
            List<CycleOrgBean> billAffiliationList = Lists.newArrayListWithExpectedSize(10);
            // 已保存的组织，查询上级行政组织和合作关系
            List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
            orgBatchCheckDtos.forEach(dto -> billAffiliationList.add(new CycleOrgBean(dto.getOrgId(), dto.getBillNo(), dto.getParentOrgId())));
            // 所属行政组织，校验成环
            FastCoopOrgInfoCheckServiceImpl.affiliationCheck(targetObject, adminAffiliationList, billAffiliationList, result);
        }
        // The list is empty when the change type is not checked or when no rule failed.
        return result;
    }

    /**
     * 校验上级行政组织信息，已停用组织不能再选择作为上级
     */
    private void orgAddCheck(String changeType, Long parentOrgId, Map<Long, String> orgIdBillNoMap, List<CalibratorBean> result, Map<Long, Pair<String, String>> billTobeDisableOrgIdMap, boolean needCheck) {
        // 新增组织
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType()) && orgIdBillNoMap
                .containsKey(parentOrgId)) {
            // The lookup uses the parent's id. Adding under a parent that any in-flight bill
            // disables fails regardless of the system parameter.
            result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_1",
                    ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“停用”操作，不能在该组织下新增组织，请修改。", "FastParentOrgCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                    new Object[]{orgIdBillNoMap.get(parentOrgId)}));
        }
        // Unlike the disable rule, this to-be-disabled rule is gated by needCheck. The message
        // shows the bill number, which is held as the pair's key.
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
                && billTobeDisableOrgIdMap.containsKey(parentOrgId)
                && needCheck) {
            result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_4",
                    ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“待停用”操作，不能在该组织下新增组织，请修改。", "FastParentOrgCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                    new Object[]{billTobeDisableOrgIdMap.get(parentOrgId).getKey()}));
        }
    }

    /**
     * 上级组织调整，已停用组织不能被调整到
     * 上级组织调整不改变，不能被调整到
     * 调整后或上级组织已停用，不能调整，需进行修改
     */
    private void parentChgCheck(String changeType, DynamicObject targetObject, Map<Long, String> orgBoidBillNoMap, List<CalibratorBean> result, Map<Long, Pair<String, String>> billTobeDisableOrgBoIdMap, boolean needCheck) {
        // Only parent-change entries are examined here; add entries are handled by orgAddCheck.
        if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            // The current parent id is read from the organization being moved, and the requested
            // parent boid is read from the entry itself.
            long oriParentorgId = adminorg.getLong("parentorg.id");
            long parentBoId = targetObject.getLong("parentorg.boid");
            // A new parent that an in-flight bill disables always fails, independent of needCheck.
            if (orgBoidBillNoMap.containsKey(parentBoId)) {
                result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_2",
                        ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“停用”操作，不能调整到该组织下，请修改。", "FastParentOrgCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                        new Object[]{orgBoidBillNoMap.get(parentBoId)}));
            }
            // When the current parent id equals the requested boid, the entry is reported as
            // making no change, in addition to any other findings.
            if (oriParentorgId == parentBoId) {
                result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_3",
                        ResManager.loadKDString("调整后上级行政组织未发生变化，请修改。", "FastParentOrgCheckServiceImpl_3", "odc-homs-business", new Object[0]), new Object[0]));
            }
            // This rule fails only when the system parameter disallows changes under
            // to-be-disabled organizations.
            if (billTobeDisableOrgBoIdMap.containsKey(parentBoId)
                    && needCheck) {
                result.add(new CalibratorBean("FastParentOrgCheckServiceImpl_5",
                        ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“待停用”操作，不能调整到该组织下，请修改。", "FastParentOrgCheckServiceImpl_5", "odc-homs-business", new Object[0]),
                        new Object[]{billTobeDisableOrgBoIdMap.get(parentBoId).getKey()}));
            }
        }
    }
}
