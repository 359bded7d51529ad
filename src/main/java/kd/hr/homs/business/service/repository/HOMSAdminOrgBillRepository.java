/*
 * Finds in-transit batch adjustment bills that touch one organization, in two steps. A query on
 * the bill entries by organization boid yields bill ids, then one query on the bill header keeps
 * only the submitted or under-review statuses and returns a single row. The class is a stateless
 * singleton, and all callers share its two helpers.
 */
package kd.hr.homs.business.service.repository;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 组织批量调整单据查询
 */
public class HOMSAdminOrgBillRepository {

    private static final HOMSAdminOrgBillRepository INSTANCE = new HOMSAdminOrgBillRepository();

    private static final HRBaseServiceHelper BILL_HELPER = new HRBaseServiceHelper("homs_orgbatchchgbill");

    private static final HRBaseServiceHelper BILL_ENTRY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");

    private HOMSAdminOrgBillRepository() {
    }

    public static HOMSAdminOrgBillRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 查询对该组织做了“停用”操作的在途单据
     *
     * @param boid 组织boid
     * @return 在途单据（含billno），不存在时返回null
     */
    public DynamicObject getOrgEnableBill(long boid) {
        QFilter entryFilter = new QFilter("adminorgboid", "=", boid);
        entryFilter.and(new QFilter("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE));
        DynamicObjectCollection entryColl = BILL_ENTRY_HELPER.queryOriginalCollection("billid", new QFilter[]{entryFilter});
        // Bill ids may repeat when one bill has several disable rows for the same boid; the in
        // filter accepts duplicates.
        List<Long> billIdList = entryColl.stream().map(dy -> dy.getLong("billid")).collect(Collectors.toList());
        return queryInTransitBill(billIdList);
    }

    /**
     * 查询对该组织做了“待停用”操作的在途单据
     *
     * @param boid 组织boid
     * @return 在途单据（含billno），不存在时返回null
     */
    public DynamicObject getOrgWillEnableBill(long boid) {
        QFilter entryFilter = new QFilter("adminorgboid", "=", boid);
        // Unlike the disable lookup, the change type is not filtered here. Every entry for the
        // boid is loaded, and any entry whose to-be-disabled flag is set qualifies; that filtering
        // happens in memory.
        DynamicObjectCollection entryColl = BILL_ENTRY_HELPER.queryOriginalCollection("billid,tobedisableflag", new QFilter[]{entryFilter});
        List<Long> billIdList = entryColl.stream().filter(dy -> dy.getBoolean("tobedisableflag"))
                .map(dy -> dy.getLong("billid")).collect(Collectors.toList());
        return queryInTransitBill(billIdList);
    }

    /**
     * 在给定单据中取一张在途（已提交、审核中）单据
     */
    private DynamicObject queryInTransitBill(List<Long> billIdList) {
        // Returning early avoids issuing an in query with an empty list.
        if (billIdList.isEmpty()) {
            return null;
        }
        QFilter billFilter = new QFilter("id", "in", billIdList);
        billFilter.and(new QFilter("billstatus", "in", Arrays.asList("B", "D")));
        // Only id and billno are loaded. If several bills match, no ordering is requested, so
        // which one comes back is not fixed.
        return BILL_HELPER.queryOne("id,billno", new QFilter[]{billFilter});
    }
}
