/*
 * Checks the organisations picked on an organisation batch-change bill before a disable,
 * parent-change, info-change or split action. Disable, parent and info checks return one localized
 * error text, or null if the action may go ahead; the split check returns one message per failing
 * category, or an empty list. The checks draw on three sources: the bill's own entry collections,
 * admin-org detail records queried by id (name, control org and boid), and entry rows of other
 * batch-change bills still in approval. The single-message checks return at the first failure, so
 * the order of the checks decides which message the user sees.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.OrgChartCheckVO;

public class AdminOrgBatchChartHelper {

    /**
     * Entry kinds read by orgChangeTypeMap, one map key each. In checkDisableOrg this order also
     * sets priority: an org found in both the add and the parent entries is reported as an add
     * conflict. Disable entries are not in this list; they are read separately.
     */
    private static List<String> entryPrefixList = Arrays.asList("add", "parent", "info", "merge", "split");

    /**
     * @Description 检查单据组织是否可以停用
     *
     * @param orgIdSet orgIdSet
     * @param dataEntity dataEntity
     * @return java.lang.String
     */
    public static String checkDisableOrg(Set<Long> orgIdSet, DynamicObject dataEntity) {
        // 查询管理组织名称, 夹带boId出
        AtomicBoolean isRootId = new AtomicBoolean(false);
        // queryAdminOrg sets isRootId when any queried org's boid equals the platform root id. The
        // flag is read only after every other check has passed.
        Map<Long, DynamicObject> orgMap  = queryAdminOrg(orgIdSet, isRootId);
        Map<Long, String> orgIdNameMap = new HashMap<>(orgMap.size());
        Map<Long, Long> orgIdDutyMap = new HashMap<>(orgMap.size());
        // Names taken from the query are overwritten just below by names typed into this bill's
        // entries for the same id, so the bill's pending names are what appear in messages.
        orgMap.forEach((orgId, dy) -> {
            orgIdNameMap.put(orgId, dy.getString("name"));
            orgIdDutyMap.put(orgId, dy.getLong("org.id"));
        });
        // 单据本身组织
        orgIdNameMap.putAll(assembleOrgIdNameMap(dataEntity));
        // 分组参与本单组织, 分类组织
        Map<String, Set<Long>> map = orgChangeTypeMap(orgIdSet, dataEntity);
        // Only the first prefix with a matching org yields a message. Example: orgIdSet {10, 20},
        // with 10 in the add entries and 20 in the parent entries; add comes first, so the text
        // names org 10 only.
        for (String prefix : entryPrefixList) {
            Set<Long> changeOrgIdSet = map.get(prefix);
            if (CollectionUtils.isEmpty(changeOrgIdSet)) {
                continue;
            }
            // All matching orgs of this prefix are joined with commas in the set's iteration
            // order.
            String message = map.get(prefix).stream().map(orgIdNameMap::get).collect(Collectors.joining(","));
            if (HRStringUtils.equals(prefix, "add")) {
                return ResManager.loadKDString("%s存在本单新增组织中，不可停用组织。", "AdminOrgBatchChartHelper_1", "odc-homs-business", message);
            }
            if (HRStringUtils.equals(prefix, "parent")) {
                return ResManager.loadKDString("%s存在本单调整上级中，不可停用组织。", "AdminOrgBatchChartHelper_2", "odc-homs-business", message);
            }
            if (HRStringUtils.equals(prefix, "info")) {
                return ResManager.loadKDString("%s存在本单变更信息中，不可停用组织。", "AdminOrgBatchChartHelper_3", "odc-homs-business", message);
            }
            if (HRStringUtils.equals(prefix, "merge")) {
                return ResManager.loadKDString("%s为本单合并组织中的合并后组织，不可停用组织。", "AdminOrgBatchChartHelper_19", "odc-homs-business", message);
            }
            if (HRStringUtils.equals(prefix, "split")) {
                return ResManager.loadKDString("%s为本单拆分组织中的拆分后组织（非拆分前组织），不可停用组织。", "AdminOrgBatchChartHelper_20", "odc-homs-business", message);
            }
        }
        // 管控组织与当前组织体系下的管控组织
        DynamicObject dutyOrg = dataEntity.getDynamicObject("org");
        // Reached only when no org is referenced by this bill's add, parent, info, merge or
        // split-target entries.
        long dutyOrgId = dutyOrg.getLong("id");
        // Lists every org whose control org (org.id) differs from the bill's org. The Long from
        // the map is unboxed, so values are compared, not references.
        String dutyOrgMessage = orgIdSet.stream()
                .filter(orgId -> orgIdDutyMap.get(orgId) != dutyOrgId)
                .map(orgIdNameMap::get).collect(Collectors.joining(","));
        if (HRStringUtils.isNotEmpty(dutyOrgMessage)) {
            return String.format(
                    Locale.ROOT,
                    ResManager.loadKDString("“%1$s”不在组织体系管理组织“%2$s”下，不可停用组织。",
                            "AdminOrgBatchChartHelper_16", "odc-homs-business"),
                    dutyOrgMessage, dutyOrg.getString("name"));
        }
        // The root check runs last, so an entry or control-org conflict takes precedence even when
        // the root org is selected.
        if (isRootId.get()) {
            return ResManager.loadResFormat("根组织不可操作“停用组织”。","AdminOrgBatchChartHelper_8", "odc-homs-business");
        }
        return null;
    }

    /**
     * @Description 对所有组织按类别进行分组
     *
     * @param orgIdSet orgIdSet
     * @param dataEntity dataEntity
     * @return java.util.Map<java.lang.String, java.util.Set<java.lang.Long>>
     */
    private static Map<String, Set<Long>> orgChangeTypeMap(Set<Long> orgIdSet, DynamicObject dataEntity) {
        Map<String, Set<Long>> map = new HashMap<>();
        entryPrefixList.forEach(prefix -> {
            // Split targets come from AdminOrgBatchChgHelper.getSplitTargetOrgIdSet instead of an
            // entry field, then are cut down to the orgs being checked.
            if (HRStringUtils.equals(prefix, "split")) {
                // 拆分组织切割单据获取组织ID信息, 过滤；单独逻辑
                Set<Long> splitTargetOrgIdSet = AdminOrgBatchChgHelper.getSplitTargetOrgIdSet(dataEntity)
                        .stream().filter(orgIdSet::contains).collect(Collectors.toSet());
                map.put(prefix, splitTargetOrgIdSet);
            } else {
                // The collection name is built from the prefix, for example "entryentity_merge".
                DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection("entryentity_" + prefix);
                // Each set holds only ids that are also in orgIdSet, so a set can be empty.
                // checkDisableOrg skips empty sets.
                map.put(prefix,
                        entities.stream().map(dy -> getEntryOrgId(prefix, dy))
                                .filter(orgIdSet::contains)
                                .collect(Collectors.toSet()));
            }
        });
        return map;
    }

    /**
     * @Description 获取前缀对应orgId
     *
     * @param prefix prefix
     * @param dy dy
     * @return java.lang.Long
     */
    private static Long getEntryOrgId(String prefix, DynamicObject dy) {
        // Add rows hold the org id in add_adminorg directly; the other kinds read the id of a
        // referenced org.
        if (HRStringUtils.equals(prefix, "add")) {
            return dy.getLong("add_adminorg");
        }
        if (HRStringUtils.equals(prefix, "parent")) {
            return dy.getLong("parent_adminorg.id");
        }
        if (HRStringUtils.equals(prefix, "info")) {
            return dy.getLong("info_adminorg.id");
        }
        if (HRStringUtils.equals(prefix, "merge")) {
            return dy.getLong("merge_target_org.id");
        }
        // Any other prefix maps to 0, and "split" is handled before this method is called. A 0 is
        // dropped by the orgIdSet filter unless the set itself contains 0.
        return 0L;
    }

    /**
     * @Description 上级组织校验
     *
     * @param orgIdSet orgIdSet
     * @param dataEntity dataEntity
     * @return java.lang.String
     */
    public static String checkParentOrg(Set<Long> orgIdSet, DynamicObject dataEntity) {
        DynamicObject dutyOrg = dataEntity.getDynamicObject("org");
        Map<Long, String> orgIdNameMap = assembleOrgIdNameMap(dataEntity);
        // 停用组织单据行
        DynamicObjectCollection disableColl = dataEntity.getDynamicObjectCollection("entryentity_disable");
        // Ids of the orgs this bill is disabling. Such an org may not also get a new parent.
        Set<Long> disOrgIdSet = disableColl.stream()
                .map(dy -> dy.getLong("disable_adminorg.id")).collect(Collectors.toSet());
        // In-approval rows from other bills are loaded once for all orgs, before the loop.
        DynamicObject[] billOrgArr = queryBillOrg(orgIdSet);
        // 查询管理组织名称, 夹带boId出
        AtomicBoolean isRootId = new AtomicBoolean(false);
        Map<Long, DynamicObject> orgMap = queryAdminOrg(orgIdSet, isRootId);
        // Returns at the first org that fails, so with several failing orgs the set's iteration
        // order decides which one is reported.
        for (Long orgId : orgIdSet) {
            DynamicObject adminOrg  = orgMap.get(orgId);
            String orgName = orgIdNameMap.get(orgId);
            // Falls back to the stored name when no entry of this bill names the org.
            if (HRStringUtils.isEmpty(orgName)) {
                orgName = adminOrg.getString("name");
            }
            // Checks run in this order for each org: disabled in this bill, different control org,
            // in an approving bill.
            if (disOrgIdSet.contains(orgId)) {
                return String.format(Locale.ROOT,
                        ResManager.loadResFormat("%s存在本单停用组织中，不可调整上级。","AdminOrgBatchChartHelper_5", "odc-homs-business"),
                        orgName);
            }
            if (adminOrg.getLong("org.id") != dutyOrg.getLong("id")) {
                return String.format(Locale.ROOT,
                        ResManager.loadKDString("“%1$s”不在组织体系管理组织“%2$s”下，不可调整上级。",
                                "AdminOrgBatchChartHelper_17", "odc-homs-business"),
                        orgName, dutyOrg.getString("name"));
            }
            // Matches this org against the rows from queryBillOrg; a non-empty text means another
            // bill in approval already covers it.
            String message = checkBillOrg(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT, orgId, orgName, billOrgArr);
            if (HRStringUtils.isNotEmpty(message)) {
                return message;
            }
        }
        // The root check runs after all orgs pass, so a per-org error wins over it.
        if (isRootId.get()) {
            return ResManager.loadResFormat("根组织不可操作“调整上级”。","AdminOrgBatchChartHelper_9", "odc-homs-business");
        }
        return null;
    }

    /**
     * @Description 变更信息校验
     *
     * @param orgIdSet orgIdSet
     * @param dataEntity dataEntity
     * @return java.lang.String
     */
    public static String checkInfoOrg(Set<Long> orgIdSet, DynamicObject dataEntity) {
        DynamicObject dutyOrg = dataEntity.getDynamicObject("org");
        Map<Long, String> orgIdNameMap = assembleOrgIdNameMap(dataEntity);
        DynamicObject[] billOrgArr = queryBillOrg(orgIdSet);
        // Passes null for the flag, because the info check has no root restriction.
        Map<Long, DynamicObject> orgMap = queryAdminOrg(orgIdSet, null);
        for (Long orgId : orgIdSet) {
            DynamicObject adminOrg  = orgMap.get(orgId);
            String orgName = orgIdNameMap.get(orgId);
            if (HRStringUtils.isEmpty(orgName)) {
                orgName = adminOrg.getString("name");
            }
            if (adminOrg.getLong("org.id") != dutyOrg.getLong("id")) {
                return String.format(Locale.ROOT,
                        ResManager.loadKDString("“%1$s”不在组织体系管理组织“%2$s”下，不可变更信息。",
                                "AdminOrgBatchChartHelper_18", "odc-homs-business"),
                        orgName, dutyOrg.getString("name"));
            }
            String message = checkBillOrg(OrgBatchChgBillConstants.CHANGE_TYPE_INFO, orgId, orgName, billOrgArr);
            if (HRStringUtils.isNotEmpty(message)) {
                return message;
            }
        }
        return null;
    }

    /**
     * @Description 检查组织存在批量分组未审核单据中
     *
     * @param changeType changeType
     * @param orgId orgId
     * @param orgName orgName
     * @param billOrgArr billOrgArr
     * @return java.lang.String
     */
    private static String checkBillOrg(Long changeType, Long orgId, String orgName,
                                       DynamicObject[] billOrgArr) {
        // Stays null when no row matches, or when changeType is neither the parent nor the info
        // type, even if a row matches.
        String result = null;
        for (DynamicObject dy : billOrgArr) {
            // The long from getLong is boxed for equals, so ids are compared by value.
            if (!orgId.equals(dy.getLong("adminorg.id"))) {
                continue;
            }
            String changeTypeName = dy.getString("changetype.name");
            // Without a name from the caller, the org name stored on the matching row is used.
            if (HRStringUtils.isEmpty(orgName)) {
                orgName = dy.getString("adminorg.name");
            }
            if (OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(changeType)) {
                result = String.format(Locale.ROOT,
                        ResManager.loadResFormat("“%1$s”存在审批中的“%2$s”记录，不可调整上级。",
                                "AdminOrgBatchChartHelper_6", "odc-homs-business"),
                        orgName, changeTypeName);
            } else if (OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(changeType)) {
                result = String.format(Locale.ROOT,
                        ResManager.loadResFormat("“%1$s”存在审批中的“%2$s”记录，不可变更信息。",
                                "AdminOrgBatchChartHelper_7", "odc-homs-business"),
                        orgName, changeTypeName);
            }
            // Stops at the first matching row. Example: org 5 appears in two approving rows, and
            // only the first row's changetype.name is put in the message.
            break;
        }
        return result;
    }

    /**
     * @Description 组装组织名称Map
     *
     * @param dataEntity dataEntity
     * @return java.util.Map<java.lang.Long,java.lang.String>
     */
    private static Map<Long, String> assembleOrgIdNameMap(DynamicObject dataEntity) {
        // Fills the map in the order add, parent, info, disable, and a later put replaces an
        // earlier one. If org 7 has an info row and a disable row, the disable row's name is kept.
        Map<Long, String> orgIdNameMap = com.google.common.collect.Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection addColl = dataEntity.getDynamicObjectCollection("entryentity_add");
        // Add rows read the id as a plain long and take the new name typed on the row.
        addColl.forEach(dy -> orgIdNameMap.put(dy.getLong("add_adminorg"), dy.getString("add_name")));

        DynamicObjectCollection parentColl = dataEntity.getDynamicObjectCollection("entryentity_parent");
        parentColl.forEach(dy -> orgIdNameMap.put(dy.getLong("parent_adminorg.id"), dy.getString("parent_name")));

        DynamicObjectCollection infoColl = dataEntity.getDynamicObjectCollection("entryentity_info");
        infoColl.forEach(dy -> orgIdNameMap.put(dy.getLong("info_adminorg.id"), dy.getString("info_name")));

        DynamicObjectCollection disableColl = dataEntity.getDynamicObjectCollection("entryentity_disable");
        // Disable rows carry no typed name, so the referenced org's own name is used.
        disableColl.forEach(dy -> orgIdNameMap.put(dy.getLong("disable_adminorg.id"),
                dy.getString("disable_adminorg.name")));
        return orgIdNameMap;
    }

    /**
     * @Description 查询管理组织名称
     *
     * @param orgIdSet orgIdSet
     * @param isRootId isRootId
     * @return java.util.Map<java.lang.Long,java.lang.String>
     */
    public static Map<Long, String> queryAdminOrgByOrgIdSet(Set<Long> orgIdSet, AtomicBoolean isRootId) {
        QFilter adminFilter = new QFilter("id", "in", orgIdSet);
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection(
                "id,boid,name", new QFilter[]{adminFilter});
        // isRootId is dereferenced without a null check, so callers must pass an instance.
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(1);
        for (DynamicObject dy : orgColl) {
            result.put(dy.getLong("id"), dy.getString("name"));
            // The root test uses boid, not id.
            if (PlatformRootUtils.getLongRootIdOfPlatform() == dy.getLong("boid")) {
                isRootId.set(true);
            }
        }
        return result;
    }

    /**
     * @Description 查询管理组织
     *
     * @param orgIdSet orgIdSet
     * @param isRootId isRootId, 可为null
     * @return java.util.Map<java.lang.Long, kd.bos.dataentity.entity.DynamicObject>
     */
    private static Map<Long, DynamicObject> queryAdminOrg(Set<Long> orgIdSet, AtomicBoolean isRootId) {
        QFilter adminFilter = new QFilter("id", "in", orgIdSet);
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection(
                "id,boid,name,org.id", new QFilter[]{adminFilter});
        // Keyed by id, holding the raw row (id, boid, name, org.id). Ids with no record are
        // absent, so get returns null for them.
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(1);
        for (DynamicObject dy : orgColl) {
            result.put(dy.getLong("id"), dy);
            // Unlike queryAdminOrgByOrgIdSet, this method accepts a null flag and then skips the
            // root test.
            if (isRootId != null && PlatformRootUtils.getLongRootIdOfPlatform() == dy.getLong("boid")) {
                isRootId.set(true);
            }
        }
        return result;
    }

    /**
     * @Description 查询审批中单据里包含指定组织的单据行
     *
     * @param orgIdSet orgIdSet
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public static DynamicObject[] queryBillOrg(Set<Long> orgIdSet) {
        // 提交且未审核单据
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Only bills whose auditstatus is B or D are read here.
        QFilter auditFilter = new QFilter("auditstatus", "in", Arrays.asList("B", "D"));
        DynamicObjectCollection billColl = baseServiceHelper.queryOriginalCollection("id", new QFilter[]{auditFilter});
        List<Long> billIdList = billColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 编码为空的组织单据行
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // Narrows entry rows to those bills and to the requested orgs.
        QFilter entryFilter = new QFilter("billid", "in", billIdList);
        entryFilter.and(new QFilter("adminorg", "in", orgIdSet));
        // Loads full entry objects, so checkBillOrg can read changetype.name and adminorg.name,
        // and keeps only rows whose number field is empty.
        return Arrays.stream(entryHelper.loadDynamicObjectArray(new QFilter[]{entryFilter})).filter(entry -> HRStringUtils.isEmpty(entry.getString("number"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
    }

    /**
     * 拆分组织
     * 1、选定组织下无未结束的拆分组织记录
     * 2、选定组织下无未结束的合并组织记录
     * 3、选定组织下无其他未结束的在途调整
     * 4、选定组织须处于启用状态
     *
     * @param billDy    单据实体
     * @param orgList 选中的组织信息集合
     * @param splitOriginId 需排除的拆分来源ID
     * @return 直接返回错误提示
     */
    public static List<String> checkSplitOrg(DynamicObject billDy, List<OrgChartCheckVO> orgList,
                                             Long splitOriginId) {
        // The VO set is deduplicated by org id; messages still use each VO's own name.
        Set<Long> orgIdSet = orgList.stream().map(OrgChartCheckVO::getOrgId).collect(Collectors.toSet());
        // Orgs in rows of other bills in progress. The current bill is excluded by id so it does
        // not flag itself.
        Set<Long> processBillSet = queryBillByOrg(billDy.getLong("id"), orgIdSet);
        // 存在拆分组织记录
        Set<Long> splitOrgSet = getMergeAndSplitOrg(billDy.getDynamicObjectCollection("entryentity_split"),
                "to_split_org", "split_target_org", splitOriginId);
        // 存在合并组织记录
        Set<Long> mergeOrgSet = getMergeAndSplitOrg(billDy.getDynamicObjectCollection("entryentity_merge"),
                "merge_target_org", "to_merge_org", null);
        // All categories are checked and reported together; each failing category adds at most one
        // message.
        List<String> errInfoList = new ArrayList<>(orgList.size());
        // 按类型分类组织
        List<String> splitOrgNames = new ArrayList<>(orgList.size());
        List<String> mergeOrgNames = new ArrayList<>(orgList.size());
        List<String> processBillNames = new ArrayList<>(orgList.size());
        List<String> disableNames = new ArrayList<>(orgList.size());
        // One org can land in several categories and then appears in several messages.
        for (OrgChartCheckVO org : orgList) {
            if (splitOrgSet.contains(org.getOrgId())) {
                splitOrgNames.add(org.getOrgName());
            }
            if (mergeOrgSet.contains(org.getOrgId())) {
                mergeOrgNames.add(org.getOrgName());
            }
            if (processBillSet.contains(org.getOrgId())) {
                processBillNames.add(org.getOrgName());
            }
            // Enable code "0" is treated as not enabled; any other value passes.
            if ("0".equals(org.getEnable())) {
                disableNames.add(org.getOrgName());
            }
        }
        // 拆分组织存在在途
        if (splitOrgNames.size() != 0) {
            // Lists every org of the category, joined with commas.
            errInfoList.add(ResManager.loadKDString("%s存在拆分组织记录，不可操作“拆分组织”。",
                    "AdminOrgBatchChartHelper_12", "odc-homs-business", String.join(",", splitOrgNames)));
        }
        // 合并组织存在在途
        if (mergeOrgNames.size() != 0) {
            errInfoList.add(ResManager.loadKDString("%s存在合并组织记录，不可操作“拆分组织”。",
                    "AdminOrgBatchChartHelper_13", "odc-homs-business", String.join(",", mergeOrgNames)));
        }
        // 其他在途
        if (processBillNames.size() != 0) {
            errInfoList.add(ResManager.loadKDString("%s存在其他在途调整，不可操作“拆分组织”。",
                    "AdminOrgBatchChartHelper_14", "odc-homs-business", String.join(",", processBillNames)));
        }
        // 停用的组织
        if (disableNames.size() != 0) {
            errInfoList.add(ResManager.loadKDString("%s业务状态不为“已启用”，不可操作“拆分组织”。",
                    "AdminOrgBatchChartHelper_15", "odc-homs-business", String.join(",", disableNames)));
        }
        // An empty list means the split may proceed.
        return errInfoList;
    }

    /**
     * 查询除当前单据外, 状态为B、D的调整单中涉及的组织
     *
     * @return 在途单据行中的组织ID集合
     */
    private static Set<Long> queryBillByOrg(Long billId, Set<Long> orgIdSet) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Filters bills on billstatus B or D, whereas queryBillOrg filters on auditstatus and also
        // checks the row number.
        QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
        // Drops the bill being edited, so its own rows are not counted as in progress.
        auditFilter.and("id", "!=", billId);

        DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id", auditFilter.toArray());
        List<Long> billIdList = billColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 在途单据行
        HRBaseServiceHelper entityHelp = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entityFilter = new QFilter("billid", "in", billIdList);
        entityFilter.and(new QFilter("adminorg", "in", orgIdSet));
        DynamicObjectCollection entityCol = entityHelp.queryOriginalCollection("adminorg", entityFilter.toArray());
        // Only the org ids are returned; which bill or change type holds them is not kept.
        return entityCol.stream().map(dy -> dy.getLong("adminorg")).collect(Collectors.toSet());
    }

    /**
     * 在合并/拆分单据分别获取合并/拆分组织
     *
     * @param entityCol    单据行集合
     * @param propertyName 单选组织字段名
     * @param multiPropertyName    多选组织字段名
     * @param splitOriginId    需排除的拆分来源ID
     * @return 合并/拆分组织Id
     */
    private static Set<Long> getMergeAndSplitOrg(DynamicObjectCollection entityCol, String propertyName,
                                                 String multiPropertyName, Long splitOriginId) {
        // Merge and split entries both yield org ids here: the split call passes to_split_org with
        // split_target_org, and the merge call passes merge_target_org with to_merge_org.
        Set<Long> set = new HashSet<>(16);
        for (DynamicObject entityDy : entityCol) {
            // With a null splitOriginId nothing is skipped, as in the merge call. Otherwise the
            // Long is unboxed and compared by value, so the entries of the split being re-edited
            // are left out.
            if (splitOriginId != null && splitOriginId == entityDy.getLong("split_origin_id")) {
                continue;
            }
            // A single-select org field; an empty field adds nothing.
            DynamicObject orgDy = entityDy.getDynamicObject(propertyName);
            if (orgDy != null) {
                set.add(orgDy.getLong("id"));
            }
            DynamicObjectCollection col = entityDy.getDynamicObjectCollection(multiPropertyName);
            if (col != null) {
                // Each element of the multi-select field wraps the org in fbasedataid, and that
                // org's id is collected.
                col.forEach(dy -> set.add(dy.getDynamicObject("fbasedataid").getLong("id")));
            }
        }
        return set;
    }
}
