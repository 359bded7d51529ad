/*
 * Rejects an info-change or parent-change row while an operate task listed in the cache model is
 * running on the same org, on one of its ancestors or on one of its descendants. Ancestry comes
 * from comparing prefixes of structlongnumber, the org's own value being loaded from
 * haos_adminorgdetail by its boid. The first matching task returns a single message straight away,
 * so the result never holds more than one entry. Every other change type, and a row that matches
 * no task, gets an empty list.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 行政组织正在执行变更任务校验
 */
public class FastOrgOperateTaskCheckServiceImpl implements IOrgBatchBillCheckService {
    private static final Log LOG = LogFactory.getLog(FastOrgOperateTaskCheckServiceImpl.class);

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(3);
        String changeType = cacheModel.getChangeType();
        // infoEntry,parentEntry
        if (HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            // Tasks are matched against the boid, not adminorg.id.
            Long orgBoId = targetObject.getDynamicObject("adminorg").getLong("boid");
            // 变更组织
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // The org's structlongnumber is read here because the ancestor and descendant tests
            // below compare it with each task's long number.
            DynamicObject adminorgDy = hrBaseServiceHelper.queryOne("id,boid,name,structlongnumber", orgBoId);
            String orgStructLongNumber = adminorgDy.getString("structlongnumber");
            //检查行政组织是否正在执行行政组织变更任务：1.本组织正在执行变更
            //2.上级组织正在执行变更，本组织需同步更新
            //3.下级组织正在执行变更，本组织变更需同步处理下级组织
            DynamicObject[] operateTaskIng = cacheModel.getOperateTaskArr();
            // Tasks are checked in array order, and each branch returns on its first hit. Which
            // message appears can therefore depend on the order of the tasks.
            for (DynamicObject orgOperateTask : operateTaskIng) {
                // 1.该组织正在执行“变更”，请稍后进行操作--本组织
                if (orgBoId.equals(orgOperateTask.getLong("adminorgid.id"))) {
                    result.add(new CalibratorBean("FastOrgOperateTaskCheckServiceImpl_0",
                            ResManager.loadKDString("该组织正在执行“变更”，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。", "FastOrgOperateTaskCheckServiceImpl_0", "odc-homs-business", new Object[0]),
                            new Object[0]));
                    return result;
                }
                String operateTaskStructLongNumber = orgOperateTask.getString("structlongnumber");
                DynamicObject adminorg = orgOperateTask.getDynamicObject("adminorgid");
                if (!orgBoId.equals(adminorg.getLong("id"))) {
                    // 2.上级组织正在执行变更--operateTaskStructLongNumber是orgStructLongNumber的前缀
                    if (orgStructLongNumber.startsWith(operateTaskStructLongNumber)) {
                        result.add(new CalibratorBean("FastOrgOperateTaskCheckServiceImpl_1",
                                ResManager.loadKDString("因上级组织“%1$s”/“%2$s”变更同步更新本组织的信息，该动作尚未完成，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。", "FastOrgOperateTaskCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                                new Object[]{adminorg.getString("name"), adminorg.getString("number")}));
                        return result;
                    }
                    // 3.下级组织正在执行变更--orgStructLongNumber是operateTaskStructLongNumber的前缀
                    if (operateTaskStructLongNumber.startsWith(orgStructLongNumber)) {
                        result.add(new CalibratorBean("FastOrgOperateTaskCheckServiceImpl_2",
                                ResManager.loadKDString("因本组织变更需要同步处理下级组织的信息，但是这些下级组织在组织“%1$s”/“%2$s”变更事务中尚未完成，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。", "FastOrgOperateTaskCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                                new Object[]{adminorg.getString("name"), adminorg.getString("number")}));
                        return result;
                    }
                }
            }
        }
        // Reached when the change type does not apply or when no task relates to this org.
        return result;
    }

}
