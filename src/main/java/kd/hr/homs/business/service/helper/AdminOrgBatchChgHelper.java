/*
 * Static queries that load what the batch org maintenance bill needs while saving, validating and
 * setting page state. Version rows are loaded by version id and returned keyed by id, while
 * cooperation, company, group and department data are looked up by boid and keyed by boid. The
 * remaining helpers read split targets from a bill, build an empty haos_adminorghr object filled
 * from one bill row for the coding rule, and check the current user's modify permission. Every
 * method builds its own service helper, so no state is kept between calls.
 */
package kd.hr.homs.business.service.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * <p>组织批量维护单辅助类</p>
 * 保存时读取组织基本信息、协作关系及集团/公司/部门信息，校验时组装编码规则对象、取拆分后组织，
 * 页面状态判断时查询当前用户的修改权限。
 * <p>
 * Maps named "OrgId2..." other than the basic info are keyed by the org's boid, as the save
 * helper reads them.
 */
public class AdminOrgBatchChgHelper {

    /**
     * Holds only static methods, so instances are never needed.
     */
    private AdminOrgBatchChgHelper() {
    }

    /**
     * 按行政组织版本id查询组织基本信息
     *
     * @param adminOrgIds 行政组织id(haos_adminorgdetail.id)
     * @return id - 完整加载的行政组织对象
     */
    public static Map<Long, DynamicObject> getOrgId2BasicInfoDynMapByIds(List<Long> adminOrgIds) {
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Loads full objects, so callers can read any field without a second query.
        DynamicObject[] adminOrgDys = adminOrgHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", adminOrgIds)});
        // If the store returns the same id twice, the merge function keeps the first object
        // instead of throwing on a duplicate key.
        return Arrays.stream(adminOrgDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * 查询组织的协作关系(启用、当前版本)
     *
     * @param boIds 行政组织boid
     * @return boid - 该组织的协作关系(haos_orgteamcooprel)
     */
    public static Map<Long, List<DynamicObject>> getOrgId2CoopDynsMap(List<Long> boIds) {
        HRBaseServiceHelper coopRelHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        // Only enabled rows of the current version count, so disabled or historical cooperation
        // relations are left out.
        QFilter coopFilter = new QFilter("org", "in", boIds);
        coopFilter.and(new QFilter("enable", "=", "1"));
        coopFilter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] coopDys = coopRelHelper.loadDynamicObjectArray(new QFilter[]{coopFilter});
        // Groups by the org's id, which here is the boid passed in; orgs without any matching
        // relation are absent from the map, not mapped to an empty list.
        return Arrays.stream(coopDys).collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
    }

    /**
     * 查询组织的公司信息
     *
     * @param boIds 行政组织boid
     * @return boid - 公司信息(companytype, industrytype)
     */
    public static Map<Long, DynamicObject> getOrgId2CompanyDynMap(List<Long> boIds) {
        return queryOrgInfoByBoIds("haos_adminorgcompany", boIds);
    }

    /**
     * 查询组织的集团信息
     *
     * @param boIds 行政组织boid
     * @return boid - 集团信息(groupvision, groupleader, groupmission)
     */
    public static Map<Long, DynamicObject> getOrgId2GroupDynMap(List<Long> boIds) {
        return queryOrgInfoByBoIds("haos_adminorggroup", boIds);
    }

    /**
     * 查询组织的部门信息
     *
     * @param boIds 行政组织boid
     * @return boid - 部门信息(departmenttype)
     */
    public static Map<Long, DynamicObject> getOrgId2DepartmentDynMap(List<Long> boIds) {
        return queryOrgInfoByBoIds("haos_adminorgdepartment", boIds);
    }

    /**
     * 按组织boid(adminorg字段)查询组织的分组信息，每个组织取一行
     */
    private static Map<Long, DynamicObject> queryOrgInfoByBoIds(String entityNumber, List<Long> boIds) {
        // The three public boid lookups share this query, differing only in the entity they read.
        HRBaseServiceHelper orgInfoHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] orgInfoDys = orgInfoHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("adminorg", "in", boIds)});
        // At most one row is kept per org: when several rows share an adminorg, the first one
        // returned wins.
        return Arrays.stream(orgInfoDys)
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * 按id查询行政组织
     *
     * @param fields 查询字段，如"id,sourcevid"
     * @param ids    行政组织id
     * @return 行政组织对象数组
     */
    public static DynamicObject[] getOrgDyById(String fields, List<Long> ids) {
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Unlike the basic-info lookup, this query returns only the requested fields, so reading
        // any other field from the results is not possible.
        return adminOrgHelper.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 获取单据拆分分录中的拆分后组织id
     *
     * @param bill 单据(页面结构)
     * @return 拆分后组织id集合
     */
    public static Set<Long> getSplitTargetOrgIdSet(DynamicObject bill) {
        // Flattens the multi-select target column of every split row; the set removes duplicates,
        // so an org chosen as a target in two split rows appears once.
        return bill.getDynamicObjectCollection("entryentity_split").stream()
                .flatMap(splitEntry -> splitEntry.getDynamicObjectCollection("split_target_org").stream())
                .map(targetOrg -> targetOrg.getLong("fbasedataid.id"))
                .collect(Collectors.toSet());
    }

    /**
     * 根据单据行组装行政组织(haos_adminorghr)对象，用于编码规则
     *
     * @param entryRow 单据行(homs_batchorgentity结构)
     * @return haos_adminorghr对象
     */
    public static DynamicObject getAdminorgHrDy(DynamicObject entryRow) {
        // Starts from an empty object of the haos_adminorghr structure and copies only id, number,
        // name and org; every other field keeps its default.
        DynamicObject adminorgHrDy = new HRBaseServiceHelper("haos_adminorghr").generateEmptyDynamicObject();
        adminorgHrDy.set("id", entryRow.getLong("id"));
        adminorgHrDy.set("number", entryRow.getString("number"));
        // The raw name value is passed on instead of a string, so whatever type the row holds,
        // such as multi-language text, is kept.
        adminorgHrDy.set("name", entryRow.get("name"));
        adminorgHrDy.set("org", entryRow.getLong("org.id"));
        return adminorgHrDy;
    }

    /**
     * 当前用户是否有该实体的修改权限
     *
     * @param entityNumber 实体标识
     * @return 有修改权限-true
     */
    public static boolean getIsHasModifyPerm(String entityNumber) {
        HRBaseServiceHelper permHelper = new HRBaseServiceHelper("bos_userpermission");
        // Permission is checked for the user of the current request, not for any user passed in.
        QFilter permFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        permFilter.and(new QFilter("entity", "=", entityNumber));
        permFilter.and(new QFilter("permitem", "=", "modify"));
        // A single existence check: any matching permission row for this user, entity and the
        // "modify" item gives true.
        return permHelper.isExists(permFilter);
    }
}
