/*
 * Builds readable revision text for a page of organization revision log rows, and opens the
 * revision log list in a new tab. getLogContent first loads every log on the page in one
 * repository call and indexes its detail entries and before-org entries in memory. It then queries
 * each revised entity once, keyed by entity name, to fetch the revised-to records and their dates.
 * Finally it joins these with field display properties into one message per row. openLogList
 * passes the organization ids to the list form as one comma-joined custom parameter.
 */
package kd.hr.homs.business.service.application.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.homs.business.service.application.IAdminOrgReviseLogApplication;
import kd.hr.homs.business.service.domain.helper.AdminOrgReviseLogHelper;
import kd.hr.homs.business.service.domain.repository.AdminOrgReviseLogRepository;

/**
 * 组织修订日志 服务实现
 */
public class AdminOrgReviseLogApplicationImpl implements IAdminOrgReviseLogApplication {

    /**
     * Singleton repository that getLogContent uses to load the log records themselves; the revised
     * entities are queried separately.
     */
    private AdminOrgReviseLogRepository adminOrgReviseLogRepository = AdminOrgReviseLogRepository.getInstance();

    /**
     * Each page row must carry the log "id" and its detail id "entryentity.id"; the result is
     * keyed by detail id, and rows whose revised field has no property on its entity get no entry.
     */
    @Override
    public Map<Long, String> getLogContent(DynamicObjectCollection pageData) {
        // 1.根据各行修订单据id查询行记录
        Set<Long> reviseDataIdSet = pageData.stream().map(pageDataItem -> pageDataItem.getLong("id")).collect(Collectors.toSet());
        // One batch load for all log ids on the page, so the steps below run from memory instead
        // of querying per row.
        DynamicObject[] reviseLogInfoArr = adminOrgReviseLogRepository.loadLogInfoById(reviseDataIdSet);
        // 2.根据多个修订单据查询的结果，将每一个明细和行信息都放在一个大的内存map里。
        Map<Long, DynamicObject> orgReviseDetailMap = Maps.newHashMapWithExpectedSize(reviseLogInfoArr.length); //修订明细结果集
        Map<Long, DynamicObjectCollection> orgReviseOrgMap = Maps.newHashMapWithExpectedSize(reviseLogInfoArr.length); //修订前组织结果集
        for (DynamicObject reviseLogInfo : reviseLogInfoArr) {
            // Details from all logs share one map keyed by detail id, so a detail id seen twice
            // keeps the last entry.
            DynamicObjectCollection reviseDetailList = reviseLogInfo.getDynamicObjectCollection("entryentity");
            reviseDetailList.forEach(reviseDetail -> {
                orgReviseDetailMap.put(reviseDetail.getLong("id"), reviseDetail);
            });
            DynamicObjectCollection reviseOrgList = reviseLogInfo.getDynamicObjectCollection("orgentryentity");
            // Keyed by log id, because step 6 looks up the before-org dates by the row's "id"
            // rather than by detail id.
            orgReviseOrgMap.put(reviseLogInfo.getLong("id"), reviseOrgList);
        }
        // 3-0.根据修订实体组成一个单独的map，key=修订实体名称，value=修订实体id作为key，实体记录作为value
        Map<String, Map<Long, DynamicObject>> orgReviseDetailEntityNameMap = new HashMap<>(reviseLogInfoArr.length);
        //3-1.按照实体名分类，取修订前后的行记录，根据id一次性查询出所有行记录的主要字段
        orgReviseDetailMap.values().stream()
                // 按照组织修订的实体名称进行分类
                .collect(Collectors.groupingBy(entry -> entry.getString("reviseentityname"), Collectors.toList()))
                .forEach((entityName, reviseDetailList) -> {
                    // One helper per entity name, so each revised entity is queried once however
                    // many rows revised it.
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
                    // 组织修订明细中要查询的字段列表
                    List<String> reviseFieldNameList = new ArrayList<>(reviseDetailList.size());
                    // bsed and bsled are always selected next to the revised field names, so every
                    // fetched record carries its effective and end dates.
                    reviseFieldNameList.add("bsed");
                    reviseFieldNameList.add("bsled");
                    // 修订前修订后字段id集合
                    List<Long> reviseBeforeAfter = new ArrayList<>(reviseDetailList.size());
                    // 将当前实体名称的组织修订明细，遍历每一个，
                    reviseDetailList.forEach(entry -> {
                        // 将字段名添加到要查询的字段列表里
                        reviseFieldNameList.add(entry.getString("revisefieldname"));
                        // 将修订前id和修订后id添加到集合里
                        reviseBeforeAfter.add(entry.getLong("revisebefore"));
                        // Only the first revised-to id is kept and an empty list becomes 0; a
                        // detail with revisebefore 101 and reviseafter [205, 206] adds 101 and 205
                        // to the id filter.
                        DynamicObjectCollection reviseAfterDynList = entry.getDynamicObjectCollection("reviseafter");
                        // 修订后只取第一个id
                        reviseBeforeAfter.add(CollectionUtils.isEmpty(reviseAfterDynList) ? 0 : reviseAfterDynList.get(0).getLong("fbasedataid_id"));
                    });
                    // 为这些行记录组成了一个查询语句
                    QFilter filter = new QFilter("id", "in", reviseBeforeAfter);
                    // 根据id和主要字段返回的所有的行记录，取id为key，entity为value，将其存储在map里
                    Map<Long, DynamicObject> reviseEntityMap = Arrays.stream(helper.query(String.join(",", reviseFieldNameList), filter.toArray()))
                            .collect(Collectors.toMap(entity -> entity.getLong("id"), entity -> entity));
                    // 按实体名称存入map
                    orgReviseDetailEntityNameMap.put(entityName, reviseEntityMap);
                });
        // 5.获取多个实体的各字段对应的中文名 根据实体名，获取实体字段及其显示名，存为map，key=实体名称，value=各个字段的key=字段名,value字段属性
        Map<String, Map<String, IDataEntityProperty>> entityDisplayNameMap = AdminOrgReviseLogHelper.getPropertyNameFromEntity(orgReviseDetailEntityNameMap.keySet());
        // 6.拼组文案
        Map<Long, String> contentMap = new HashMap<>(pageData.size());
        // 取出当前一页数据的每一个
        for (DynamicObject data : pageData) {
            //当前行的修订行id
            long reviseDetailId = data.getLong("entryentity.id");
            //根据当前行的修订行id取出明细记录
            DynamicObject detail = orgReviseDetailMap.get(reviseDetailId);
            //修订记录的 修订实体名称
            String entityName = detail.getString("reviseentityname");
            //修订记录的 修订字段名
            String reviseFieldName = detail.getString("revisefieldname");
            // The id-to-record map built in step 3 for this detail's entity, holding both before
            // and after records.
            Map<Long, DynamicObject> reviseEntityMap = orgReviseDetailEntityNameMap.get(entityName);
            //当前修订了字段的实体名称的所有字段展示名对应关系【根据实体名，获取实体字段及其显示名】
            Map<String, IDataEntityProperty> displayNameMap = entityDisplayNameMap.get(entityName);
            // The property is found by the revised field name within that entity's own property
            // map, since the same field name can belong to different entities.
            IDataEntityProperty prop = displayNameMap.get(reviseFieldName);
            // 名称未找到则不进行显示
            if (Objects.isNull(prop)) {
                // Skipping here leaves this detail id out of the returned map.
                continue;
            }
            //修订前组织的生效、失效日期
            DynamicObjectCollection reviseOrgInfoList = orgReviseOrgMap.get(data.getLong("id"));
            // The dates stay null and their strings stay empty when the log has no org entries or
            // the first entry has no beforeorg, so the message then shows an empty date range.
            Date beforeEffDt = null;
            Date beforeEndDt = null;
            String beforeEffDtStr = "";
            String beforeEndDtStr = "";
            if (!CollectionUtils.isEmpty(reviseOrgInfoList)) {
                // 取第一条的修订前组织
                DynamicObject reviseOrgBefore = reviseOrgInfoList.get(0).getDynamicObject("beforeorg");
                // 格式化修订前日期
                String dateRangeMsg = "";
                if (!Objects.isNull(reviseOrgBefore)) {
                    beforeEffDt = reviseOrgBefore.getDate("bsed");
                    beforeEndDt = reviseOrgBefore.getDate("bsled");
                    // The before org's own entity type name and the field key go to the formatter
                    // together with the date.
                    beforeEffDtStr = HRInteDateTimeUtil.formatDate(reviseOrgBefore.getDataEntityType().getName(), "bsed", beforeEffDt);
                    beforeEndDtStr = HRInteDateTimeUtil.formatDate(reviseOrgBefore.getDataEntityType().getName(), "bsled", beforeEndDt);
                }
            }
            // 6-2.修订了什么，修订之前，修订为什么 取出当前行的修订后的id和所有主要字段信息
            DynamicObjectCollection reviseAfterDynList = detail.getDynamicObjectCollection("reviseafter");
            // Uses the same first-id-or-0 rule as step 3, so the key matches one that was queried;
            // if no record comes back, propVal stays null.
            DynamicObject reviseAfter = reviseEntityMap.get(CollectionUtils.isEmpty(reviseAfterDynList) ? 0 : reviseAfterDynList.get(0).getLong("fbasedataid_id"));
            String propName = prop.getDisplayName().getLocaleValue();
            String propVal = null;
            if (Objects.nonNull(reviseAfter)) {
                // The display value is read from the revised-to record through the field's
                // property, not from the raw field key.
                propVal = AdminOrgReviseLogHelper.getFieldValueByProperty(reviseAfter, prop);
            }
            //拼组
            String msg = ResManager.loadKDString("“%1$s”~“%2$s”的历史记录的“%3$s”修订为“%4$s”。", "AdminOrgReviseLogApplicationImpl_0", "odc-homs-business");
            // Placeholders fill in order: before effective date, before end date, field display
            // name, new value; a null propVal is printed by String.format as "null".
            msg = String.format(msg, beforeEffDtStr, beforeEndDtStr, propName, propVal);
            // 存入map
            contentMap.put(reviseDetailId, msg);
        }
        // Keys are detail ids, so a caller matches messages by each row's "entryentity.id".
        return contentMap;
    }

    @Override
    public void writeLog() {}

    @Override
    public void openLogList(IFormView view, Set<Long> orgIdSet) {
        ListShowParameter toShowParameter = new ListShowParameter();
        // Opens the revision log list form by its form id.
        toShowParameter.setBillFormId("homs_adminorgreviselog");
        // 打开一个新的Tab页
        toShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With a null or empty set no adminOrgIds parameter is set; a set {3, 7} becomes "3,7" in
        // the set's iteration order.
        if (!CollectionUtils.isEmpty(orgIdSet)) {
            toShowParameter.getCustomParams().put("adminOrgIds", orgIdSet.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(",")));
        }
        // 使用view()调用视图的方法
        view.showForm(toShowParameter);
    }
}
