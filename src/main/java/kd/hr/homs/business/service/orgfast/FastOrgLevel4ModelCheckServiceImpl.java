/*
 * Checks one organisation-change entry against the level-4 model's rules on which standard
 * organisation types may sit directly above and below it, and returns localized CalibratorBean
 * messages. check loads the type-name lookup and a type-to-standard-type map, then runs the parent
 * check and, unless the change type is the add-entry type, the child check. Each check first
 * compares committed organisation detail versions whose business span covers the effective date,
 * then other entries of in-transit bills. Only group and company targets are checked against their
 * parent, and only company and department targets against their children; other types produce no
 * messages.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

public class FastOrgLevel4ModelCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Display names of the allowed type sets, keyed by rule name such as level4_above_group. It is
     * reassigned at the start of each check call and read by both private checks to fill the %2$s
     * placeholder, so those checks depend on check having set it first.
     */
    private Map<String, String> adminOrgTypeNameMap;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(targetObject.getLong("org.id"));
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
        // Maps each administrative organisation type id to its standard type id; in-transit bill
        // entries are classified by looking up their getOrgTypeId here.
        final Map<Long, Long> orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        // The parent check runs for every change type. Both checks append to the same result list,
        // so parent messages come before child messages.
        this.aboveLevel4ModelCheck(targetObject, cacheModel.getBillOrgList(), orgTypeStdIdMap, result);
        //下级行政组织
        if (!HRStringUtils.equals(cacheModel.getChangeType(), EntryEntityEnum.addEntry.getChangeType())) {
            // Skipped for the add-entry change type. The child check reads committed children by
            // the entry's adminorg.boid and in-transit entries whose parent is its adminorg.id.
            lowerLevel4ModelCheck(targetObject, targetObject.getDate("effdt"), cacheModel.getBillOrgList(), orgTypeStdIdMap, result);
        }
        return result;
    }

    /**
     * 校验：上级行政组织类型是否符合模版启用的组织类型
     */
    private void aboveLevel4ModelCheck(DynamicObject targetObject, List<OrgBatchCheckDto> billOrgList, final Map<Long, Long> orgTypeStdIdMap, List<CalibratorBean> result) {
        final DynamicObject orgtype = targetObject.getDynamicObject("adminorgtype");
        // The rule is chosen by the target's standard type, not its own type id: GROUP is tested
        // against LEVEL4_ABOVE_GROUP, COMPANY against LEVEL4_ABOVE_COMPANY, and any other standard
        // type passes.
        final long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        final String orgTypeName = orgtype.getString("name");
        // Null when the parent has no committed version covering the effective date; in that case
        // only the in-transit check below runs.
        final OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam adminorgtypeId = this.queryAboveAdminType(targetObject);
        if (adminorgtypeId != null) {
            final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
            final QFilter idFilter = new QFilter("id", "=", adminorgtypeId.getType());
            // Loads the parent's type record to read its standard type id, because
            // queryAboveAdminType carries only the parent's type id.
            final DynamicObject parentAdminorgtypeDy = serviceHelper.loadDynamicObject(idFilter);
            // A parent type that cannot be loaded skips only the committed check; the in-transit
            // bill check below still runs.
            if (!Objects.isNull(parentAdminorgtypeDy)) {
                final Long parentOrgtypeStdId = parentAdminorgtypeDy.getLong("adminorgtypestd.id");
                if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgtypeStdId)) {
                    // The period shown is the parent version's span as returned by
                    // queryAboveAdminType, so the user sees when the conflicting parent type
                    // applies.
                    result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_1",
                            ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。", "FastOrgLevel4ModelCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                            new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_group"),
                                    OrgBatchBillCheckHelper.getTimeSpan(adminorgtypeId.getStartTime(), adminorgtypeId.getEndTime())}));
                } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgtypeStdId)) {
                    result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_1",
                            ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。", "FastOrgLevel4ModelCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                            new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_company"),
                                    OrgBatchBillCheckHelper.getTimeSpan(adminorgtypeId.getStartTime(), adminorgtypeId.getEndTime())}));
                }
            }
        }
        //判断在途单据上父组织类型
        final Long parentId = targetObject.getLong("parentorg.id");
        // Each in-transit bill entry whose organisation is this entry's parent is checked with the
        // same rules, giving one message per offending bill entry with its bill number. Entries
        // whose type is missing from orgTypeStdIdMap are skipped.
        billOrgList.forEach(dto -> {
            if (parentId.equals(dto.getOrgId())) {
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (!Objects.isNull(parentStdId)) {
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                                ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "FastOrgLevel4ModelCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                                new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_group"), dto.getBillNo()}));
                    } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                                ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "FastOrgLevel4ModelCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                                new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_company"), dto.getBillNo()}));
                    }
                }
            }
        });
    }

    /**
     * Finds the parent's committed detail version in force on the effective date. The filter keeps
     * rows for the parent's boid with initstatus 2, an effective data status, enable 1, and bsed
     * <= effdt <= bsled. The first row that isExistsHisInterval accepts wins and its type id and
     * span are returned; if no row qualifies, the result is null.
     */
    private OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam queryAboveAdminType(DynamicObject targetObject) {
        final Date effectDate = targetObject.getDate("effdt");
        final long parentOrgBoid = targetObject.getLong("parentorg.boid");
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "=", parentOrgBoid);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("bsed", "<=", effectDate));
        final DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        for (final DynamicObject dy : dynamicObjects) {
            boolean existsHisInterval = OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dy);
            if (existsHisInterval) {
                Date returnEffectDate = null;
                // The start is the later of effdt and the row's bsed; for example, an effdt after
                // bsed keeps effdt. Because the filter requires bsed <= effdt, the effective date
                // is normally kept.
                if (effectDate.before(dy.getDate("bsed"))) {
                    returnEffectDate = dy.getDate("bsed");
                } else {
                    returnEffectDate = effectDate;
                }
                // The first constructor argument is always false here; the end of the span is the
                // row's bsled.
                return new OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam(false, dy.getDynamicObject("adminorgtype").getLong("id"), returnEffectDate, dy.getDate("bsled"));
            }
        }
        return null;
    }

    /**
     * 校验：下级行政组织类型是否符合模版启用的组织类型
     */
    private void lowerLevel4ModelCheck(DynamicObject targetObject, Date effectDate, List<OrgBatchCheckDto> billOrgList, final Map<Long, Long> orgTypeStdIdMap, List<CalibratorBean> result) {
        final DynamicObject orgtype = targetObject.getDynamicObject("adminorgtype");
        final long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        final String orgTypeName = orgtype.getString("name");
        final Long boId = targetObject.getLong("adminorg.boid");
        //下级行政组织类型及其时间段
        final Map<Long, Pair<Date, Date>> lowerOrgtypeIds = this.getLowerOrgtypeId(boId, effectDate);
        if (lowerOrgtypeIds != null) {
            String orgType = null;
            // Any child standard type outside the allowed set fails the whole check, so the
            // committed data yields at most one message for this entry.
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(lowerOrgtypeIds.keySet())) {
                orgType = adminOrgTypeNameMap.get("level4_lower_company");
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(lowerOrgtypeIds.keySet())) {
                orgType = adminOrgTypeNameMap.get("level4_lower_dept");
            }
            if (HRStringUtils.isNotEmpty(orgType)) {
                // The span printed is the one recorded for the GROUP standard type when the target
                // is a company, and for COMPANY when it is a department. If no child of that type
                // exists, the period runs from effectDate to OrgBatchBillCheckHelper.lastDate.
                Long key = null;
                if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                    key = AdminOrgType.GROUP.getId();
                } else {
                    key = AdminOrgType.COMPANY.getId();
                }
                result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_3",
                        ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。", "FastOrgLevel4ModelCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                        new Object[]{orgTypeName, orgType,
                                OrgBatchBillCheckHelper.getTimeSpan(lowerOrgtypeIds.get(key) == null ? effectDate : lowerOrgtypeIds.get(key).getKey(), lowerOrgtypeIds.get(key) == null ? OrgBatchBillCheckHelper.lastDate : lowerOrgtypeIds.get(key).getValue())}));
            }
        }
        //判断在途单据上子组织类型
        final Long orgId = targetObject.getDynamicObject("adminorg").getLong("id");
        // In-transit entries whose parent is this organisation are checked one by one, giving one
        // message per offending bill entry; entries with unmapped types are skipped.
        billOrgList.forEach(dto -> {
            if (dto.getParentOrgId().equals(orgId)) {
                Long childOrgStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (!Objects.isNull(childOrgStdId)) {
                    if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                                ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "FastOrgLevel4ModelCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                                new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_lower_company"), dto.getBillNo()}));
                    } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                                ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "FastOrgLevel4ModelCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                                new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_lower_dept"), dto.getBillNo()}));
                    }
                }
            }
        });
    }

    /**
     * Queries committed child versions covering the effective date, using the same filters as
     * queryAboveAdminType but on parentorg.id. It groups them by the child type's standard id into
     * a Pair of start and end dates.
     */
    private Map<Long, Pair<Date, Date>> getLowerOrgtypeId(Long boId, Date effectDate) {
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("parentorg.id", "=", boId);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("bsed", "<=", effectDate));
        final DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        //组织类型标准id -> 时间段
        final Map<Long, Pair<Date, Date>> orgTypeToTimeSpan = new HashMap<>();
        try {
            for (final DynamicObject dy : dynamicObjects) {
                long adminorgtype = dy.getLong("adminorgtype.adminorgtypestd.id");
                // A type seen for the first time starts from a sentinel pair whose start is a
                // far-future parsed date and whose end is the epoch, so the first row's bsed and
                // bsled both replace it. Parsing that date is what can throw ParseException.
                final Pair<Date, Date> typeTimeSpan = orgTypeToTimeSpan.getOrDefault(adminorgtype, new Pair<Date, Date>(HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0L)));
                Date bsed = dy.getDate("bsed");
                if (bsed.before(typeTimeSpan.getKey())) {
                    typeTimeSpan.setKey(bsed);
                }
                Date bsled = dy.getDate("bsled");
                // The end widens to the latest bsled seen; for two children of one type ending at
                // E1 and later E2, the stored end becomes E2 in whichever order they arrive.
                if (bsled.after(typeTimeSpan.getValue())) {
                    typeTimeSpan.setValue(bsled);
                }
                // The start is then overwritten with effectDate, so the earliest-bsed result above
                // never survives and every stored start equals effectDate.
                typeTimeSpan.setKey(effectDate);
                orgTypeToTimeSpan.put(adminorgtype, typeTimeSpan);
            }
            return orgTypeToTimeSpan;
        } catch (ParseException e) {
            // A parse failure returns null, and lowerLevel4ModelCheck then skips the committed
            // child check.
            return null;
        }

    }
}
