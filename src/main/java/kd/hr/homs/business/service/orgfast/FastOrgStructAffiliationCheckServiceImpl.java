/*
 * Prevents a row's parent choices, one per structure project, from creating a loop in the org
 * hierarchy, for add, parent-change and info-change rows. It first checks the stored hierarchy at
 * the current date: a chosen parent whose structlongnumber starts with this org's structlongnumber
 * in the same project is a descendant, and is reported. It then checks the parent links in other
 * in-flight bills from the cache model through OrgBatchBillCheckHelper.containsStructCycle, and
 * reports any cycle whose first link carries a bill number. Messages accumulate and are returned
 * together.
 */
package kd.hr.homs.business.service.orgfast;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.business.service.validcommon.StructCycleOrgBean;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 行政组织级联关系校验
 */
public class FastOrgStructAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {
    private static final Log LOGGER = LogFactory.getLog(FastOrgStructAffiliationCheckServiceImpl.class);

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        Long orgBoId = targetObject.getLong("adminorg.boid");
        // addEntry (新增单据行)、parentEntry (调整上级组织业务行)
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType())) {
            DynamicObjectCollection structCollection = targetObject.getDynamicObjectCollection("struct_project_entry");
            // A row without structure-project entries has no parent links to test.
            if (CollectionUtils.isEmpty(structCollection)) {
                return result;
            }
            // 1.获取上级组织当前的组织层级
            Set<Long> parentIds = structCollection.stream().map(entryDy -> entryDy.getLong("struct_parent_org.boid")).collect(Collectors.toSet());
            // Parents are resolved by boid at the current time, not at the row's effective date.
            List<StructCycleOrgBean> parentOrgList = OrgBatchBillCheckHelper.queryParentOrgColl(new Date(), parentIds);
            // The loop groups beans by structure project, then by parent org id, mapping each to
            // its long number. For example, two beans in project P for parents X and Y give the
            // map {P: {X: lnX, Y: lnY}}.
            Map<Long, Map<Long, String>> parentStructMap = Maps.newHashMap();
            for (StructCycleOrgBean structCycleOrgBean : parentOrgList) {
                Long structproject = structCycleOrgBean.getStructproject();
                if (parentStructMap.containsKey(structproject)) {
                    Map<Long, String> longStringMap = parentStructMap.get(structproject);
                    longStringMap.put(structCycleOrgBean.getOrgId(), structCycleOrgBean.getStructLongNumber());
                } else {
                    Map<Long, String> longStringMap = Maps.newHashMap();
                    longStringMap.put(structCycleOrgBean.getOrgId(), structCycleOrgBean.getStructLongNumber());
                    parentStructMap.put(structproject, longStringMap);
                }
            }
            // 2.查询本组织在各架构方案下的长编码
            DynamicObject[] orgStructDyArr = AdminOrgStructRepository.getInstance().queryHISEffStructInfoByOrgId("id,structlongnumber,structproject",
                    orgBoId, new Date());
            // Maps structure project id to this org's long number. toMap has no merge function, so
            // two effective records for the same project would throw IllegalStateException.
            Map<Long, String> orgStructMap = Arrays.asList(orgStructDyArr).stream().collect(Collectors.toMap(
                    orgStructDy -> orgStructDy.getDynamicObject("structproject").getLong("id")
                    , orgStructDy -> orgStructDy.getString("structlongnumber")));
            for (DynamicObject structEntryDy : structCollection) {
                DynamicObject structDy = structEntryDy.getDynamicObject("struct_project");
                Long structId = structDy.getLong("id");
                DynamicObject structParentDy = structEntryDy.getDynamicObject("struct_parent_org");
                // An entry without a parent has no link to test, so both the stored and the bill
                // checks are skipped for it.
                if (structParentDy == null) {
                    continue;
                }
                Date effectDate = new Date();
                // 3.校验不能选择自己的下级组织为上级组织
                Long parentBoId = structParentDy.getLong("boid");
                // All four conditions must hold. A project or parent missing from either map skips
                // the stored check without any message. For example, org "10!20" with chosen
                // parent "10!20!30" in the same project is reported, because the parent sits below
                // the org.
                if (parentStructMap.containsKey(structId) && parentStructMap.get(structId).containsKey(parentBoId)
                        && orgStructMap.containsKey(structId)
                        && parentStructMap.get(structId).get(parentBoId).startsWith(orgStructMap.get(structId))) {
                    result.add(new CalibratorBean("OrgStructAffiliationCheckServiceImpl_0",
                            ResManager.loadKDString("在“%s”中，不能选择自己的下级组织为上级组织，请修改。", "OrgStructAffiliationCheckServiceImpl_0",
                                    "odc-homs-business", new Object[0]),
                            new Object[]{structDy.getString("name")}));
                }
                //校验当前单据内的组织层级关系
                checkBillCycleOrgs(targetObject, cacheModel, effectDate, result);
            }
        }
        return result;
    }

    //校验单据组织架构是否会形成组织环，如果会则添加带单据编号的提示
    private void checkBillCycleOrgs(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel, Date effectDate, List<CalibratorBean> result) {
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        DynamicObjectCollection structProjectEntryCollection = targetObject.getDynamicObjectCollection("struct_project_entry");
        if (CollectionUtils.isEmpty(structProjectEntryCollection)) {
            return;
        }
        Long orgId = targetObject.getLong("adminorg.id");
        for (DynamicObject structProjectEntry : structProjectEntryCollection) {
            // Entries with no parent, or with a parent id of 0, carry no link. Unlike check, this
            // method works with id rather than boid for both the org and the parent.
            if (structProjectEntry.getDynamicObject("struct_parent_org") == null || structProjectEntry.getDynamicObject("struct_parent_org").getLong("id") == 0) {
                continue;
            }
            // The proposed link for this entry is built first, so the helper can follow it into
            // the links of the other bills.
            StructCycleOrgBean currentCycleOrg = assembleCurrentCycleOrg(orgId, structProjectEntry, effectDate);
            for (OrgBatchCheckDto orgBatchCheckDto : billOrgList) {
                if (CollectionUtils.isEmpty(orgBatchCheckDto.getStructCycleOrgBeans())) {
                    continue;
                }
                //判断单据分配的组织是否在当前单据组织的上级链路中
                List<StructCycleOrgBean> billCycleOrgList = orgBatchCheckDto.getStructCycleOrgBeans();
                //按组织ID分组单据内的组织关系
                Map<Long, List<StructCycleOrgBean>> billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(StructCycleOrgBean::getOrgId, Collectors.toList()));
                // A non-empty deque is taken as a cycle, with its elements being the beans along
                // the path found.
                Deque<StructCycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsStructCycle(currentCycleOrg, billCyCleMap, false);
                if (!CollectionUtils.isEmpty(billCycleOrgs)) {
                    //搜索到在途单据形成的组织环
                    if (!HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
                        result.add(new CalibratorBean("OrgStructAffiliationCheckServiceImpl_2",
                                ResManager.loadKDString("在“%1$s”中，不能选择在途单据“%2$s”中自己的下级组织为上级组织，请修改。", "OrgStructAffiliationCheckServiceImpl_2"
                                        , "odc-homs-business", new Object[0]),
                                new Object[]{structProjectEntry.getDynamicObject("struct_project").getString("name"),
                                        billCycleOrgs.getFirst().getBillNo()}));
                        LOGGER.info("OrgAffiliationCheckServiceImpl on bill org contain cycle:{}", JSONObject.toJSON(billCycleOrgs));
                    }
                }
            }
        }
    }


    /**
     * Builds the bean for the row's proposed link in one project: this org, its chosen parent id
     * (0 when there is none), the project id, and validity from effectDate to a far-future end
     * date.
     */
    private StructCycleOrgBean assembleCurrentCycleOrg(Long orgId, DynamicObject structEntryDy, Date effectDate) {
        StructCycleOrgBean cycleOrg = new StructCycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setParentId(structEntryDy.getDynamicObject("struct_parent_org") == null ? 0L : structEntryDy.getDynamicObject("struct_parent_org").getLong("id"));
        cycleOrg.setStructproject(structEntryDy.getDynamicObject("struct_project").getLong("id"));
        cycleOrg.setBsed(effectDate);
        //允许单据组织关系为未生效数据
        Date bsled = new Date();
        try {
            // If parsing fails, the error is logged and bsled stays at the current time, so the
            // proposed link's validity ends at once.
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        return cycleOrg;
    }
}
