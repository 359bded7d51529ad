// Stand-in for the platform type kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository: reads haos_adminorgstruct.
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgStructRepository {

    private static final AdminOrgStructRepository INSTANCE = new AdminOrgStructRepository();

    private final HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");

    public static AdminOrgStructRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 组织(boid)在给定日期生效的有效历史架构行(iscurrentversion "0"、datastatus "1"/"2"，bsed <= 日期 <= bsled，按天比较)，structproject 加载为引用对象。
     * 返回整行，fields 中的字段都在其中。
     */
    public DynamicObject[] queryHISEffStructInfoByOrgId(String fields, Long orgBoId, Date date) {
        Date day = AdminOrgHisDynamicUtils.dateWithoutTime(date);
        return structHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg", "=", orgBoId),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "in", Arrays.asList("1", "2")),
                new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day)});
    }
}
