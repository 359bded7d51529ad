/*
 * Static queries used by quick org maintenance: cooperation team details by id, and the current
 * version of an administrative org by boid.
 */
package kd.hr.homs.business.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织快速维护 查询帮助类
 */
public class AdminOrgFastChgHelper {

    private AdminOrgFastChgHelper() {
    }

    /**
     * 查询协作组织信息（组织团队 haos_orgteam）
     *
     * @param cooporgteamIds 协作组织id（可重复）
     * @return 协作组织 id、首次生效日期 firstbsed、名称 name；只含所传id的数据，不为null
     */
    public static DynamicObject[] getCoopInfoByIds(List<Long> cooporgteamIds) {
        HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_orgteam");
        // Returns only the three listed fields; repeated ids in the list still produce one row per
        // stored team.
        return orgTeamHelper.query("id,firstbsed,name", new QFilter[] {new QFilter("id", "in", cooporgteamIds)});
    }

    /**
     * 按boid查询行政组织的当前版本
     *
     * @param boId 行政组织boid
     * @return 当前版本（iscurrentversion = "1"），含 id、boid、name、tobedisableflag；不存在时为null
     */
    public static DynamicObject getOrgDyById(Long boId) {
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter filter = new QFilter("boid", "=", boId);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        // Restricted to the current version, so at most the single live row per boid is expected.
        return adminOrgHelper.queryOne("id,boid,name,tobedisableflag", new QFilter[] {filter});
    }
}
