/*
 * Maps an audit status code to a view strategy that adjusts a batch admin-org form view. A private
 * holder lazily fills one shared static map on first access, and every public method looks codes
 * up through it. A code with no entry, including null, finds no strategy: one method logs a
 * warning, one returns false, and one returns null.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 行政组织批量操作用户界面策略上下文
 */
public class AdminOrgBatchViewStrategyContext {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgBatchViewStrategyContext.class);
    /**
     * Filled once by the holder and never cleared here, so its emptiness decides whether
     * registration runs.
     */
    private static Map<String, IAdminOrgBatchViewStrategy> strategyMap = new HashMap<>(16);

    /**
     * 根据审核状态处理行政组织批量操作单据界面的字段
     * @param auditStatus 审核状态
     * @param formView 视图
     */
    public static void handleViewElementByAuditStatus(String auditStatus, IFormView formView) {
        // Going through the holder makes sure the map is populated before the lookup.
        IAdminOrgBatchViewStrategy batchViewStrategy = StrategyInstanceHolder.getStrategyMapInstance().get(auditStatus);
        if (batchViewStrategy != null) {
            LOGGER.info("handleViewElementByAuditStatus batchViewStrategy type:{}", batchViewStrategy.getClass().getName());
            batchViewStrategy.handleViewElement(formView);
            LOGGER.info("handleViewElementByAuditStatus handleViewElement end!");
        } else {
            LOGGER.warn("{} strategy handle view element class is null !", auditStatus);
        }
    }

    /**
     * 根据审核状态判断界面是否可编辑
     * @param auditStatus 审核状态
     * @param formView 视图
     * @return 是否可编辑，无对应策略时为false
     */
    public static boolean isEdit(String auditStatus, IFormView formView) {
        IAdminOrgBatchViewStrategy batchViewStrategy = StrategyInstanceHolder.getStrategyMapInstance().get(auditStatus);
        if (batchViewStrategy != null) {
            return batchViewStrategy.isEdit(formView);
        } else {
            // A status without a strategy is treated as not editable.
            return false;
        }
    }

    public static IAdminOrgBatchViewStrategy getAdminOrgBatchViewStrategy(String auditStatus) {
        return StrategyInstanceHolder.getStrategyMapInstance().get(auditStatus);
    }

    private static class StrategyInstanceHolder {
        /**
         * Synchronized so that concurrent first calls cannot both see the empty map and register
         * entries at once; later calls only take the lock and skip the fill.
         */
        static synchronized Map<String, IAdminOrgBatchViewStrategy> getStrategyMapInstance() {
            if (strategyMap.isEmpty()) {
                //暂存
                strategyMap.put("A", new AdminOrgBatchSaveViewStrategy());
                //被驳回
                strategyMap.put("G", new AdminOrgBatchRejectToSubmitViewStrategy());
                //已提交
                strategyMap.put("B", new AdminOrgBatchSubmitViewStrategy());
                //已生效
                strategyMap.put("C", new AdminOrgBatchAuditViewStrategy());
                //审核中
                strategyMap.put("D", new AdminOrgBatchAuditingViewStrategy());
                // Uses the same strategy class as "C", as a separate instance.
                strategyMap.put("E", new AdminOrgBatchAuditViewStrategy());
                //已废弃
                strategyMap.put("F", new AdminOrgBatchDiscardViewStrategy());
            }
            return strategyMap;
        }
    }
}
