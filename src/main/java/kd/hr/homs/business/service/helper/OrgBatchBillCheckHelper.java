/*
 * Static queries and calculations used by the batch org adjustment checks: current and valid
 * historical versions of administrative orgs, in-transit bill rows, position counts, org type
 * names and business-unit codes, turned into maps, DTOs and cycle beans. Two private filter
 * builders, currentVersionFilter and hisVersionFilter, define which version rows count, and most
 * version queries go through them. In-transit bill data is read fresh on every call: bills in
 * status B or D, then their homs_batchorgentity rows, each converted by toBillOrgDto. Cycle checks
 * take a starting relation plus all known relations grouped by source org and walk them depth
 * first, returning the path that closes the loop.
 */
package kd.hr.homs.business.service.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.business.service.validcommon.StructCycleOrgBean;

/**
 * 行政组织批量调整校验的查询与计算
 * <p>
 * 行政组织版本（haos_adminorgdetail）：当前版本行 iscurrentversion 为 "1" 且 id 等于 boid；
 * 历史版本行 iscurrentversion 为 "0"，有效的历史版本 datastatus 为 "1"/"2"、initstatus 为 "2"。
 * 在途单据：homs_orgbatchchgbill.billstatus 为 B（已提交）或 D（审核中）。
 */
public class OrgBatchBillCheckHelper {

    /**
     * 失效日期的最大值 2999-12-31，表示至今
     */
    public static final Date lastDate = new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();

    /**
     * Version table of administrative orgs, shared by the current-version and historical-version
     * queries below.
     */
    private static final String ADMINORG_ENTITY = "haos_adminorgdetail";

    /**
     * Day-level text format used for every date comparison here; with a zero-padded four-digit
     * year, comparing these strings orders dates correctly.
     */
    private static final String DAY_PATTERN = "yyyy-MM-dd";

    /**
     * Text form of lastDate; an end date whose day text equals this counts as open-ended, whatever
     * its time of day.
     */
    private static final String LAST_DAY = "2999-12-31";

    /**
     * 停用组织的启用下级：下级boid -> 名称，及这些下级启用到的日期
     */
    public static class EnableSubValidate {

        /** 下级boid -> 名称 */
        private final Map<Long, String> boidToNames = new LinkedHashMap<>();

        /** 下级启用到的日期（各下级失效日期中最晚的一个） */
        private Date endTime;

        /**
         * Returns the map itself rather than a copy, so changes made by callers show up in this
         * object.
         */
        public Map<Long, String> getBoidToNames() {
            return boidToNames;
        }

        /**
         * Null when the parent had no child rows, since the value is only set while iterating
         * children.
         */
        public Date getEndTime() {
            return endTime;
        }
    }

    /**
     * 组织id是否无效（为空或为0）
     *
     * @return 无效-true
     */
    public static boolean isValidateOrgId(Long id) {
        // True for null or 0; any other value, including a negative one, gives false.
        return id == null || id == 0L;
    }

    /**
     * 基础资料的 id -> 名称
     *
     * @param entity 基础资料实体，如 haos_orgchangetype
     * @param fields "id,name"：第一个字段为键，第二个为值
     */
    public static Map<Long, String> queryBaseDataInfo(String entity, String fields) {
        // fields must hold at least two comma-separated names or reading the second one throws;
        // names after the second are still queried but ignored, and trimming lets "id, name" work.
        String[] fieldArr = fields.split(",");
        String keyField = fieldArr[0].trim();
        String valueField = fieldArr[1].trim();
        // The empty filter array reads every row of the entity.
        DynamicObjectCollection coll = new HRBaseServiceHelper(entity).queryOriginalCollection(fields, new QFilter[0]);
        Map<Long, String> result = new HashMap<>(coll.size());
        for (DynamicObject dy : coll) {
            // If two rows share a key, the later one overwrites the earlier.
            result.put(dy.getLong(keyField), dy.getString(valueField));
        }
        return result;
    }

    /**
     * 当前已停用的组织（当前版本 enable 为 "0"）
     *
     * @param boIds 组织boid
     * @return 其中已停用组织的boid
     */
    public static Set<Long> queryCurrentDisableOrgIdSet(Set<Long> boIds) {
        QFilter filter = currentVersionFilter(boIds);
        // Only current versions that are disabled count; the set collapses any repeated boid.
        filter.and(new QFilter("enable", "=", "0"));
        DynamicObjectCollection coll = new HRBaseServiceHelper(ADMINORG_ENTITY)
                .queryOriginalCollection("boid", new QFilter[]{filter});
        return coll.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     * 在某日已停用的组织（覆盖该日的有效历史版本 enable 为 "0"）
     *
     * @param boIds 组织boid
     * @param date  日期
     * @return 其中在该日已停用组织的boid
     */
    public static Set<Long> queryDisableOrgBoIdSet(Set<Long> boIds, Date date) {
        QFilter filter = hisVersionFilter(boIds);
        filter.and(new QFilter("enable", "=", "0"));
        // Both bounds are inclusive: a version running 2024-01-01 to 2024-06-30 matches a date of
        // 2024-06-30.
        filter.and(new QFilter("bsed", "<=", date));
        filter.and(new QFilter("bsled", ">=", date));
        DynamicObjectCollection coll = new HRBaseServiceHelper(ADMINORG_ENTITY)
                .queryOriginalCollection("boid", new QFilter[]{filter});
        return coll.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     * 组织当前版本的id：boid -> 当前版本（iscurrentversion 为 "1"）的id。没有当前版本的boid不在结果中。
     */
    public static Map<Long, Long> queryNewBoIdOrgIdMap(Set<Long> boIds) {
        DynamicObjectCollection coll = new HRBaseServiceHelper(ADMINORG_ENTITY)
                .queryOriginalCollection("id,boid", new QFilter[]{currentVersionFilter(boIds)});
        Map<Long, Long> result = new HashMap<>(coll.size());
        // Expects one current version per boid; if several exist, the last row read wins.
        coll.forEach(dy -> result.put(dy.getLong("boid"), dy.getLong("id")));
        return result;
    }

    /**
     * 组织当前（最新版本）的生效日期
     *
     * @param boIdToBsed boid -> 分录上组织版本的生效日期
     * @return boid -> 最新版本的生效日期；没有版本的组织取传入的日期
     */
    public static Map<Long, Date> getOrgInfoLatestBsed(Map<Long, Date> boIdToBsed) {
        // Example: an entry date of 2024-01-01 with a latest valid historical version starting
        // 2024-05-01 yields 2024-05-01, and a boid with no valid historical version keeps
        // 2024-01-01.
        Map<Long, DynamicObject> latestVersions = queryLatestVersions(boIdToBsed.keySet());
        Map<Long, Date> result = new HashMap<>(boIdToBsed.size());
        boIdToBsed.forEach((boId, bsed) -> {
            DynamicObject version = latestVersions.get(boId);
            result.put(boId, version == null ? bsed : version.getDate("bsed"));
        });
        return result;
    }

    /**
     * 同 {@link #getOrgInfoLatestBsed(Map)}，供快速调整使用
     *
     * @param openApiFlag 是否来自外部OpenAPI（"1"），不影响结果
     */
    public static Map<Long, Date> getOrgInfoLatestBsed(Map<Long, Date> boIdToBsed, String openApiFlag) {
        return getOrgInfoLatestBsed(boIdToBsed);
    }

    /**
     * 组织的启用岗位数（hbpm_positionhr，adminorg 为组织boid）
     *
     * @return boid -> 启用岗位数，没有岗位的组织不在结果中
     */
    public static Map<Long, Long> getPositionCountByOrg(List<Long> boIds) {
        QFilter filter = new QFilter("adminorg", "in", boIds);
        // Only enabled positions are counted.
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection coll = new HRBaseServiceHelper("hbpm_positionhr")
                .queryOriginalCollection("adminorg", new QFilter[]{filter});
        // Counts come back as Long; an org with no enabled position has no entry at all, rather
        // than a 0.
        return coll.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg"), Collectors.counting()));
    }

    /**
     * 上级boid -> 启用下级的boid集合（可修改）
     *
     * @param parentToChildren 上级boid -> 下级版本行（boid,name,parentorg,bsed,bsled）
     */
    public static Map<Long, Set<Long>> getParentOrgIdOrgIdSetMap(Map<Long, List<DynamicObject>> parentToChildren) {
        Map<Long, Set<Long>> result = new HashMap<>(parentToChildren.size());
        parentToChildren.forEach((parentBoId, children) -> result.put(parentBoId,
                children.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toCollection(HashSet::new))));
        return result;
    }

    /**
     * 上级boid -> 启用下级的名称及启用到的日期
     *
     * @param parentToChildren 上级boid -> 下级版本行（boid,name,parentorg,bsed,bsled）
     */
    public static Map<Long, EnableSubValidate> getParentOrg2SubNames(Map<Long, List<DynamicObject>> parentToChildren) {
        Map<Long, EnableSubValidate> result = new HashMap<>(parentToChildren.size());
        parentToChildren.forEach((parentBoId, children) -> {
            EnableSubValidate subValidate = new EnableSubValidate();
            for (DynamicObject child : children) {
                // LinkedHashMap keeps first-seen order; a later row for the same boid replaces the
                // name but not the position.
                subValidate.boidToNames.put(child.getLong("boid"), child.getString("name"));
                Date bsled = child.getDate("bsled");
                // A missing end date or any end on 2999-12-31 is normalized to lastDate, so
                // open-ended children compare as the latest possible end.
                if (bsled == null || LAST_DAY.equals(formatDay(bsled))) {
                    bsled = lastDate;
                }
                // Keeps the latest end among the children: ends of 2024-03-31 and 2024-06-30 give
                // 2024-06-30, and a child with no end makes it lastDate.
                if (subValidate.endTime == null || bsled.after(subValidate.endTime)) {
                    subValidate.endTime = bsled;
                }
            }
            result.put(parentBoId, subValidate);
        });
        return result;
    }

    /**
     * 期间的显示文本，如 "2024-01-01~至今"
     */
    public static String getTimeSpan(Date start, Date end) {
        // Example: start 2024-01-01 with end 2024-06-30 gives "2024-01-01~2024-06-30"; a null
        // start leaves nothing before the "~".
        String endText = end == null || LAST_DAY.equals(formatDay(end))
                ? ResManager.loadKDString("至今", "OrgBatchBillCheckHelper_0", "odc-homs-business")
                : formatDay(end);
        return (start == null ? "" : formatDay(start)) + "~" + endText;
    }

    /**
     * 版本行（bsed,bsled）在检查日期当天或之后是否仍存在
     *
     * @param checkDate 检查日期
     * @param row       带 bsled 的版本行
     * @return 失效日期不早于检查日期-true
     */
    public static boolean isExistsHisInterval(Date checkDate, DynamicObject row) {
        Date bsled = row.getDate("bsled");
        // A null end counts as open-ended; comparison is by day, so with checkDate 2024-05-10 an
        // end of 2024-05-10 gives true and 2024-05-09 false. checkDate must not be null.
        return bsled == null || formatDay(bsled).compareTo(formatDay(checkDate)) >= 0;
    }

    /**
     * 页签标识 -> 页签名称
     */
    public static Map<String, String> assembleMultiEntryName() {
        // LinkedHashMap keeps the enum's declaration order for the tabs.
        Map<String, String> result = new LinkedHashMap<>();
        for (EntryEntityEnum entryEntityEnum : EntryEntityEnum.values()) {
            result.put(entryEntityEnum.getEntryKey(), entryEntityEnum.getEntryName());
        }
        return result;
    }

    /**
     * 根组织允许的行政组织类型名称，如 "集团、公司"
     */
    public static String groupCompanyStr() {
        // The order of names follows the iteration order of the constant id set.
        return queryOrgTypeStdNames(OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU);
    }

    /**
     * 四级模型允许的行政组织类型名称
     *
     * @param buOrgId 业务单元id（各业务单元使用同一模型）
     * @return level4_above_group、level4_above_company、level4_lower_company、level4_lower_dept -> 类型名称
     */
    public static Map<String, String> queryAdminOrgTypeNameMap(Long buOrgId) {
        // Each of the four keys runs its own query against the type-standard table.
        Map<String, String> result = new HashMap<>(4);
        result.put("level4_above_group", queryOrgTypeStdNames(OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP));
        result.put("level4_above_company", queryOrgTypeStdNames(OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY));
        result.put("level4_lower_company", queryOrgTypeStdNames(OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY));
        result.put("level4_lower_dept", queryOrgTypeStdNames(OrgBatchCheckConstants.LEVEL4_LOWER_DEPT));
        return result;
    }

    /**
     * 行政组织类型id -> 行政组织类型标准id
     */
    public static Map<Long, Long> queryOrgTypeTypeStdIdMap() {
        // Reads every org type with no filter; a type without a standard maps to the id the store
        // returns for an empty reference.
        DynamicObjectCollection coll = new HRBaseServiceHelper("haos_adminorgtype")
                .queryOriginalCollection("id,adminorgtypestd.id", new QFilter[0]);
        Map<Long, Long> result = new HashMap<>(coll.size());
        for (DynamicObject dy : coll) {
            result.put(dy.getLong("id"), dy.getLong("adminorgtypestd.id"));
        }
        return result;
    }

    /**
     * 行政组织类型，找不到时为 null
     */
    public static DynamicObject queryOrgTypeById(long id) {
        return new HRBaseServiceHelper("haos_adminorgtype").loadDynamicObject(new QFilter("id", "=", id));
    }

    /**
     * 业务单元组织（bos_org_structure，未冻结）中已使用的编码，排除组织自身（bos_org.id 即组织boid）
     *
     * @param boIds   组织boid
     * @param numbers 编码
     * @return 已被其他业务单元组织使用的编码
     */
    public static Set<String> queryBosOrgNumberSet(Set<Long> boIds, Set<String> numbers) {
        // Null codes are dropped before building the filter.
        List<String> numberList = numbers.stream().filter(Objects::nonNull).collect(Collectors.toList());
        QFilter filter = new QFilter("isfreeze", "=", "0");
        filter.and(new QFilter("org.number", "in", numberList));
        // Excludes the orgs' own records, so an org that keeps its own code is not reported as
        // clashing.
        filter.and(new QFilter("org.id", "not in", boIds));
        DynamicObjectCollection coll = new HRBaseServiceHelper("bos_org_structure")
                .queryOriginalCollection("org.number", new QFilter[]{filter});
        return coll.stream().map(dy -> dy.getString("org.number")).collect(Collectors.toSet());
    }

    /**
     * 组织详情（当前版本）
     */
    public static DynamicObject[] batchQueryOrgDetailInfoById(Set<Long> boIds) {
        // Loads full current-version objects for the given boids.
        return new HRBaseServiceHelper(ADMINORG_ENTITY).loadDynamicObjectArray(new QFilter[]{currentVersionFilter(boIds)});
    }

    /**
     * 组装起始关系：组织 -> 目标组织（上级或协作组织），自生效日期起至今
     */
    public static CycleOrgBean assembleCycleOrg(Long orgId, Long targetOrgId, Date effectDate) {
        // The relation runs open-ended from the effect date to lastDate.
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(targetOrgId);
        cycleOrg.setBsed(effectDate);
        cycleOrg.setBsled(lastDate);
        return cycleOrg;
    }

    /**
     * 从起始关系的目标组织出发，沿关系（org -> coopOrg）查找回到起始组织的路径
     *
     * @param start          起始关系
     * @param orgIdToRelations 关系，按关系的出发组织分组
     * @param checkDate      true：只走期间与起始关系重叠的关系
     * @return 构成环的关系（第一个为从目标组织出发的关系）；目标即起始组织时为起始关系本身；没有环时为空
     */
    public static Deque<CycleOrgBean> containsCycle(CycleOrgBean start, Map<Long, List<CycleOrgBean>> orgIdToRelations,
                                                    boolean checkDate) {
        Deque<CycleOrgBean> path = new ArrayDeque<>();
        // An org pointing at itself is a one-element cycle, returned without any search.
        if (Objects.equals(start.getOrgId(), start.getCoopOrgId())) {
            path.add(start);
            return path;
        }
        // The walk starts at the target org with a fresh visited set for each call; an empty
        // result means no loop.
        findCycle(start, start.getCoopOrgId(), orgIdToRelations, checkDate, new HashSet<>(), path);
        return path;
    }

    private static boolean findCycle(CycleOrgBean start, Long orgId, Map<Long, List<CycleOrgBean>> orgIdToRelations,
                                     boolean checkDate, Set<Long> visited, Deque<CycleOrgBean> path) {
        // Each org is expanded at most once per search; reaching it again returns false, which
        // stops endless walking around loops not involving the start org.
        if (!visited.add(orgId)) {
            return false;
        }
        for (CycleOrgBean relation : orgIdToRelations.getOrDefault(orgId, Collections.emptyList())) {
            // With date checking on, relations whose period does not overlap the start relation's
            // period are skipped.
            if (checkDate && !isOverLap(relation.getBsed(), relation.getBsled(), start.getBsed(), start.getBsled())) {
                continue;
            }
            // The relation is pushed before recursing and popped on failure, so on success the
            // deque holds exactly the chain. Example: start A→B with relations B→C and C→A gives
            // path [B→C, C→A].
            path.addLast(relation);
            if (Objects.equals(relation.getCoopOrgId(), start.getOrgId())
                    || findCycle(start, relation.getCoopOrgId(), orgIdToRelations, checkDate, visited, path)) {
                return true;
            }
            path.removeLast();
        }
        return false;
    }

    /**
     * 从起始关系的上级出发，在同一架构方案内沿上级关系查找回到起始组织的路径
     *
     * @param start          起始关系
     * @param orgIdToRelations 关系，按组织分组
     * @param checkDate      true：只走期间与起始关系重叠的关系
     * @return 构成环的关系（第一个为从上级出发的关系）；上级即组织本身时为起始关系本身；没有环时为空
     */
    public static Deque<StructCycleOrgBean> containsStructCycle(StructCycleOrgBean start,
                                                                Map<Long, List<StructCycleOrgBean>> orgIdToRelations,
                                                                boolean checkDate) {
        Deque<StructCycleOrgBean> path = new ArrayDeque<>();
        if (Objects.equals(start.getOrgId(), start.getParentId())) {
            path.add(start);
            return path;
        }
        findStructCycle(start, start.getParentId(), orgIdToRelations, checkDate, new HashSet<>(), path);
        return path;
    }

    private static boolean findStructCycle(StructCycleOrgBean start, Long orgId,
                                           Map<Long, List<StructCycleOrgBean>> orgIdToRelations, boolean checkDate,
                                           Set<Long> visited, Deque<StructCycleOrgBean> path) {
        if (!visited.add(orgId)) {
            return false;
        }
        for (StructCycleOrgBean relation : orgIdToRelations.getOrDefault(orgId, Collections.emptyList())) {
            // Relations from another structure project are skipped, so a loop is only reported
            // inside one project.
            if (!Objects.equals(relation.getStructproject(), start.getStructproject())) {
                continue;
            }
            if (checkDate && !isOverLap(relation.getBsed(), relation.getBsled(), start.getBsed(), start.getBsled())) {
                continue;
            }
            path.addLast(relation);
            // Same push-recurse-pop walk as findCycle, following parent ids: start A under B with
            // B under A in the same project returns [B→A].
            if (Objects.equals(relation.getParentId(), start.getOrgId())
                    || findStructCycle(start, relation.getParentId(), orgIdToRelations, checkDate, visited, path)) {
                return true;
            }
            path.removeLast();
        }
        return false;
    }

    /**
     * 上级组织在某日各架构方案下的长编码（haos_adminorgstruct 的有效历史版本）
     *
     * @return 每个上级、每个架构方案一条：orgId 为上级boid，structproject，structLongNumber
     */
    public static List<StructCycleOrgBean> queryParentOrgColl(Date date, Set<Long> parentBoIds) {
        // Valid historical structure versions covering the date, both bounds inclusive.
        QFilter filter = new QFilter("adminorg", "in", parentBoIds);
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        filter.and(new QFilter("bsed", "<=", date));
        filter.and(new QFilter("bsled", ">=", date));
        DynamicObjectCollection coll = new HRBaseServiceHelper("haos_adminorgstruct").queryOriginalCollection(
                "adminorg,parentorg,structproject,structlongnumber,bsed,bsled", new QFilter[]{filter});
        List<StructCycleOrgBean> result = new ArrayList<>(coll.size());
        for (DynamicObject dy : coll) {
            StructCycleOrgBean bean = new StructCycleOrgBean();
            // orgId holds the queried org's boid and parentId that org's own parent, in the same
            // shape as the relations containsStructCycle walks.
            bean.setOrgId(dy.getLong("adminorg"));
            bean.setParentId(dy.getLong("parentorg"));
            bean.setStructproject(dy.getLong("structproject"));
            bean.setStructLongNumber(dy.getString("structlongnumber"));
            bean.setBsed(dy.getDate("bsed"));
            bean.setBsled(dy.getDate("bsled"));
            result.add(bean);
        }
        return result;
    }

    /**
     * 上级下的已生效组织名称，每个组织每种语言一条（localeId、name、orgId、orgBoId、parentOrgBoId）
     *
     * @param parentBoIds 上级boid
     * @param date        日期
     * @param fromDate    true：该日及以后存在的版本；false：覆盖该日的版本
     */
    public static List<OrgBatchCheckDto> queryAdminOrgLocaleNames(Set<Long> parentBoIds, Date date, boolean fromDate) {
        QFilter filter = new QFilter("parentorg", "in", parentBoIds);
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        filter.and(new QFilter("initstatus", "=", "2"));
        filter.and(new QFilter("enable", "=", "1"));
        // Every version must end on or after the date; with fromDate true a version running from
        // 2024-06-01 still counts for a date of 2024-05-01, with false it is excluded because it
        // starts later.
        filter.and(new QFilter("bsled", ">=", date));
        if (!fromDate) {
            filter.and(new QFilter("bsed", "<=", date));
        }
        DynamicObject[] versions = new HRBaseServiceHelper(ADMINORG_ENTITY)
                .query("id,boid,name,parentorg", new QFilter[]{filter});
        List<OrgBatchCheckDto> result = new ArrayList<>();
        for (DynamicObject version : versions) {
            ILocaleString names = version.getLocaleString("name");
            // One DTO per locale in the name, each carrying that locale's text.
            names.forEach((localeId, name) -> {
                OrgBatchCheckDto dto = new OrgBatchCheckDto();
                dto.setOrgId(version.getLong("id"));
                dto.setOrgBoId(version.getLong("boid"));
                dto.setParentOrgBoId(version.getLong("parentorg.id"));
                dto.setLocaleId(localeId);
                dto.setName(name);
                result.add(dto);
            });
        }
        return result;
    }

    /**
     * 在途单据中上级（id）下的组织名称，每行每种语言一条
     */
    public static List<OrgBatchCheckDto> queryBillOrgLocaleNames(Set<Long> parentOrgIds) {
        // Matches on the parent's version id; the next method matches on the parent's boid
        // instead.
        return queryBillOrgLocaleNamesMatching(dto -> parentOrgIds.contains(dto.getParentOrgId()));
    }

    /**
     * 在途单据中上级（boid）下的组织名称，每行每种语言一条
     */
    public static List<OrgBatchCheckDto> queryBillOrgLocaleNamesByParentBoId(Set<Long> parentBoIds) {
        return queryBillOrgLocaleNamesMatching(dto -> parentBoIds.contains(dto.getParentOrgBoId()));
    }

    /**
     * 在途单据（B、D）的分组织数据，每行 homs_batchorgentity 一条
     */
    public static List<OrgBatchCheckDto> queryBillOrgList() {
        Map<Long, DynamicObject> bills = queryInTransitBills();
        List<OrgBatchCheckDto> result = new ArrayList<>();
        for (DynamicObject row : loadBillOrgRows(bills.keySet())) {
            // The lookup always finds a bill, because rows were loaded by exactly these bill ids.
            result.add(toBillOrgDto(row, bills.get(row.getLong("billid"))));
        }
        return result;
    }

    private static List<OrgBatchCheckDto> queryBillOrgLocaleNamesMatching(Predicate<OrgBatchCheckDto> parentMatch) {
        Map<Long, DynamicObject> bills = queryInTransitBills();
        List<OrgBatchCheckDto> result = new ArrayList<>();
        for (DynamicObject row : loadBillOrgRows(bills.keySet())) {
            DynamicObject bill = bills.get(row.getLong("billid"));
            // A throwaway DTO is built only to test the parent; rows under other parents are
            // skipped.
            if (!parentMatch.test(toBillOrgDto(row, bill))) {
                continue;
            }
            row.getLocaleString("name").forEach((localeId, name) -> {
                // A new DTO per locale, because setting the locale and name changes the object.
                OrgBatchCheckDto dto = toBillOrgDto(row, bill);
                dto.setLocaleId(localeId);
                dto.setName(name);
                result.add(dto);
            });
        }
        return result;
    }

    /**
     * 在途单据：id -> 单据（id,billno,effdt）
     */
    private static Map<Long, DynamicObject> queryInTransitBills() {
        // Bills in status B or D count as in transit; LinkedHashMap keeps the query order.
        DynamicObjectCollection coll = new HRBaseServiceHelper("homs_orgbatchchgbill").queryOriginalCollection(
                "id,billno,effdt", new QFilter[]{new QFilter("billstatus", "in", Arrays.asList("B", "D"))});
        Map<Long, DynamicObject> bills = new LinkedHashMap<>(coll.size());
        for (DynamicObject bill : coll) {
            bills.put(bill.getLong("id"), bill);
        }
        return bills;
    }

    private static DynamicObject[] loadBillOrgRows(Collection<Long> billIds) {
        // The bill id key set is copied into a list before it goes into the filter.
        return new HRBaseServiceHelper("homs_batchorgentity")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("billid", "in", new ArrayList<>(billIds))});
    }

    /**
     * 一行 homs_batchorgentity 的分组织数据
     *
     * @param row  homs_batchorgentity 行
     * @param bill 所属单据（billno、effdt）
     */
    public static OrgBatchCheckDto toBillOrgDto(DynamicObject row, DynamicObject bill) {
        OrgBatchCheckDto dto = new OrgBatchCheckDto();
        String billNo = bill.getString("billno");
        Date effectDate = bill.getDate("effdt");
        long orgId = row.getLong("adminorg.id");
        long adminOrgBoid = row.getLong("adminorgboid");
        // The row's own boid wins when set; when it is 0 the boid of the referenced version is
        // used, so adminorgboid 0 with adminorg.boid 1001 gives 1001.
        long orgBoId = adminOrgBoid != 0L ? adminOrgBoid : row.getLong("adminorg.boid");
        dto.setBillId(row.getLong("billid"));
        dto.setBillNo(billNo);
        dto.setEntryId(row.getLong("id"));
        dto.setOrgId(orgId);
        dto.setOrgBoId(orgBoId);
        // Both boid fields of the DTO get the same resolved value, and the two parent boid fields
        // below likewise share one value.
        dto.setAdminOrgBoid(orgBoId);
        dto.setParentOrgId(row.getLong("parentorg.id"));
        dto.setParentOrgBoId(row.getLong("parentorg.boid"));
        dto.setAfterParentBoId(row.getLong("parentorg.boid"));
        dto.setChangeTypeId(row.getLong("changetype.id"));
        dto.setName(row.getString("name"));
        dto.setNumber(row.getString("number"));
        dto.setTobeDisableFlag(row.getBoolean("tobedisableflag"));
        dto.setOrgTypeId(row.getLong("adminorgtype.id"));
        dto.setEstablishmentDate(row.getDate("establishmentdate"));
        dto.setEffectDate(effectDate);
        List<StructCycleOrgBean> structBeans = new ArrayList<>();
        for (DynamicObject structEntry : row.getDynamicObjectCollection("struct_project_entry")) {
            long parentId = structEntry.getLong("struct_parent_org.id");
            // Structure rows without a parent are skipped, so they never take part in structure
            // cycle checks.
            if (parentId == 0L) {
                continue;
            }
            StructCycleOrgBean bean = new StructCycleOrgBean();
            bean.setOrgId(orgId);
            bean.setParentId(parentId);
            bean.setStructproject(structEntry.getLong("struct_project.id"));
            bean.setBillNo(billNo);
            // Each structure relation runs from the bill's effect date to lastDate and carries the
            // bill number for reporting.
            bean.setBsed(effectDate);
            bean.setBsled(lastDate);
            structBeans.add(bean);
        }
        dto.setStructCycleOrgBeans(structBeans);
        return dto;
    }

    /**
     * boid -> 生效日期最晚的有效历史版本（id,boid,bsed）
     */
    private static Map<Long, DynamicObject> queryLatestVersions(Set<Long> boIds) {
        DynamicObjectCollection coll = new HRBaseServiceHelper(ADMINORG_ENTITY)
                .queryOriginalCollection("id,boid,bsed", new QFilter[]{hisVersionFilter(boIds)});
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject version : coll) {
            DynamicObject latest = result.get(version.getLong("boid"));
            // Keeps the version with the latest start date; on a tie the first row read stays.
            if (latest == null || version.getDate("bsed").after(latest.getDate("bsed"))) {
                result.put(version.getLong("boid"), version);
            }
        }
        return result;
    }

    /**
     * 组织的当前版本行
     */
    private static QFilter currentVersionFilter(Set<Long> boIds) {
        QFilter filter = new QFilter("boid", "in", boIds);
        // Current versions only: one live row per org.
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        return filter;
    }

    /**
     * 组织的有效历史版本
     */
    private static QFilter hisVersionFilter(Set<Long> boIds) {
        QFilter filter = new QFilter("boid", "in", boIds);
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        // Valid history only: the effect status set plus initstatus "2" leaves out rows that are
        // not yet effective or not yet initialized.
        filter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        filter.and(new QFilter("initstatus", "=", "2"));
        return filter;
    }

    /**
     * 行政组织类型标准的名称，按给定顺序以"、"连接
     */
    private static String queryOrgTypeStdNames(Set<Long> stdIds) {
        DynamicObjectCollection coll = new HRBaseServiceHelper("haos_adminorgtypestd")
                .queryOriginalCollection("id,name", new QFilter[]{new QFilter("id", "in", new ArrayList<>(stdIds))});
        Map<Long, String> idToName = new HashMap<>(coll.size());
        for (DynamicObject dy : coll) {
            idToName.put(dy.getLong("id"), dy.getString("name"));
        }
        StringJoiner joiner = new StringJoiner("、");
        // Iterates in the caller's set order; ids with no stored standard are skipped, and no
        // match at all gives an empty string.
        for (Long stdId : new LinkedHashSet<>(stdIds)) {
            if (idToName.containsKey(stdId)) {
                joiner.add(idToName.get(stdId));
            }
        }
        return joiner.toString();
    }

    /**
     * 两个期间（按日，空值表示不限）是否重叠
     */
    private static boolean isOverLap(Date bsed, Date bsled, Date otherBsed, Date otherBsled) {
        // Both ends are inclusive at day level and a null end means unlimited: [2024-01-01,
        // 2024-03-31] overlaps [2024-03-31, 2999-12-31], but [2024-01-01, 2024-03-30] does not.
        boolean startsBeforeOtherEnds = bsed == null || otherBsled == null
                || formatDay(bsed).compareTo(formatDay(otherBsled)) <= 0;
        boolean endsAfterOtherStarts = bsled == null || otherBsed == null
                || formatDay(bsled).compareTo(formatDay(otherBsed)) >= 0;
        return startsBeforeOtherEnds && endsAfterOtherStarts;
    }

    private static String formatDay(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; formatting uses
        // the JVM's default time zone.
        return new SimpleDateFormat(DAY_PATTERN).format(date);
    }
}
