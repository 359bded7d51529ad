// Stand-in for the platform type kd.hr.haos.business.domain.repository.adorg.AdOrgRepository: reads haos_adminorgdetail.
package kd.hr.haos.business.domain.repository.adorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdOrgRepository {

    private static final AdOrgRepository INSTANCE = new AdOrgRepository();

    private final HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");

    public static AdOrgRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 给定boid的组织的当前版本行。
     */
    public DynamicObject[] queryBaseFieldAdminOrgByIdList(List<Long> boIds) {
        return adminOrgHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boIds),
                new QFilter("iscurrentversion", "=", "1")});
    }
}
