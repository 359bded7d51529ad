/*
 * Eagerly created singleton that loads revision log records from the homs_adminorgreviselog entity
 * by id.
 */
package kd.hr.homs.business.service.domain.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织修订日志 仓储
 */
public class AdminOrgReviseLogRepository {

    /**
     * 组织修订日志实体
     */
    private static final String ENTITY_NAME = "homs_adminorgreviselog";

    private static final AdminOrgReviseLogRepository INSTANCE = new AdminOrgReviseLogRepository();

    /**
     * A single service helper bound to the log entity, shared by every caller through the
     * singleton.
     */
    private final HRBaseServiceHelper reviseLogHelper = new HRBaseServiceHelper(ENTITY_NAME);

    private AdminOrgReviseLogRepository() {
    }

    public static AdminOrgReviseLogRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 根据修订日志id加载修订日志，含修订明细（entryentity）和修订前组织（orgentryentity）
     *
     * @param logIds 修订日志id集合
     * @return 修订日志
     */
    public DynamicObject[] loadLogInfoById(Set<Long> logIds) {
        // Loads full objects rather than selected fields; ids with no stored log simply produce no
        // element.
        return reviseLogHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", logIds)});
    }
}
