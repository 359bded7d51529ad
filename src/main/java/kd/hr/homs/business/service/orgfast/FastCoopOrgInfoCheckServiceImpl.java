/*
 * Validates the cooperating-organization rows of one org change entry and collects messages as
 * CalibratorBean entries rather than throwing. check loads the cooperation relations stored for
 * administrative orgs and those in bills with status B or D, and puts stored relations of coop
 * type 1010 in the affiliation list and all others in the coop list. It runs affiliationCheck only
 * for parent changes. Then, for each row, it checks that the cooperating org is not disabled now
 * or in a pending disable bill, that a relation type is not repeated, and, for parent or info
 * changes, that the row would not close a cycle among relations of the same type. Cycle search is
 * delegated to OrgBatchBillCheckHelper.containsCycle over maps of relations grouped by org.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 卡片-协作组织信息项 校验服务实现
 *
 */
public class FastCoopOrgInfoCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(final DynamicObject targetObject, final OrgBatchCheckCacheModel cacheModel) {
        // Messages from every row and every check accumulate here; several may refer to the same
        // row.
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(10);
        // 1.获取变更协作组织明细行，为空直接返回
        DynamicObjectCollection cooprelentryColl = targetObject.getDynamicObjectCollection("cooprelentryentity");
        // Without rows nothing is queried and no message is produced.
        if (CollectionUtils.isEmpty(cooprelentryColl)) {
            return result;
        }

        // 2.基础变量获取
        // 当前单据的变更类型
        String changeType = cacheModel.getChangeType();
        // 当前操作对象BO
        Long orgBoId = targetObject.getLong("adminorg.boid");
        // 当前操作生效日期
        Date effectDate = targetObject.getDate("effdt");

        // 3.查询行政组织现有协作关系，拆分为归属组织和维护协作组织
        // 归属组织
        List<CycleOrgBean> adminAffiliationList = Lists.newArrayListWithExpectedSize(10);
        // 维护协作组织
        List<CycleOrgBean> adminCoopList = Lists.newArrayListWithExpectedSize(10);
        // Stored relations of all orgs are loaded, not just the current one, because a cycle can
        // pass through other orgs.
        List<CycleOrgBean> adminCycleOrgList = queryAdminCoopOrgColl(effectDate);
        adminCycleOrgList.forEach(coop -> {
            if (1010L == coop.getCoopTypeId()) {
                adminAffiliationList.add(coop);
            } else {
                adminCoopList.add(coop);
            }
        });
        // 单据维护归属组织
        List<CycleOrgBean> billAffiliationList = Lists.newArrayListWithExpectedSize(10);
        // 单据维护协作组织
        List<CycleOrgBean> billCoopList = queryBillOrgCoopList(billAffiliationList);
        // 上级变更时校验归属组织是否构成循环
        if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            // billAffiliationList is filled only as a side effect of queryBillOrgCoopList above,
            // so that call must run before this check.
            affiliationCheck(targetObject, adminAffiliationList, billAffiliationList, result);
        }

        // 4.停用校验-判断已经被停用或在途单据停用的组织
        Set<Long> cooporgBoIdSet = cooprelentryColl.stream().map(dy -> dy.getLong("cooporgteam.boid"))
            .collect(Collectors.toSet());
        // Covers orgs already disabled as of the effect date; the map built below covers orgs
        // disabled by pending bills, and when two such bills name one org its merge function keeps
        // the later bill number.
        Set<Long> disableOrgBoIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(cooporgBoIdSet, effectDate);
        // 当前页面的在途单据里已经停用的组织-单据号map
        Map<Long, String> orgBoidBillNoMap =
            cacheModel.getBillOrgList().stream()
                .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                .collect(Collectors.toMap(OrgBatchCheckDto::getAdminOrgBoid, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));
        // 5.其他校验
        Set<Long> coopreltypIdSet = Sets.newHashSetWithExpectedSize(cooprelentryColl.size() * 3);
        cooprelentryColl.forEach(dy -> {
            // (1)停用及重复性校验
            DynamicObject coopreltypDy = dy.getDynamicObject("coopreltyp");
            String coopreltypName = coopreltypDy.getString("name");
            // 1-1 协作组织不能已停用或在在途单据中停用
            DynamicObject cooporgteamDy = dy.getDynamicObject("cooporgteam");
            Long cooporgBoId = cooporgteamDy.getLong("boid");
            String cooporgteamName = cooporgteamDy.getString("name");
            // The already-disabled check and the pending-bill check are independent, so one row
            // can add both messages.
            if (disableOrgBoIdSet.contains(cooporgBoId)) {
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_3",
                    ResManager.loadKDString("“%1$s”对应的协作组织“%2$s”已停用，请修改。", "FastCoopOrgInfoCheckServiceImpl_3",
                        "odc-homs-business", new Object[0]),
                    new Object[] {coopreltypName, cooporgteamName}));
            }
            if (orgBoidBillNoMap.containsKey(cooporgBoId)) {
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_4",
                    ResManager.loadKDString("“%1$s”对应的协作组织“%2$s”在在途单据“%3$s”中已停用，请修改。",
                        "FastCoopOrgInfoCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                    new Object[] {coopreltypName, cooporgteamName, orgBoidBillNoMap.get(cooporgBoId)}));
            }
            // 1-2 协作关系不能重复
            if (!coopreltypIdSet.add(coopreltypDy.getLong("id"))) {
                // Set.add returns false from the second row of a relation type on, so three rows
                // of one type give two messages.
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_5",
                    ResManager.loadKDString("“%s”协作关系出现重复，请修改。", "FastCoopOrgInfoCheckServiceImpl_5", "odc-homs-business",
                        new Object[0]),
                    new Object[] {coopreltypName}));
            }
            // (2)和其他组织一起构成环形校验
            CycleOrgBean cycleOrg = OrgBatchBillCheckHelper.assembleCycleOrg(orgBoId, cooporgBoId, effectDate);
            // 仅上级变更或信息变更时校验协作循环
            if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType())) {
                // The bean pairs the current org's boid with the row's cooperating org boid as the
                // candidate new edge.
                cooprelCheck(cycleOrg, dy, adminCoopList, billCoopList, result);
            }
        });
        return result;
    }

    /**
     * 归属组织校验
     *
     * @param targetObject 当前校验的单据分录
     * @param adminAffiliationList 组织信息-归属组织
     * @param billAffiliationList 单据信息-归属组织
     * @param result 校验结果
     */
    public static void affiliationCheck(DynamicObject targetObject, List<CycleOrgBean> adminAffiliationList,
        List<CycleOrgBean> billAffiliationList, List<CalibratorBean> result) {
        /**
         * 归属组织环形校验-检查现有数据
         */
        Long orgBoId = targetObject.getLong("adminorg.boid");
        // The stored-data check uses boids of the org and its new parent; the bill-data check
        // further down uses their ids.
        Long parentBoId = targetObject.getLong("parentorg.boid");
        Date effectDate = targetObject.getDate("effdt");
        CycleOrgBean adminBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgBoId, parentBoId, effectDate);
        Map<Long, List<CycleOrgBean>> adminAffiliationMap = adminAffiliationList.stream()
            .collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
        Deque<CycleOrgBean> adminCycleOrgs =
            OrgBatchBillCheckHelper.containsCycle(adminBean, adminAffiliationMap, true);
        // Any non-empty path returned by containsCycle means the new parent is the org itself or
        // one of its subordinates.
        if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
            result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_1",
                ResManager.loadKDString("不能选择自己或自己的下级行政组织为上级行政组织，请修改。",
                    "FastCoopOrgInfoCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                new Object[0]));
        }

        /**
         * 归属组织环形校验-检查在途单据
         */
        // 单据信息
        Long orgId = targetObject.getLong("adminorg.id");
        Long parentId = targetObject.getLong("parentorg.id");
        // Ids are used here because queryBillOrgCoopList stores fadminorgid as the org and
        // fparentid as the parent in billAffiliationList.
        CycleOrgBean billBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgId, parentId, effectDate);
        // 单据信息-归属组织
        Map<Long, List<CycleOrgBean>> billAffiliationMap = billAffiliationList.stream()
            .collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
        Deque<CycleOrgBean> billCycleOrgs =
            OrgBatchBillCheckHelper.containsCycle(billBean, billAffiliationMap, false);
        // A message is added only when the first bean of the path carries a bill number; bill
        // numbers along the path are deduplicated and joined with commas, e.g. B1,B2.
        if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
            Set<String> billNoSet = billCycleOrgs.stream().map(CycleOrgBean::getBillNo).collect(Collectors.toSet());
            String billNoStr = String.join(",", billNoSet);
            result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_2",
                ResManager.loadKDString("不能选择在途单据“%s”中自己的下级行政组织为上级行政组织，请修改。",
                    "FastCoopOrgInfoCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                new Object[] {billNoStr}));
        }
    }

    /**
     * 维护协作组织
     * 
     * @param cycleOrg 当前组织与协作组织构成的关系
     * @param coopOrgDy 当前协作组织
     * @param adminCoopList 组织信息中维护协作组织
     * @param billCoopList 单据中维护协作组织
     * @param result 返回结果
     */
    private void cooprelCheck(CycleOrgBean cycleOrg, DynamicObject coopOrgDy, List<CycleOrgBean> adminCoopList,
        List<CycleOrgBean> billCoopList, List<CalibratorBean> result) {
        Long coopTypeId = coopOrgDy.getLong("coopreltyp.id");
        String coopreltypName = coopOrgDy.getString("coopreltyp.name");

        // ①检查现有维护协作组织是否会产生循环
        Map<Long, List<CycleOrgBean>> adminCoopTypeIdBeanMap =
            adminCoopList.stream().collect(Collectors.groupingBy(CycleOrgBean::getCoopTypeId, Collectors.toList()));
        // Only relations of the row's own type can form a cycle, so stored relations of other
        // types are ignored; a type with no stored relations skips this check.
        List<CycleOrgBean> adminCycleOrgList = adminCoopTypeIdBeanMap.get(coopTypeId);
        if (!CollectionUtils.isEmpty(adminCycleOrgList)) {
            // 维护协作组织（同一协作关系的协作组织才能形成循环）
            Map<Long, List<CycleOrgBean>> adminCoopMap = adminCycleOrgList.stream()
                .collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            Deque<CycleOrgBean> adminCycleOrgs =
                OrgBatchBillCheckHelper.containsCycle(cycleOrg, adminCoopMap, true);
            if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_6",
                    ResManager.loadKDString("“%s”协作关系出现协作循环，请修改。", "FastCoopOrgInfoCheckServiceImpl_6",
                        "odc-homs-business", new Object[0]),
                    new Object[] {coopreltypName}));
            }
        }

        // ②和单据的维护协作组织会构成环
        Map<Long, List<CycleOrgBean>> billCoopTypeIdBeanMap =
            billCoopList.stream().collect(Collectors.groupingBy(CycleOrgBean::getCoopTypeId, Collectors.toList()));
        List<CycleOrgBean> billCycleOrgList = billCoopTypeIdBeanMap.get(coopTypeId);
        if (!CollectionUtils.isEmpty(billCycleOrgList)) {
            // Bill relations are grouped by admin org boid, while stored relations above are
            // grouped by orgId, matching how each list records its orgs.
            Map<Long, List<CycleOrgBean>> billCoopMap = billCycleOrgList.stream()
                .collect(Collectors.groupingBy(CycleOrgBean::getOrgBoid, Collectors.toList()));
            Deque<CycleOrgBean> billCycleOrgs =
                OrgBatchBillCheckHelper.containsCycle(cycleOrg, billCoopMap, false);
            // Same rule as for affiliations: only a path whose first bean has a bill number
            // counts, and its bill numbers are joined into the message.
            if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
                Set<String> billNoSet = billCycleOrgs.stream().map(CycleOrgBean::getBillNo).collect(Collectors.toSet());
                String billNoStr = String.join(",", billNoSet);
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_7",
                    ResManager.loadKDString("“%1$s”协作关系和在途单据“%2$s”的协作关系构成协作循环，请修改。",
                        "FastCoopOrgInfoCheckServiceImpl_7", "odc-homs-business", new Object[0]),
                    new Object[] {coopreltypName, billNoStr}));
            }
        }
    }

    /**
     * 获取组织信息中 组织所有协作关系【生效的协作关系，停用的协作组织不作为判断条件】
     *
     * @param effectDate 生效日期
     * @return 协作关系列表
     */
    public static List<CycleOrgBean> queryAdminCoopOrgColl(final Date effectDate) {
        /**
         * 1.基础过滤条件 2.有效期结束日期不早于生效日期
         */
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        // A relation ending before effectDate is dropped, e.g. one ending the day before is
        // ignored while one ending on the effect date is kept.
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        // 3.查询组织
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection(
            "org,coopreltype,cooporgteam,bsed,bsled", new QFilter[] {adminFilter});
        // 4.返回值操作
        List<CycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            // ①无效数据，直接跳过
            Long orgId = dy.getLong("org");
            Long coopOrgId = dy.getLong("cooporgteam");
            Long coopTypeId = dy.getLong("coopreltype");
            // A row is skipped when isValidateOrgId returns true for any one of org, cooporgteam
            // or coopreltype.
            if (OrgBatchBillCheckHelper.isValidateOrgId(orgId) || OrgBatchBillCheckHelper.isValidateOrgId(coopOrgId)
                || OrgBatchBillCheckHelper.isValidateOrgId(coopTypeId)) {
                continue;
            }
            // ②封装
            CycleOrgBean cycleOrg = new CycleOrgBean();
            // Stored beans get no bill number and no org boid; only the bill-side beans carry
            // these.
            cycleOrg.setOrgId(orgId);
            cycleOrg.setCoopOrgId(coopOrgId);
            cycleOrg.setCoopTypeId(coopTypeId);
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            result.add(cycleOrg);
        }
        return result;
    }

    /**
     * 查询单据中组织所有协作关系【仅状态为B、D的在途单据作为判断条件】
     *
     * @param affiliationList 用于收集单据里的归属组织
     * @return 单据中的协作关系列表
     */
    public static List<CycleOrgBean> queryBillOrgCoopList(final List<CycleOrgBean> affiliationList) {
        List<CycleOrgBean> result = Lists.newArrayListWithExpectedSize(10);
        // 1.在途单据信息
        StringBuilder sb = new StringBuilder();
        // The left joins yield one row per bill, entry and cooperation line, and an entry with no
        // cooperation lines still gives one row with empty coop columns.
        sb.append(
            "select a.fbillno,b.fadminorgboid,b.fadminorgid,b.fparentid,c.fteamcoopreltypeid,c.forgteamid,d.fboid ")
            .append(" from t_homs_orgchgbill a ").append(" left join t_homs_orgchgbillentry b on b.fid = a.fid ")
            .append(" left join t_homs_orgchgbillcoop c on c.fentryid = b.fentryid ")
            .append(" left join t_haos_orgteam d on  d.fid = c.forgteamid")
            .append(" where a.fbillstatus in('B','D')");
        // Every bill in status B or D is read, with no filter on org or date.
        DataSet ds = HRDBUtil.queryDataSet("queryBillOrgCoopList", new DBRoute("haos"), sb.toString(), null);
        try {
            Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(10);
            for (Row data : ds) {
                // ①单据信息
                CycleOrgBean cycleOrg = new CycleOrgBean();
                cycleOrg.setBillNo(data.getString("fbillno"));
                cycleOrg.setOrgId(data.getLong("fadminorgid"));
                cycleOrg.setOrgBoid(data.getLong("fadminorgboid"));
                // The cooperating org is recorded by its boid from t_haos_orgteam, not by the id
                // stored on the coop line.
                cycleOrg.setCoopOrgId(data.getLong("fboid"));
                cycleOrg.setCoopTypeId(data.getLong("fteamcoopreltypeid"));
                result.add(cycleOrg);
                // ②单据里的归属组织
                if (orgIdSet.add(data.getLong("fadminorgid"))) {
                    CycleOrgBean affiliationOrg = new CycleOrgBean();
                    affiliationOrg.setBillNo(data.getString("fbillno"));
                    affiliationOrg.setOrgId(data.getLong("fadminorgid"));
                    affiliationOrg.setCoopOrgId(data.getLong("fparentid"));
                    affiliationList.add(affiliationOrg);
                }
            }
        } finally {
            // The DataSet is closed in finally so it is released even when reading a row throws.
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }
}
