/*
 * Rebuilds the "homs_batchorgentity" records of one org batch maintenance bill from the bill's
 * page entries. orgBatchBillSave first deletes the bill's merge and split records and regenerates
 * them from the merge and split entries. For every other entry row, it reuses the stored record of
 * the same admin org, or assembles a new one from the org's basic info, its company, group or
 * department info and its cooperation relations. Page values are copied over each record and
 * compared field by field, so unchanged stored rows are skipped. Sequences, planned disable dates
 * and master boids are set before a single save, and the bill's records with admin org id 0 are
 * deleted afterwards. setOrgNumber separately gives fresh code-rule numbers to orgs whose numbers
 * already exist, recursing until a round finds no existing number.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hrmp.hbpm.business.utils.DynamicConvertUtils;

/**
 * <p>组织批量维护单保存辅助类</p>
 */
public class OrgBatchBillSaveHelper implements OrgBatchChgBillConstants {
    /**
     * One shared instance serves all callers; its only instance field, COOP_REL_TYPE, is a fixed
     * string that this class never reassigns, so calls carry no state between them.
     */
    private static OrgBatchBillSaveHelper INSTANCE = new OrgBatchBillSaveHelper();

    public static OrgBatchBillSaveHelper getInstance() {
        return INSTANCE;
    }

    private static final Log logger = LogFactory.getLog(OrgBatchBillSaveHelper.class);

    /**
     * Key of the map built by buildGroupMap4OrgType and read by setGroupInfo; it is never stored
     * or queried, so only its difference from GROUP and DEPARTMENT matters.
     */
    private static String COMPANY = "conpany";
    private static String GROUP = "group";
    private static String DEPARTMENT = "department";
    /**
     * Field name of the relation type on each cooperation record, read through getDynFieldLong in
     * setCoopInfo.
     */
    String COOP_REL_TYPE = "coopreltype";
    /**
     * Target fields for merge records, matched by position to the 28-value lists built in
     * saveMergeAndSplitEntryEntity; reordering either side writes values into the wrong fields.
     */
    private static String[] mergeProp = {

            "billid",
            "beforemergeorgid",
            "aftermergeorgid",
            "adminorg",
            "number",
            "adminorgboid",
            "name",
            "parentorg",
            "simplename",
            "adminorgtype",
            "establishmentdate",
            "corporateorg",
            "tobedisableflag",
            "adminorglayer",
            "adminorgfunction",
            "companyarea",
            "city",
            "workplace",
            "detailaddress",
            "index",
            "org",
            "description",
            "changetype",
            "changescene",
            "changereason",
            "changedescription",
            "mergesplitstatus",
            "creator"

    };

    /**
     * Same layout as mergeProp except for positions 2 and 3: the iterated org id (a split target)
     * lands in aftersplitorgid and the row's single org id (the org being split) in
     * beforesplitorgid. In the merge case the iterated org is the before side instead.
     */
    private static String[] splitProp = {

            "billid",
            "aftersplitorgid",
            "beforesplitorgid",
            "adminorg",
            "number",
            "adminorgboid",
            "name",
            "parentorg",
            "simplename",
            "adminorgtype",
            "establishmentdate",
            "corporateorg",
            "tobedisableflag",
            "adminorglayer",
            "adminorgfunction",
            "companyarea",
            "city",
            "workplace",
            "detailaddress",
            "index",
            "org",
            "description",
            "changetype",
            "changescene",
            "changereason",
            "changedescription",
            "mergesplitstatus",
            "creator"
    };
    /**
     * Entry field holding the single org of a merge or split row, which is the merge target or the
     * org being split.
     */
    private static Map<String, String> type2Dyn = new HashMap<String, String>() {{
        put("merge", "merge_target_org");
        put("split", "to_split_org");
    }};
    /**
     * Entry field holding the multi-org side of a row, iterated once per org: the orgs to merge or
     * the split targets.
     */
    private static Map<String, String> type2DynCollection = new HashMap<String, String>() {{
        put("merge", "to_merge_org");
        put("split", "split_target_org");
    }};

    /**
     * Chooses the positional field list for each entry kind.
     */
    private static Map<String, String[]> type2PropArray = new HashMap<String, String[]>() {{
        put("merge", mergeProp);
        put("split", splitProp);
    }};

    /**
     * Change type id written to every record generated from that entry kind; orgBatchBillSave
     * deletes by these same two ids before regenerating.
     */
    private static Map<String, Long> type2ChangeType = new HashMap<String, Long>() {{
        put("merge", CHANGE_TYPE_MERGE);
        put("split", CHANGE_TYPE_SPLIT);
    }};

    /**
     * Suffixes of the bill's "entryentity_" entries and prefixes of their changescene,
     * changereason and changedescription fields; the iteration order puts all merge records before
     * the split records.
     */
    private static String[] mergeAndSplit = {"merge", "split"};

    /**
     * 组织批量维护保存
     */
    public void orgBatchBillSave(DynamicObject dataEntity) {
        // Start of the elapsed time logged at the end; the early returns skip that log.
        long startTime = System.currentTimeMillis();
        formatAndSetCreatime(dataEntity);
        // 先删除本单据已有的合并拆分记录,再重新生成
        HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper("homs_batchorgentity");
        Long billId = dataEntity.getLong("id");
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter changeTypeFilter = new QFilter("changetype", "in", Arrays.asList(CHANGE_TYPE_MERGE, CHANGE_TYPE_SPLIT));
        // Merge and split records are always rebuilt from scratch, so this delete is what removes
        // records of merge or split rows dropped from the page. It runs before the early return
        // below, so a bill left with no rows loses these records too.
        batchOrgEntityHelper.deleteByFilter(new QFilter[]{billIdFilter, changeTypeFilter});
        // The generated merge and split records are only held in memory here. They join the save
        // list at the end, after the sequence, disable-date and boid steps, so those steps never
        // touch them.
        List<DynamicObject> needSaveMergeSplitEntries = this.saveMergeAndSplitEntryEntity(batchOrgEntityHelper, dataEntity);
        // After the delete above, this load returns the bill's remaining stored records, which
        // supply the "before" values for the page rows.
        DynamicObject[] batchOrgEntityDyns = batchOrgEntityHelper.loadDynamicObjectArray(new QFilter[]{billIdFilter});

        Set<Long> adminOrgIdSetFromDB = Arrays.stream(batchOrgEntityDyns).map(dyn -> dyn.getLong("adminorg.id"))
                .collect(Collectors.toSet());
        // Collectors.toMap without a merge function throws IllegalStateException when two stored
        // records share an admin org id, so the bill may hold at most one record per admin org.
        Map<Long, DynamicObject> adminOrgId2DynFromDBMap = Arrays.stream(batchOrgEntityDyns).collect(
                Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), Function.identity()));

        // 获取页面各分录所有的行
        DynamicObjectCollection allEntryEntityDynFromPage = this.getEntryEntityDataFromPage(dataEntity);
        if (allEntryEntityDynFromPage.size() == 0 && needSaveMergeSplitEntries.size() == 0) {
            return;
        }
        // One id per page row, in row order; duplicates are kept, and so are ids of 0 from empty
        // org fields.
        List<Long> adminOrgIdListFromPage = this.getAllEntryAdminOrgId(allEntryEntityDynFromPage);
        // 组织基本信息
        Map<Long, DynamicObject> orgId2BasicInfoDynMap =
                AdminOrgBatchChgHelper.getOrgId2BasicInfoDynMapByIds(adminOrgIdListFromPage);
        // The cooperation, company, group and department lookups below are all keyed by these
        // boids, not by the org ids.
        List<Long> boIdList = orgId2BasicInfoDynMap.values().stream()
                .map(dyn -> dyn.getLong("boid"))
                .collect(Collectors.toList());
        // 组织协作关系信息
        Map<Long, List<DynamicObject>> orgBoId2CoopDynsMap =
                AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(boIdList);
        Map<Long, DynamicObject> orgBoId2CompanyDynMap =
                AdminOrgBatchChgHelper.getOrgId2CompanyDynMap(boIdList);
        Map<Long, DynamicObject> orgBoId2GroupDynMap =
                AdminOrgBatchChgHelper.getOrgId2GroupDynMap(boIdList);
        Map<Long, DynamicObject> orgBoId2DepartmentDynMap =
                AdminOrgBatchChgHelper.getOrgId2DepartmentDynMap(boIdList);

        // 待保存的HR批量维护行对象集合
        List<DynamicObject> needSaveEntryDynList =
                Lists.newArrayListWithExpectedSize(allEntryEntityDynFromPage.size());
        for (DynamicObject entryEntityDynFromPage : allEntryEntityDynFromPage) {
            // The prefix names the page entry the row came from. It picks the field names read
            // from the row and, through BillEntryHelperEnum, the change type and the list of
            // copied fields.
            String prefix = this.getPrefixFromEntryEntityDyn(entryEntityDynFromPage);
            Long adminOrgId = this.getAdminOrgId(entryEntityDynFromPage, prefix);
            DynamicObject batchOrgEntryDyn;
            // A stored record for this admin org is reused, so its current values are what the
            // page row is compared with.
            if (adminOrgIdSetFromDB.contains(adminOrgId)) {
                batchOrgEntryDyn = adminOrgId2DynFromDBMap.get(adminOrgId);
            } else {
                // A new record starts from the org's basic info; mergesplitstatus "2" matches the
                // value given to the generated merge and split records.
                batchOrgEntryDyn = batchOrgEntityHelper.generateEmptyDynamicObject();
                batchOrgEntryDyn.set("billid", dataEntity.getLong("id"));
                Long changeTypeId = BillEntryHelperEnum.getChangeTypeIdByPrefix(prefix);
                batchOrgEntryDyn.set("mergesplitstatus", "2");
                batchOrgEntryDyn.set("changetype", changeTypeId);
                DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get(adminOrgId);
                // Basic info must exist for every page admin org; a missing one leaves
                // basicInfoDyn null and this line throws NullPointerException.
                long adminOrgBoid = basicInfoDyn.getLong("boid");
                // 获取管理组织类型ID
                String adminOrgTypeFieldName = spliceTwoStringByUnderLine(prefix, "adminorgtype.adminorgtypestd.id");
                // Reads the standard type id of the org type chosen on the page row, which decides
                // which of the company, group and department info is copied.
                Long adminOrgTypeId = entryEntityDynFromPage.getLong(adminOrgTypeFieldName);
                // 创建分组信息Map,类型(公司,集团...) dyn 对应map
                Map<String, DynamicObject> groupInfoMap =
                        this.buildGroupMap4OrgType(adminOrgTypeId, adminOrgBoid, orgBoId2CompanyDynMap, orgBoId2GroupDynMap, orgBoId2DepartmentDynMap);
                // 行政组织协作关系信息
                List<DynamicObject> coopDynList = orgBoId2CoopDynsMap.get(adminOrgBoid);
                // 赋值
                this.assembleSaveEntryDyn(batchOrgEntryDyn, adminOrgId, basicInfoDyn, groupInfoMap,
                        coopDynList);
            }
            // Copies the page values onto the record and reports whether any compared field
            // differed; each comparison sees the record's value before that field is copied.
            boolean needSave = this.coverdEntryValue(batchOrgEntryDyn, entryEntityDynFromPage, prefix);
            // New records are saved even when nothing differs; only unchanged stored records are
            // skipped.
            if (!needSave && adminOrgIdSetFromDB.contains(adminOrgId)) {
                // 两边一样而且DB中存在，则不保存
                continue;
            }
            needSaveEntryDynList.add(batchOrgEntryDyn);
        }
        // 如果待保存集合为空,输出日志
        if (needSaveEntryDynList.isEmpty()) {
            logger.info("needSaveEntryDynList is empty");
        }
        // 更新组织序号,组装后保存
        this.resetSequence(needSaveEntryDynList);

        // 特判下-预计撤销日期
        this.setToBeDisableDate(dataEntity, needSaveEntryDynList, orgId2BasicInfoDynMap);

        // 特判下-管理组织id对应的master的boid
        this.setAdminOrgBoId(needSaveEntryDynList, orgId2BasicInfoDynMap);
        // 将合并拆分数据添加至BatchOrgEntityList中
        needSaveEntryDynList.addAll(needSaveMergeSplitEntries);
        // 如果待保存集合为空,输出日志
        if (needSaveEntryDynList.isEmpty()) {
            // Reached when every page row matched its stored record and the bill has no merge or
            // split rows, so the cleanup delete below is skipped as well.
            logger.info("needSaveEntryDynList is empty after add needSaveMergeSplitEntries");
            return;
        }
        // 保存homs_batchorgentity
        batchOrgEntityHelper.save(needSaveEntryDynList.toArray(new DynamicObject[0]));
        // The filter now also requires admin org id 0, and it runs after the save, so rows saved
        // in this call without an admin org are removed too.
        billIdFilter.and("adminorg.id", "=", 0);
        // 删除没有管理组织的脏数据
        batchOrgEntityHelper.deleteByFilter(billIdFilter.toArray());

        logger.info(String.format(Locale.ROOT, "orgBatchBillSave() time cost is: %s",
                System.currentTimeMillis() - startTime));
    }

    /**
     * 比较两个字段值，判断是否相对应
     *
     * @param prop           字段动态属性
     * @param prefix         分录前缀
     * @param dynamicObject  行政组织批量维护动态
     * @param sourceDynamic  组织分录/合并分录/拆分分录 动态对象
     * @return 两个值相等-true，不等-false
     */
    private boolean compare(IDataEntityProperty prop, String prefix, DynamicObject dynamicObject, DynamicObject sourceDynamic) {
        // Starts as true, so a comparison that throws before finishing counts as unchanged.
        boolean same = true;
        try {
            String col = prop.getName();
            String entryFieldName = spliceTwoStringByUnderLine(prefix, col);
            // The page field is the record field name with the entry prefix: prefix "p" and field
            // "city" give "p_city".
            IDataEntityProperty entryProp = sourceDynamic.getDynamicObjectType().getProperties().get(entryFieldName);
            // A field that is missing from the page entry, or typed differently there, is treated
            // as equal and never marks the row for saving.
            if (entryProp == null || entryProp.getClass() != prop.getClass()) {
                logger.error("type filter:{}", col);
                return true;
            }
            // 单据没这些字段,不比较
            if ("oriparentorg_name".equals(col) ||
                    "parentorg_name".equals(col)) {
                logger.error("field filter ex:{}", col);
                return true;
            }
            // Multilingual text: when exactly one side is empty, the values count as equal only if
            // the other side holds nothing but null, "" and single spaces. For example, an empty
            // record value against a page value whose only text is " " counts as equal.
            if (prop instanceof MuliLangTextProp) {
                ILocaleString data = dynamicObject.getLocaleString(col);
                ILocaleString sourceData = sourceDynamic.getLocaleString(entryFieldName);
                same = DynamicConvertUtils.compareMulLangTextCol(data, sourceData);
                if (ObjectUtils.isEmpty(data) && !ObjectUtils.isEmpty(sourceData)) {
                    return sourceData.values().stream().filter(val -> val != null
                            && val.length() > 0
                            && !" ".equals(val)).collect(Collectors.toSet()).isEmpty();
                } else if (ObjectUtils.isEmpty(data) || !ObjectUtils.isEmpty(sourceData)){
                    // Here both sides are empty or both are non-empty, so the helper's comparison
                    // decides.
                    return same;
                } else {
                    // Record value present, page value empty.
                    return data.values().stream().filter(val -> val != null
                            && val.length() > 0
                            && !" ".equals(val)).collect(Collectors.toSet()).isEmpty();
                }

            } else if (prop instanceof UserProp) {
                // Users are compared by id. A value that is neither a DynamicObject nor a Long
                // counts as id 0, so two unset values are equal.
                Object data = dynamicObject.get(col);
                Object sourceData = sourceDynamic.get(entryFieldName);
                Long dataId = 0L;
                Long sourceDataId = 0L;
                if (data instanceof DynamicObject) {
                    dataId = ((DynamicObject) data).getLong("id");
                } else if (data instanceof Long) {
                    dataId = (Long) data;
                }
                if (sourceData instanceof DynamicObject) {
                    sourceDataId = ((DynamicObject) sourceData).getLong("id");
                } else if (sourceData instanceof Long) {
                    sourceDataId = (Long) sourceData;
                }
                same = DynamicConvertUtils.compareCommonCol(dataId, sourceDataId);
            } else if (prop instanceof BasedataProp) {
                // Basedata is compared by id the same way, but with equals rather than the helper.
                Object data = dynamicObject.get(col);
                Object sourceData = sourceDynamic.get(entryFieldName);
                Long dataId = 0L;
                Long sourceDataId = 0L;
                if (data instanceof DynamicObject) {
                    dataId = ((DynamicObject) data).getLong("id");
                } else if (data instanceof Long) {
                    dataId = (Long) data;
                }
                if (sourceData instanceof DynamicObject) {
                    sourceDataId = ((DynamicObject) sourceData).getLong("id");
                } else if (sourceData instanceof Long) {
                    sourceDataId = (Long) sourceData;
                }
                same = (dataId != null && dataId.equals(sourceDataId));
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection data = dynamicObject.getDynamicObjectCollection(col);
                DynamicObjectCollection sourceData = sourceDynamic.getDynamicObjectCollection(entryFieldName);
                same = DynamicConvertUtils.compareDynaCollectCol(data, sourceData);
            } else if (prop instanceof DateProp || prop instanceof DateTimeProp) {
                // Date and date-time fields both go through the date helper.
                Date data = dynamicObject.getDate(col);
                Date sourceData = sourceDynamic.getDate(entryFieldName);
                same = DynamicConvertUtils.compareDateCol(data, sourceData);
            } else {
                Object data = dynamicObject.get(col);
                Object sourceData = sourceDynamic.get(entryFieldName);
                same = DynamicConvertUtils.compareCommonCol(data, sourceData);
            }
        } catch (Exception exception) {
            // The failure is logged and same is returned as it stood, which is true unless the
            // multilingual helper had already produced a result.
            logger.error("compare ex:{}", prop, exception);
        }
        return same;
    }

    /**
     * 保存合并拆分信息
     *
     * @param batchOrgEntityHelper 行政维护HRBaseServiceHelper
     * @param dataEntity           表单主数据包
     * @return 需要保存的动态对象
     */
    private List<DynamicObject> saveMergeAndSplitEntryEntity(HRBaseServiceHelper batchOrgEntityHelper, DynamicObject dataEntity) {
        List<DynamicObject> resultDynamicObjectList = Lists.newArrayListWithExpectedSize(16);
        // The parent lookup is done once for all merge and split rows.
        Map<Long, Long> boIdToId = this.getBoIdToIdMap(dataEntity);
        for (String entryName : mergeAndSplit) {
            // 分录数据
            DynamicObjectCollection mergeEntities = dataEntity.getDynamicObjectCollection("entryentity_" + entryName);
            for (DynamicObject dy : mergeEntities) {
                // Record for the row's single org, filled in after the per-org records.
                DynamicObject dynamicObject = batchOrgEntityHelper.generateEmptyDynamicObject();
                DynamicObjectCollection toMergeOrg = dy.getDynamicObjectCollection(type2DynCollection.get(entryName));
                DynamicObject mergeTargetOrg = dy.getDynamicObject(type2Dyn.get(entryName));
                for (DynamicObject org : toMergeOrg) {
                    DynamicObject dynOb = batchOrgEntityHelper.generateEmptyDynamicObject();
                    //获取被合并组织的基础数据页签
                    DynamicObject fBaseDataId = org.getDynamicObject("fbasedataid");
                    // 28 values matched by position to mergeProp or splitProp. Slot 2 is the
                    // iterated org, slot 3 the row's single org, slot 8 the parent's sourcevid
                    // from boIdToId (null when not found), slot 27 the mergesplitstatus "2" and
                    // slot 28 the current user as creator.
                    List<Object> values = Arrays.asList(dataEntity.getLong("id"), fBaseDataId.getLong("id"),
                            mergeTargetOrg.getLong("id"),
                            fBaseDataId.getLong("id"), fBaseDataId.get("number"), fBaseDataId.getLong("boid"), fBaseDataId.get("name"),
                            boIdToId.get(fBaseDataId.getLong("parentorg.id")), fBaseDataId.get("simplename"), fBaseDataId.get("adminorgtype"),
                            fBaseDataId.get("establishmentdate"), fBaseDataId.get("corporateorg"),
                            fBaseDataId.get("tobedisableflag"), fBaseDataId.get("adminorglayer"), fBaseDataId.get("adminorgfunction"),
                            fBaseDataId.get("companyarea"),
                            fBaseDataId.get("city"), fBaseDataId.get("workplace"), fBaseDataId.get("detailaddress"), fBaseDataId.get("index"),
                            dataEntity.getLong("org.id"), fBaseDataId.get("description"),
                            type2ChangeType.get(entryName), dy.getLong(entryName + "_changescene" + ".id"), dy.getLong(entryName + "_changereason"
                            + ".id"), dy.get(entryName + "_changedescription"),
                            "2", RequestContext.get().getCurrUserId());

                    // The value list and the field list must have the same length; a shorter value
                    // list would throw IndexOutOfBoundsException.
                    for (int idx = 0; idx < type2PropArray.get(entryName).length; idx++) {
                        dynOb.set(type2PropArray.get(entryName)[idx], values.get(idx));
                    }
                    resultDynamicObjectList.add(dynOb);
                }
                // The single org's own record puts 0 in slot 2, so a merge target gets
                // beforemergeorgid 0 and a split source gets aftersplitorgid 0. For example, a
                // merge row joining A and B into T yields three records: A→T, B→T and 0→T.
                List<Object> values = Arrays.asList(dataEntity.getLong("id"), 0,
                        mergeTargetOrg.getLong("id"),
                        mergeTargetOrg.getLong("id"), mergeTargetOrg.get("number"), mergeTargetOrg.getLong("boid"),
                        mergeTargetOrg.get("name"),
                        boIdToId.get(mergeTargetOrg.getLong("parentorg.id")), mergeTargetOrg.get("simplename"),
                        mergeTargetOrg.get("adminorgtype"), mergeTargetOrg.get("establishmentdate"), mergeTargetOrg.get("corporateorg"),
                        mergeTargetOrg.get("tobedisableflag"), mergeTargetOrg.get("adminorglayer"),
                        mergeTargetOrg.get("adminorgfunction"), mergeTargetOrg.get("companyarea"), mergeTargetOrg.get("city"),
                        mergeTargetOrg.get("workplace"), mergeTargetOrg.get("detailaddress"), mergeTargetOrg.get("index"),
                        dataEntity.getLong("org.id"), mergeTargetOrg.get("description"),
                        type2ChangeType.get(entryName), dy.getLong(entryName + "_changescene" + ".id"),
                        dy.getLong(entryName + "_changereason" + ".id"), dy.get(entryName + "_changedescription"),
                        "2", RequestContext.get().getCurrUserId());
                for (int idx = 0; idx < type2PropArray.get(entryName).length; idx++) {
                    dynamicObject.set(type2PropArray.get(entryName)[idx], values.get(idx));
                }
                // Each row yields one record per org in its multi-org field plus one for its
                // single org.
                resultDynamicObjectList.add(dynamicObject);
            }
        }
        return resultDynamicObjectList;
    }

    /**
     * 获取父Id
     *
     * @param dataEntity 表单主数据包
     * @return 父id
     */
    private Map<Long, Long> getBoIdToIdMap(DynamicObject dataEntity) {
        // Collects the parentorg.id of every org on both sides of every merge and split row.
        Set<Long> allParenBoIds = Sets.newHashSetWithExpectedSize(16);
        for (String entryName : mergeAndSplit) {
            // 分录数据
            DynamicObjectCollection mergeEntities = dataEntity.getDynamicObjectCollection("entryentity_" + entryName);
            for (DynamicObject dy : mergeEntities) {
                DynamicObjectCollection toMergeOrg = dy.getDynamicObjectCollection(type2DynCollection.get(entryName));
                DynamicObject mergeTargetOrg = dy.getDynamicObject(type2Dyn.get(entryName));
                for (DynamicObject org : toMergeOrg) {
                    //获取被合并组织的基础数据页签
                    DynamicObject fBaseDataId = org.getDynamicObject("fbasedataid");
                    allParenBoIds.add(fBaseDataId.getLong("parentorg.id"));
                }
                allParenBoIds.add(mergeTargetOrg.getLong("parentorg.id"));
            }

        }
        Map<Long, Long> boIdToId = new HashMap<>(16);
        // The query is skipped when there are no merge or split rows, and an empty map is
        // returned.
        if (allParenBoIds.size() != 0) {
            // Queries only id and sourcevid; the map is keyed by org id and holds sourcevid, which
            // becomes the parent written to the merge and split records.
            DynamicObject[] orgDyById = AdminOrgBatchChgHelper.getOrgDyById("id,sourcevid", new ArrayList<Long>(allParenBoIds));
            if (orgDyById != null && orgDyById.length != 0) {
                // If the query returns an id twice, the merge function keeps the first value
                // instead of failing.
                boIdToId = Arrays.stream(orgDyById).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("sourcevid"), (v1, v2) -> v1));
            }
        }
        return boIdToId;
    }

    /**
     * 设置行政组织批量维护单分录序号(此处注意重新设置的seq是从1开始的,和其他分录不同!)
     *
     * @param needSaveEntryDynList 待保存HR批量维护分录集合
     */
    private void resetSequence(List<DynamicObject> needSaveEntryDynList) {
        Map<Long, Integer> map = Maps.newHashMapWithExpectedSize(3);
        needSaveEntryDynList.stream().forEach(dyn -> {
            // Stored records carry changetype as a loaded reference, read through "changetype.id".
            // New records got a raw id in orgBatchBillSave, which this fallback reads.
            long changeTypeId = dyn.getLong("changetype.id");
            if (changeTypeId == 0L) {
                changeTypeId = dyn.getLong("changetype");
            }
            // Numbering is per change type, in list order: records of types X, X, Y, X get
            // sequences 1, 2, 1, 3.
            if (Objects.isNull(map.get(changeTypeId))) {
                dyn.set("sequence", 1);
                map.put(changeTypeId, 1);
            } else {
                Integer sequence = map.get(changeTypeId);
                dyn.set("sequence", ++sequence);
                map.put(changeTypeId, sequence);
            }
        });
    }

    /**
     * 从页面分录数据中取出管理组织id
     *
     * @param entryEntityDynFromPage 页面的分录动态对象
     * @param prefix                 页面分录的前缀
     * @return 管理组织id
     */
    private Long getAdminOrgId(DynamicObject entryEntityDynFromPage, String prefix) {
        // Reads "<prefix>_adminorg.id"; an empty org field yields 0.
        return entryEntityDynFromPage.getLong(this.spliceTwoStringByUnderLine(prefix, "adminorg.id"));
    }

    /**
     * 从entryEntityDyn参数中取前缀(即分录名中第一个下划线之后的部分)
     *
     * @param entryEntityDynFromPage 页面的某个entry分录数据动态对象
     * @return 分录前缀
     */
    private String getPrefixFromEntryEntityDyn(DynamicObject entryEntityDynFromPage) {
        String entryEntityName = entryEntityDynFromPage.getDynamicObjectType().getName();
        // For example, "a_b_c" gives "b_c"; a name with no underscore gives index -1 and is
        // returned whole.
        int underLineIndex = entryEntityName.indexOf("_");
        return entryEntityName.substring(underLineIndex + 1);
    }

    /**
     * 装配待保存的分录对象值
     *
     * @param batchOrgEntryDyn    待保存分录动态对象
     * @param adminOrgId         管理组织id
     * @param basicInfoDyn         组织基本信息对象
     * @param groupInfoMap       行政组织分组信息map
     * @param coopDynList        行政组织协作关系动态集合
     */
    public void assembleSaveEntryDyn(DynamicObject batchOrgEntryDyn, Long adminOrgId, DynamicObject basicInfoDyn
            , Map<String, DynamicObject> groupInfoMap, List<DynamicObject> coopDynList) {
        // The target entity's properties, scanned at the end for extension fields.
        DataEntityPropertyCollection properties = batchOrgEntryDyn.getDataEntityType().getProperties();

        // adminorg and orgid both hold the admin org id, while adminorgtype and parentorg are set
        // as ids taken from the basic info references.
        batchOrgEntryDyn.set("adminorg", adminOrgId);
        batchOrgEntryDyn.set("name", basicInfoDyn.get("name"));
        batchOrgEntryDyn.set("simplename", basicInfoDyn.get("simplename"));
        batchOrgEntryDyn.set("number", basicInfoDyn.get("number"));
        batchOrgEntryDyn.set("orgid", adminOrgId);
        batchOrgEntryDyn.set("adminorgtype", basicInfoDyn.getLong("adminorgtype.id"));
        batchOrgEntryDyn.set("parentorg", basicInfoDyn.getLong("parentorg.id"));
        batchOrgEntryDyn.set("establishmentdate", basicInfoDyn.get("establishmentdate"));
        batchOrgEntryDyn.set("adminorglayer", basicInfoDyn.get("adminorglayer"));
        batchOrgEntryDyn.set("corporateorg", basicInfoDyn.get("corporateorg"));
        batchOrgEntryDyn.set("adminorgfunction", basicInfoDyn.get("adminorgfunction"));
        batchOrgEntryDyn.set("companyarea", basicInfoDyn.get("companyarea"));
        batchOrgEntryDyn.set("city", basicInfoDyn.get("city"));
        batchOrgEntryDyn.set("workplace", basicInfoDyn.get("workplace"));
        batchOrgEntryDyn.set("detailaddress", basicInfoDyn.get("detailaddress"));
        // getInt yields an int, so an unset index arrives as 0 and is recalculated by getOrgIndex.
        batchOrgEntryDyn.set("index", this.getOrgIndex(basicInfoDyn.getInt("index"), basicInfoDyn));
        batchOrgEntryDyn.set("description", basicInfoDyn.get("description"));
        batchOrgEntryDyn.set("positioning", basicInfoDyn.get("positioning"));
        batchOrgEntryDyn.set("mainduty", basicInfoDyn.get("mainduty"));
        batchOrgEntryDyn.set("safelevel", basicInfoDyn.get("safelevel"));
        batchOrgEntryDyn.set("safetype", basicInfoDyn.get("safetype"));
        batchOrgEntryDyn.set("safedescription", basicInfoDyn.get("safedescription"));
        // The creator is the current request user. Cooperation and group info are applied after
        // these basic fields.
        batchOrgEntryDyn.set("creator", RequestContext.get().getCurrUserId());
        // 设置行政组织协作关系分录信息
        this.setCoopInfo(batchOrgEntryDyn, coopDynList);
        // 设置分组信息中的有用字段值
        this.setGroupInfo(batchOrgEntryDyn, groupInfoMap);

        // Extension fields recognised by PatternUtil.isExProperty are copied from the basic info
        // under the same name.
        for (IDataEntityProperty property : properties) {
            if (PatternUtil.isExProperty(property.getName())) {
                Object obj = basicInfoDyn.get(property.getName());
                // Multi-basedata values are rebuilt as new items of this entity's own item type,
                // each carrying only fbasedataid, rather than reusing the basic info items.
                if (obj instanceof MulBasedataDynamicObjectCollection) {
                    logger.info("assembleSaveEntryDyn the property name is {}", property.getName());
                    DynamicObjectCollection doc = (DynamicObjectCollection) obj;
                    MulBasedataProp baseDataProp = (MulBasedataProp) MetadataServiceHelper.getDataEntityType("homs_batchorgentity").getProperty(property.getName());
                    DynamicObjectCollection entireProcessCollection = new DynamicObjectCollection();
                    for (DynamicObject sourceItem : doc) {
                        DynamicObject dy = new DynamicObject(baseDataProp.getDynamicCollectionItemPropertyType());
                        dy.set("fbasedataid", sourceItem.get("fbasedataid"));
                        entireProcessCollection.add(dy);
                    }
                    batchOrgEntryDyn.set(property.getName(), entireProcessCollection);
                } else {
                    // Any other extension value is copied as it is.
                    batchOrgEntryDyn.set(property.getName(), basicInfoDyn.get(property.getName()));
                }
            }
        }
    }

    /**
     * 创建行政组织三个分组map
     */
    public Map<String, DynamicObject> buildGroupMap4OrgType(Long adminOrgTypeId, long adminOrgBoid, Map<Long,
                                                            DynamicObject> orgBoId2CompanyDynMap,
                                                            Map<Long, DynamicObject> orgBoId2GroupDynMap,
                                                            Map<Long, DynamicObject> orgBoId2DepartmentDynMap) {
        // Group orgs get company and group info, company orgs get company info, department orgs
        // get department info, and any other type gets an empty map. A value is null when the boid
        // has no such info, and setGroupInfo skips it.
        Map<String, DynamicObject> map = Maps.newHashMapWithExpectedSize(2);
        // 集团级
        if (adminOrgTypeId == AdminOrgType.GROUP.getId()) {
            map.put(COMPANY, orgBoId2CompanyDynMap.get(adminOrgBoid));
            map.put(GROUP, orgBoId2GroupDynMap.get(adminOrgBoid));
        } else if (adminOrgTypeId == AdminOrgType.COMPANY.getId()) {
            map.put(COMPANY, orgBoId2CompanyDynMap.get(adminOrgBoid));
        } else if (adminOrgTypeId == AdminOrgType.DEPARTMENT.getId()) {
            map.put(DEPARTMENT, orgBoId2DepartmentDynMap.get(adminOrgBoid));

        }
        return map;
    }

    /**
     * 可能需要取出快照数据中的group相关的字段值
     *
     * @param batchOrgEntryDyn 待保存分录动态对象
     * @param groupInfoMap     分组信息Map
     */
    private void setGroupInfo(DynamicObject batchOrgEntryDyn, Map<String, DynamicObject> groupInfoMap) {
        DynamicObject groupInfoDyn = groupInfoMap.get(GROUP);
        DynamicObject companyInfoDyn = groupInfoMap.get(COMPANY);
        DynamicObject departmentInfoDyn = groupInfoMap.get(DEPARTMENT);
        // Each block runs only when its info is present; missing info leaves the record's fields
        // as they were.
        if (groupInfoDyn != null) {
            // 如果取出来的分组信息分录数据不为空,则从中取出信息并赋值到待保存分录动态对象中
            batchOrgEntryDyn.set("groupvision", groupInfoDyn.get("groupvision"));
            batchOrgEntryDyn.set("groupleader", groupInfoDyn.get("groupleader"));
            batchOrgEntryDyn.set("groupmission", groupInfoDyn.get("groupmission"));
        }
        if (companyInfoDyn != null) {
            batchOrgEntryDyn.set("companytype", companyInfoDyn.get("companytype"));
            batchOrgEntryDyn.set("industrytype", companyInfoDyn.get("industrytype"));
        }
        if (departmentInfoDyn != null) {
            batchOrgEntryDyn.set("departmenttype", departmentInfoDyn.get("departmenttype"));
        }
    }

    /**
     * 设置行政组织协作分录信息
     *
     * @param batchOrgEntryDyn 待保存分录对象
     * @param coopDynList      行政组织协作关系动态集合
     */
    private void setCoopInfo(DynamicObject batchOrgEntryDyn, List<DynamicObject> coopDynList) {
        // A null or empty relation list leaves the record's cooperation entry untouched.
        if (!CollectionUtils.isEmpty(coopDynList)) {
            DynamicObjectCollection cooprelentryentityColl = new DynamicObjectCollection();
            // The helper is used only to create rows of "cooprelentryentity" with the right entry
            // type.
            HRBaseServiceHelper orgChgBillEntryHelper = new HRBaseServiceHelper("homs_batchorgentity");
            for (int i = 0; i < coopDynList.size(); i++) {
                DynamicObject orgCoopInfo = coopDynList.get(i);
                DynamicObject cooprelentryEntity = orgChgBillEntryHelper.generateEmptyEntryDynamicObject("cooprelentryentity");
                // seq starts at 0 here, unlike resetSequence, which starts at 1.
                cooprelentryEntity.set("seq", i);
                cooprelentryEntity.set("coopreltyp", getDynFieldLong(orgCoopInfo, COOP_REL_TYPE));
                cooprelentryEntity.set("cooporgteam", getDynFieldLong(orgCoopInfo, "cooporgteam"));
                // Keeps the source relation id on each row.
                cooprelentryEntity.set("cooprelid", orgCoopInfo.getLong("id"));
                cooprelentryentityColl.add(cooprelentryEntity);
            }
            batchOrgEntryDyn.set("cooprelentryentity", cooprelentryentityColl);
        }
    }

    /**
     * 帮助方法-取字段id值
     */
    private Long getDynFieldLong(DynamicObject dyn, String field) {
        // Returns 0 instead of reading ".id" when the reference is unset.
        if (Objects.nonNull(dyn.getDynamicObject(field))) {
            return dyn.getLong(field + ".id");
        }
        return 0L;
    }

    /**
     * 获取组织序号(序号不在1~99999范围内时,取同一上级下其他当前版本组织的最大序号加1)
     *
     * @param index          组织原序号
     * @param orgMasterInfo  组织基本信息对象
     * @return 组织序号
     */
    private int getOrgIndex(Integer index, DynamicObject orgMasterInfo) {
        // 0, negative values and values over 99999 all trigger recalculation.
        if (index == null || index < 1 || index > 99999) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // Siblings are the current-version orgs under the same parent, excluding this org
            // itself.
            QFilter qFilter = new QFilter("parentorg", "=", orgMasterInfo.getLong("parentorg.id"))
                    .and("id", "!=", orgMasterInfo.getLong("id")).and("iscurrentversion", "=", "1");
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id, parentorg.id, index",
                    qFilter.toArray());
            // Each sibling whose index is at least the running value raises it to that index plus
            // one, so the result is one above the highest sibling index, or 1 with no siblings.
            // For example, siblings 3, 7 and 5 give 1→4→8, and 5 leaves 8.
            index = 1;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    // Once the running value reaches 100000, no further sibling raises it.
                    if (dy.getInt("index") >= index && index < 100000) {
                        index = dy.getInt("index") + 1;
                    }
                }
            }
        }
        return index;
    }

    /**
     * 获取页面各分录中的所有数据(即所有的管理组织行)
     *
     * @param dataEntity 单据动态对象
     * @return 各分录组装成的动态对象集合
     */
    private DynamicObjectCollection getEntryEntityDataFromPage(DynamicObject dataEntity) {
        // Rows keep their own entry type, which getPrefixFromEntryEntityDyn later reads; entries
        // are appended in the order of the returned name list.
        List<String> entryNameExcludeAdd = BillEntryHelperEnum.getEntryNameExcludeAdd();
        DynamicObjectCollection dynColl = new DynamicObjectCollection();
        entryNameExcludeAdd
                .stream()
                .forEach(entryName -> dynColl.addAll(dataEntity.getDynamicObjectCollection(entryName)));
        return dynColl;
    }

    /**
     * 获取页面上各分录的管理组织id组成的集合
     *
     * @param allEntryEntityDynsFromPage 各分录对应的页面行
     * @return 各分录管理组织组成的集合
     */
    private List<Long> getAllEntryAdminOrgId(DynamicObjectCollection allEntryEntityDynsFromPage) {
        List<Long> adminOrgIdListFromPage = Lists.newArrayListWithExpectedSize(allEntryEntityDynsFromPage.size());
        allEntryEntityDynsFromPage
                .stream()
                .forEach(dyn -> {
                    // Uses the same prefix logic as the save loop, so the ids line up with the
                    // rows handled there.
                    String prefix = this.getPrefixFromEntryEntityDyn(dyn);
                    Long adminOrgId = this.getAdminOrgId(dyn, prefix);
                    adminOrgIdListFromPage.add(adminOrgId);
                });
        return adminOrgIdListFromPage;
    }

    /**
     * 设置待保存的分录集合中的预计撤销日期(停用标志与master不同时:停用标志为真取表单生效日期,否则取null)
     *
     * @param dataEntity             表单动态对象
     * @param needSaveEntryDynList   待保存分录动态集合
     * @param orgId2BasicInfoDynMap  组织master基本信息map
     */
    private void setToBeDisableDate(DynamicObject dataEntity, List<DynamicObject> needSaveEntryDynList, Map<Long,
                                    DynamicObject> orgId2BasicInfoDynMap) {
        needSaveEntryDynList
                .forEach(needSaveEntryDyn -> {
                    boolean toBeDisableFlag = needSaveEntryDyn.getBoolean("tobedisableflag");
                    long adminOrgId = needSaveEntryDyn.getLong("adminorg.id");
                    // Every record here came from a page row, so its admin org was part of the
                    // basic info lookup; a missing entry still throws NullPointerException on the
                    // next line.
                    DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get(adminOrgId);
                    boolean toBeDisableFlag4Master = basicInfoDyn.getBoolean("tobedisableflag");
                    // The date changes only when the flag differs from master. True on the row and
                    // false on master sets the bill's effdt, the reverse clears the date, and
                    // equal flags leave it as it is.
                    if (toBeDisableFlag != toBeDisableFlag4Master) {
                        if (toBeDisableFlag) {
                            needSaveEntryDyn.set("tobedisabledate", dataEntity.getDate("effdt"));
                        } else {
                            needSaveEntryDyn.set("tobedisabledate", null);
                        }
                    }
                });
    }

    /**
     * 设置待保存分录信息的管理组织在master库中的数据id
     *
     * @param needSaveEntryDynList  待保存分录动态集合
     * @param orgId2BasicInfoDynMap 组织基本信息动态集合
     */
    private void setAdminOrgBoId(List<DynamicObject> needSaveEntryDynList, Map<Long, DynamicObject>
                                                   orgId2BasicInfoDynMap) {
        needSaveEntryDynList
                .forEach(entryDyn -> {
                    long adminOrgId = entryDyn.getLong("adminorg.id");
                    DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get(adminOrgId);
                    // Overwrites any stored boid with the current master boid.
                    entryDyn.set("adminorgboid", basicInfoDyn.getLong("boid"));
                });
    }

    /**
     * 处理创建时间(此处创建时间精确到天,而非秒)
     *
     * @param dataEntity 行政组织维护单数据对象
     */
    private void formatAndSetCreatime(DynamicObject dataEntity) {
        dataEntity.set("createtime", AdminOrgHisDynamicUtils.dateWithoutTime(dataEntity.getDate("createtime")));
    }

    /**
     * 将页面分录值覆盖到待保存分录对象
     *
     * @param batchOrgEntityDyn 分录动态对象
     * @param entryEntity       页面分录动态对象
     * @param prefix            前缀
     * @return 有字段值发生变化-true
     */
    private boolean coverdEntryValue(DynamicObject batchOrgEntityDyn, DynamicObject entryEntity, String prefix) {
        boolean needSave = false;
        // 分录物理字段动态对象赋值
        List<String> entryEntryFields = BillEntryHelperEnum.getEntryListByPrefix(prefix);
        DataEntityPropertyCollection props = batchOrgEntityDyn.getDataEntityType().getProperties();
        for (String entryEntryField : entryEntryFields) {
            // id需要设置,用于覆盖数据UPDATE
            if (entryEntryField.equals("id")) {
                // The id is never compared, so an id difference alone never marks the row as
                // changed.
                batchOrgEntityDyn.set(entryEntryField, entryEntity.get("id"));
                continue;
            }
            IDataEntityProperty prop = props.get(entryEntryField);
            // Fields unknown to the record type are still set below, but they never count as a
            // change.
            if (prop != null) {
                if (!this.compare(prop, prefix, batchOrgEntityDyn, entryEntity)){
                    needSave = true;
                }
            }
            String entryFieldName = spliceTwoStringByUnderLine(prefix, entryEntryField);
            // The copy happens whether or not the values differ.
            batchOrgEntityDyn.set(entryEntryField, entryEntity.get(entryFieldName));
        }
        // 分录动态属性动态对象赋值
        DataEntityPropertyCollection properties = entryEntity.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (PatternUtil.isExProperty(property.getName())) {
                // Extension field names on the page row lose "<prefix>_": prefix "p" and
                // "p_exfield" give "exfield", which compare then splices back to read the page
                // value.
                IDataEntityProperty prop = props.get(property.getName().substring(prefix.length() + 1));
                if (prop != null) {
                    if (!this.compare(prop, prefix, batchOrgEntityDyn, entryEntity)) {
                        needSave = true;
                    }
                }
                batchOrgEntityDyn.set(property.getName().substring(prefix.length() + 1), entryEntity.get(property.getName()));
            }
        }
        return needSave;
    }

    /**
     * 通过下划线拼接两个字符串
     *
     * @param oneString   第一个字符串
     * @param otherString 第二个字符串
     * @return 拼接后的字符串
     */
    private String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;
    }


    /**
     * 设置行政组织编码
     *
     * @param addDys         homs编号规则的动态集合
     * @param adminorgHrDys  组织编号的动态集合
     * @param numberList     页面编号集合
     */
    public static void setOrgNumber(List<DynamicObject> addDys, List<DynamicObject> adminorgHrDys, List<String> numberList) {
        // Phase one: only orgs whose number already exists in haos_adminorgdetail are kept in
        // adminorgHrDys, which removes items from the caller's list. Then new numbers are
        // requested for them. If none of the numbers exist, or no org is left, nothing changes.
        if (!CollectionUtils.isEmpty(numberList)) {
            // 只保留编号在库中已存在的组织,为其重新生成编号
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // Checks which of the given numbers already exist in haos_adminorgdetail.
            QFilter qFilter = new QFilter("number", "in", numberList);
            DynamicObject[] numberDys = hrBaseServiceHelper.query("number", new QFilter[]{qFilter});
            // No clash: the recursion ends here and the numbers stay as they are.
            if (numberDys.length == 0) {
                return;
            }
            Set<String> numberSet = Arrays.stream(numberDys).map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
            // The recursive call below gets a new empty list, so it goes straight to the numbering
            // branch for the orgs kept here.
            Iterator<DynamicObject> iterator = adminorgHrDys.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                String number = next.getString("number");
                if (!numberSet.contains(number)) {
                    iterator.remove();
                }
            }
            // 递归
            setOrgNumber(addDys, adminorgHrDys, new ArrayList<>(adminorgHrDys.size()));
        } else if (!CollectionUtils.isEmpty(adminorgHrDys)) {
            // Requests one number per remaining org from the "haos_adminorghr" code rule.
            List<String> numbers = CodeRuleServiceHelper.getNumbers("haos_adminorghr", adminorgHrDys);
            Map<Long, String> numberMap = new HashMap<>(adminorgHrDys.size());
            // Numbers are matched to orgs by position. A list longer than adminorgHrDys would
            // throw IndexOutOfBoundsException, and a shorter one leaves the last orgs unchanged.
            for (int i = 0; i < numbers.size(); i++) {
                numberMap.put(adminorgHrDys.get(i).getLong("id"), numbers.get(i));
            }
            // Matching by id writes the same new number into addDys, so both lists hold it.
            addDys.stream().forEach(addDy -> {
                Long entityId = addDy.getLong("id");
                if (numberMap.containsKey(entityId)) {
                    addDy.set("number", numberMap.get(entityId));
                }
            });
            // After renumbering, the fresh numbers go back through the existence check. For
            // example, if N1 clashed and M1 was issued, M1 is queried: if it is absent the next
            // call returns, and otherwise its org is renumbered again.
            adminorgHrDys.stream().forEach(adminorgHrDy -> {
                Long entityId = adminorgHrDy.getLong("id");
                if (numberMap.containsKey(entityId)) {
                    adminorgHrDy.set("number", numberMap.get(entityId));
                }
            });
            // 递归
            setOrgNumber(addDys, adminorgHrDys, numbers);
        }

    }

}
