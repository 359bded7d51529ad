/*
 * Validates the administrative-organization numbers entered on a batch change bill and returns one
 * CalibratorBean per failed rule instead of throwing. check collects the org ids, business-object
 * ids and numbers of this bill's rows from the cache model. It then queries effective orgs
 * elsewhere that use the same numbers, builds lookups from other in-flight bills, and gets a set
 * of numbers already used by business units. Next it walks every entry except the disable, merge
 * and split entries and tests each row. isExistsAdminNumber decides whether a row's date falls
 * inside a found record's interval and returns the first hit in an AdminNumberCheckParam.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 1. 分录【行政组织编码】存在性校验： - 如果编码不存在于haos_adminorgdetail与任何行政组织单据中，校验通过 
 * - 如果当前编码通过编码规则生成（关联编码规则），则不需要校验【当前编码是否存在于haos_adminorgdetail】，直接生成编码即可。
 * <p>
 * 2. 分录【行政组织编码】唯一性校验： - 在同一张单据中，编码不允许重复 - 编码不能存在于数据库表haos_adminorgdetail中
 * <p>
 * 3. 分录【行政组织编码】内置分割符校验： 如：!!
 */
public class OrgBatchUniqueNumberCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Returns every error found; an empty list means the bill passed. One row can add several
     * beans, for example an in-bill duplicate that also contains "!".
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {

        // Maps entry key to the tab's display name, which is the first argument of every message
        // below.
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();

        // 1.当前组织所有的组织id、boId与编码
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        // The three sets serve different purposes. orgIdSet drops other-bill rows for orgs already
        // on this bill, boIdSet keeps this bill's own orgs out of the history query, and numberSet
        // limits both lookups to the numbers in use here.
        int ownEnableOrgSize = ownEnableOrgList.size();
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgSize);
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgSize);
        Set<String> numberSet = Sets.newHashSetWithExpectedSize(ownEnableOrgSize);
        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            orgIdSet.add(dto.getOrgId());
            boIdSet.add(dto.getOrgBoId());
            numberSet.add(dto.getNumber());
        }

        // 1.查询生效的组织
        Map<String, List<DynamicObject>> numberOrgsMap = queryAdminOrgColl(numberSet, boIdSet);

        // 2.校验当前分录中的行政组织编码在其他行政组织中是否已存在
        // 2.1 当前组织的编码重复的部分
        Set<String> ownNumberSet = Sets.newHashSetWithExpectedSize(10);
        // key为行政组织编码，value为同一编码的多个行政组织
        Map<String, List<OrgBatchCheckDto>> numberObjMap =
            ownEnableOrgList.stream().filter(dto -> HRStringUtils.isNotEmpty(dto.getNumber()))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getNumber));

        // A number counts as duplicated inside the bill only when two or more rows share it. For
        // example, two rows numbered "A01" put "A01" into ownNumberSet, and each of those rows
        // later gets message _1.
        numberObjMap.forEach((k, v) -> {
            if (v.size() > 1) {
                ownNumberSet.add(k);
            }
        });

        // 2.2 编码重复的部分，排除当前组织编码重复的部分
        Map<String, String> billNumberMap = cacheModel.getBillOrgList().stream()
            .filter(dto -> !cacheModel.getCurrentBillId().equals(dto.getBillId())) // 排除当前单据
            .filter(dto -> !orgIdSet.contains(dto.getOrgId())) // 排除已经生效的组织
            .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getBillNo, (v1, v2) -> v1));

        // 同一编码 + 变动项
        Map<String, Long> billChangeType = cacheModel.getBillOrgList().stream()
            .filter(dto -> !cacheModel.getCurrentBillId().equals(dto.getBillId())) // 排除当前单据
            .filter(dto -> !orgIdSet.contains(dto.getOrgId())) // 排除已经生效的组织
            .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getChangeTypeId, (v1, v2) -> v1));

        // The three maps share the same filters and the keep-first merge function, and they walk
        // the same list in the same order. For a given number they therefore describe the same
        // first matching row of another bill: its bill number, its change type and its whole dto.
        Map<String, OrgBatchCheckDto> billChangeMap = cacheModel.getBillOrgList().stream()
            .filter(dto -> !cacheModel.getCurrentBillId().equals(dto.getBillId())) // 排除当前单据
            .filter(dto -> !orgIdSet.contains(dto.getOrgId())) // 排除已经生效的组织
            .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, dto -> dto, (v1, v2) -> v1));

        // 2.3 行政组织业务单元中重复的部分
        Set<String> bosOrgNumberSet = OrgBatchBillCheckHelper.queryBosOrgNumberSet(boIdSet, numberSet);

        // 3.组装相关的错误
        List<CalibratorBean> result = new ArrayList<>();
        // 获取所有分录的标识
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        for (String entryKey : entryKeys) {

            // 3.1 排除3个单据体
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
                || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                // Rows in the disable, merge and split entries are not checked by this service.
                continue;
            }

            String entryName = multiEntryNameMap.get(entryKey);
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                String orgNumber = dynamicObject.getString("number");
                // Messages prefer the name of the referenced existing org over the row's own name
                // field, so an existing org is reported under its current name.
                String originalName = null;
                if (dynamicObject.get("adminorg") != null) {
                    originalName = dynamicObject.getString("adminorg.name");
                }
                String orgName = dynamicObject.getString("name");
                long changeType = dynamicObject.getLong("changetype.id");
                if (StringUtils.isEmpty(orgNumber)) {
                    DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(dynamicObject);
                    // The code rule is looked up for haos_adminorghr using this row's org id. A
                    // blank number is accepted only when the row is an addition and such a rule
                    // exists, because the number can then be generated.
                    boolean codeRuleExistFlag = CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy,
                        String.valueOf(dynamicObject.getString("org.id")));
                    // 行政组织编码不能为空：新增且存在编码规则时除外
                    if (!(changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD && codeRuleExistFlag)) {
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_4",
                                ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织编码不能为空，请填写。",
                                    "OrgBatchUniqueNumberCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                                new Object[] {entryName, originalName != null ? originalName : orgName}));
                    }
                }

                // This branch and the blank-number branch above are exclusive, so a blank number
                // gets at most message _4.
                if (!StringUtils.isEmpty(orgNumber)) {

                    // Built once here but added only for the in-bill duplicate case in 3.3; every
                    // other rule creates its own bean.
                    CalibratorBean bean = new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_1",
                            ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织编码已存在，请修改。",
                                "OrgBatchUniqueNumberCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                            new Object[] {entryName, originalName != null ? originalName : orgName});

                    // 3.2 重复的编码 在某一编码有效期内进行校验
                    List<DynamicObject> numberDys = numberOrgsMap.getOrDefault(orgNumber, new ArrayList<>());
                    // By default the bill's effect date is tested. A new org is tested at its
                    // establishment date instead, because that is when its number starts to be
                    // used.
                    Date checkDate = cacheModel.getEffectDate();
                    // 新增时取成立日期
                    if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                        checkDate = dynamicObject.getDate("establishmentdate");
                    }
                    // A number with no history gets an empty list, and the result then reports
                    // not-existing.
                    AdminNumberCheckParam isExists = isExistsAdminNumber(checkDate, numberDys);
                    if (isExists.isExists()) {
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_5",
                            ResManager.loadKDString("“%1$s”页签下“%2$s”：在“%3$s”期间，行政组织编码已存在，请修改。",
                                "OrgBatchUniqueNumberCheckServiceImpl_5", "odc-homs-business", new Object[0]),
                            new Object[] {entryName, originalName != null ? originalName : orgName,
                                OrgBatchBillCheckHelper.getTimeSpan(isExists.getStartTime(), isExists.getEndTime())}));
                    }

                    // 3.3 当前组织编码重复的部分
                    if (ownNumberSet.contains(orgNumber)) {
                        // Every row in a duplicate group gets this message, so two rows with "A01"
                        // yield two errors.
                        result.add(bean);
                    }

                    // 3.4 其他单据中重复的部分
                    if (billNumberMap.containsKey(orgNumber)) {
                        // a.本系统单据检查，如果存在了，提示单据中存在同一编号的多个组织，只能变更其中一种，不能同时变更多种。
                        if (billChangeMap.get(orgNumber) != null
                            && !Objects.equals(changeType, OrgBatchChgBillConstants.CHANGE_TYPE_ADD)
                            && Objects.equals(billChangeMap.get(orgNumber).getOrgBoId(),
                                dynamicObject.get("adminorg") != null ? dynamicObject.getLong("adminorg.boid") : 0L)) {

                            // Case a: the number sits in another bill on the same business object,
                            // and this row is not an addition, so the same org would be changed
                            // twice. The message names that bill and the entry that its change
                            // type maps to.
                            Long type = billChangeType.get(orgNumber);
                            result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_8",
                                ResManager.loadKDString(
                                    "“%1$s”页签下“%2$s”：已存在单据“%3$s”的“%4$s”中，不允许同时对组织进行多种变动操作。",
                                    "OrgBatchUniqueNumberCheckServiceImpl_8", "odc-homs-business", new Object[0]),
                                new Object[] {entryName, originalName != null ? originalName : orgName,
                                    billNumberMap.get(orgNumber),
                                    BillEntryHelperEnum.getEntryDescriptionByChangeType(type)}));
                        }
                        // b.本系统单据中检查到存在的话，则提示单据中存在同一编号的组织，可能存在冲突。
                        else if (billChangeMap.get(orgNumber) != null
                            && !Objects.equals(billChangeMap.get(orgNumber).getOrgBoId(),
                                dynamicObject.get("adminorg") != null ? dynamicObject.getLong("adminorg.boid") : 0L)) {
                            // Case b: another bill uses the number for a different business
                            // object. When the business object is the same and this row is an
                            // addition, neither case applies and nothing is added.
                            result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_2",
                                ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织编码“%3$s”已存在在途单据“%4$s”中，请修改。",
                                    "OrgBatchUniqueNumberCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                                new Object[] {entryName, originalName != null ? originalName : orgName, orgNumber,
                                    billNumberMap.get(orgNumber)}));
                        }
                    }

                    // 3.5 行政组织业务单元中重复的部分
                    if (bosOrgNumberSet.contains(orgNumber)) {
                        // bosOrgNumberSet came from the helper using the same bo-id and number
                        // sets, so this test needs no per-row query.
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_3",
                            ResManager.loadKDString(
                                "“%1$s”页签下“%2$s”：行政组织编码在“基础服务云>企业建模>组织管理>行政组织/业务单元”中已存在，请修改。",
                                "OrgBatchUniqueNumberCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                            new Object[] {entryName, originalName != null ? originalName : orgName}));
                    }

                    // 3.6 行政组织编码分割符校验!
                    if (orgNumber.contains("!") || orgNumber.contains("！")) {
                        // Both the ASCII "!" and the full-width "！" are rejected.
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_9",
                            ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织编码不允许有特殊的分隔符（!），请修改。",
                                "OrgBatchUniqueNumberCheckServiceImpl_9", "odc-homs-business", new Object[0]),
                            new Object[] {entryName, originalName != null ? originalName : orgName}));
                    }
                }
            }
        }

        return result;
    }

    /**
     * 4.查询其他已生效行政组织中相同编码的记录，按编码分组
     */
    private Map<String, List<DynamicObject>> queryAdminOrgColl(Set<String> numberSet, Set<Long> boIdSet) {

        // The query keeps records whose number is one of this bill's numbers, whose boid is not
        // one of this bill's orgs (so a row never clashes with its own history), whose initstatus
        // is "2", and whose datastatus is in the effect set.
        QFilter adminFilter = new QFilter("number", "in", numberSet);
        adminFilter.and(new QFilter("boid", "not in", boIdSet));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Only number, bsed and bsled are loaded; bsled is later read as the end of the reported
        // period.
        DynamicObjectCollection orgColl =
            adminHelper.queryOriginalCollection("number,bsed,bsled", new QFilter[] {adminFilter});

        // Keys are a subset of numberSet; numbers with no match are absent, which check handles
        // with getOrDefault.
        return orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));
    }

    /**
     * 5.检查当前时间是否在行政组织编码存在区间中
     * 
     * @param numberDys 编码日期对象
     */
    private AdminNumberCheckParam isExistsAdminNumber(Date checkDate, List<DynamicObject> numberDys) {
        // Records are tested in query order, and the first record whose interval contains
        // checkDate decides the result.
        for (DynamicObject dy : numberDys) {
            boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            // 一旦存在了，就结束校验
            if (isExists) {
                // The start reported is checkDate itself, not the record's bsed. So the period
                // shown in message _5 runs from the checked date to the record's bsled.
                return new AdminNumberCheckParam(checkDate, dy.getDate("bsled"), isExists);
            }
        }

        // With no match both dates are null; check reads them only when isExists is true.
        return new AdminNumberCheckParam(null, null, false);
    }

    /**
     * Result holder for isExistsAdminNumber. The two dates are meaningful only when isExists is
     * true.
     */
    public static class AdminNumberCheckParam {

        // 起始时间
        private Date startTime;

        // 终止时间
        private Date endTime;

        // 当前时间是否存在于区间
        private boolean isExists;

        /**
         * Takes the start date, the end date and the hit flag in that order. A miss is built as
         * (null, null, false).
         */
        public AdminNumberCheckParam(Date startTime, Date endTime, boolean isExists) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.isExists = isExists;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public boolean isExists() {
            return isExists;
        }

        public void setExists(boolean exists) {
            isExists = exists;
        }
    }
}
