/*
 * Decides whether an organization row on a batch change bill may be changed, returning one
 * CalibratorBean message per violation. check acts only on the parent-organization and basic-info
 * change types. It flags an organization that is disabled, then passes the cached list of
 * organizations already on other bills to checkBillOrgColl to find conflicting changes. The
 * changeTypeIdNameMap field is reloaded at the start of every check call and read by
 * checkBillOrgColl to name the conflicting change type, so checkBillOrgColl depends on check
 * having filled it first.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @description 批量修改组织-可行性检查
 */
public class FastOrgChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * Maps change type id to its display name, taken from the haos_orgchangetype base data; shared
     * instance state written by check.
     */
    private Map<Long,String> changeTypeIdNameMap;
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Reloaded on each call so the names used in the messages below come from the current
        // query.
        changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");
        // Any change type other than parent or info skips every check and returns this list empty.
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
        String changeType = cacheModel.getChangeType();
        // 只对组织基本信息和上级行政组织页签生效
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType)
                || HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            // The row's id is compared with the ids on other bills, while the boid is what the
            // disable query and enable flag are checked against.
            Long orgId = adminorg.getLong("id");
            Long boId = adminorg.getLong("boid");
            String orgName = targetObject.getString("name");

            // The organization counts as disabled if its boid is in the current disable set or its
            // enable field is anything but "1", for example "0"; with check type orgChangeEnabled
            // neither case adds a message.
            Set<Long> currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(Sets.newHashSet(boId));
            // 校验类型为 orgChangeEnabled 时不做已停用校验
            if ((currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1",adminorg.getString("enable")))
                    && !HRStringUtils.equals(cacheModel.getCheckType(),"orgChangeEnabled")){
                result.add(new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_1",
                        ResManager.loadKDString("“%1$s”已停用，不允许“%2$s”。",
                                "FastOrgChgFeasibleCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                        new Object[]{orgName, BillEntryHelperEnum.getEntryDescriptionByChangeName(changeType)}));
            }
            if (HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
                OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(Sets.newHashSet(boId));
            }
            // Runs whether or not the disable message was added, so one row can collect several
            // messages.
            checkBillOrgColl(orgId, orgName, cacheModel.getBillOrgList(), changeType,result);
        }
        return result;
    }

    private void checkBillOrgColl(Long currentOrgId, String orgName, List<OrgBatchCheckDto> billOrgList, String changeType, List<CalibratorBean> result) {
        for (OrgBatchCheckDto dto : billOrgList) {
            long billOrgId = dto.getOrgId();
            // Only bill entries for the same organization id take part; the others are skipped.
            if (billOrgId != currentOrgId){
                continue;
            }
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            // An organization already being disabled on another bill blocks this change, and the
            // message names that bill and its change type.
            if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                result.add(new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_3",
                                ResManager.loadKDString("“%1$s”已存在单据“%2$s” 的“%3$s”中，不允许“%4$s”。"
                                        , "FastOrgChgFeasibleCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                                new Object[]{orgName, billNo,changeTypeIdNameMap.get(changeTypeId) ,BillEntryHelperEnum.getEntryDescriptionByChangeName(changeType)}));
            }

            // Parent, info, merge and split on another bill count as a concurrent change of the
            // same organization.
            List<Long> changeTypeList = Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT, OrgBatchChgBillConstants.CHANGE_TYPE_INFO
                    , OrgBatchChgBillConstants.CHANGE_TYPE_MERGE, OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT
            );
            if (changeTypeList.contains(changeTypeId)) {
                result.add(new CalibratorBean(
                                "FastOrgChgFeasibleCheckServiceImpl_4",
                                ResManager.loadKDString("“%1$s”已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                                        "FastOrgChgFeasibleCheckServiceImpl_4", "odc-homs-business",
                                        new Object[0]),
                                new Object[] {orgName, billNo,changeTypeIdNameMap.get(changeTypeId)}));
            }
        }
    }
}
