package kd.hr.homs.business.service.application;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 组织修订日志 服务
 */
public interface IAdminOrgReviseLogApplication {

    /**
     * 拼组一页修订日志的修订内容
     *
     * @param pageData 列表当前页数据，每行含修订日志id与修订明细id（entryentity.id）
     * @return 修订明细id -> 修订内容
     */
    Map<Long, String> getLogContent(DynamicObjectCollection pageData);

    /**
     * 记录修订日志
     */
    void writeLog();

    /**
     * 在新页签中打开修订日志列表
     *
     * @param view 当前视图
     * @param orgIdSet 行政组织id集合
     */
    void openLogList(IFormView view, Set<Long> orgIdSet);
}
